/*
 * Shows an album's photos as a tabbed ViewPager or, in gallery mode, opens a gallery view over it
 * straight away. onCreate reads the album, default tab and mode from the arguments and copies the
 * saved session into a shared DefaultObject. onViewCreated then builds the pager and loads tab
 * definitions, from cached JSON when there is some and otherwise from the server. Page and gallery
 * clicks come back through listener objects to shared handlers that open full-screen or gallery
 * fragments, share a photo through Fresco, download it with DownloadManager, or toggle a favorite.
 * A favorite toggle changes the local SQLite album and photos tables first, then posts to the
 * server in sync, undoing the local change on error and asking for login on status 404.
 */
package com.telriza.bollywoodactressalbum.ui

import android.app.DownloadManager
import android.app.Fragment
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.Indexable
import com.google.firebase.appindexing.builders.Actions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telriza.bollywoodactressalbum.R
import com.telriza.bollywoodactressalbum.adapter.main.DetailPagerAdapter
import com.telriza.bollywoodactressalbum.db.DBHelper
import com.telriza.bollywoodactressalbum.models.FavoriteResponse
import com.telriza.bollywoodactressalbum.models.GalleryList
import com.telriza.bollywoodactressalbum.models.PageTab
import com.telriza.bollywoodactressalbum.models.PageTabResponse
import com.telriza.bollywoodactressalbum.network.CreateService
import com.telriza.bollywoodactressalbum.network.DefaultObject
import com.telriza.bollywoodactressalbum.network.ServiceGenerator
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream

/**
 * Expects to be built through createInstance: onCreate casts and reads the arguments Bundle that
 * createInstance fills, and casts the host activity to ShowFullScreenAdListener.
 */
class DetailFragment : Fragment(){

    /**
     * Used to open the writable database in onCreate and again in onViewCreated.
     */
    private var dbHelper: DBHelper? = null
    /**
     * Writable handle used by every album and photos query; onDestroyView closes it.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Request body shared by every sync call. It carries token and account_id from the session and
     * the aid, pid and action of the last favorite toggle.
     */
    private var defaultObject: DefaultObject? = null
    /**
     * The host activity, cast in onCreate, so an activity that does not implement
     * ShowFullScreenAdListener makes onCreate throw ClassCastException.
     */
    var showFullScreenAdListener: ShowFullScreenAdListener? = null
    /**
     * Set by createInstance and told when the main view or a gallery-mode gallery is ready.
     */
    var defaultListener: Listener? = null

    /**
     * Index of the page shown. It starts from the "defaultTab" argument, follows page selection,
     * and is reapplied in onResume and updateTabs.
     */
    internal var selectedTab: Int = 0
    var token: String? = null
    var account_id: String? = null
    /**
     * Cached tab list as JSON, read from the "detail_tabs_v2" preference.
     */
    internal var detail_tabs: String? = null
    var isLogged: Boolean = false
    private var zoom: Animation? = null
    /**
     * Built in onCreate from the album id. The action and indexable getters force-unwrap it and
     * TITLE, so they need onCreate to have run first.
     */
    private var INDEX_URL: String? = null
    private var TITLE: String? = null

    /**
     * The photo that the next share or download acts on. downloadThroughManager reads it again
     * after a permission prompt, so it must still hold that photo then.
     */
    var clickedItem: GalleryList? = null
    var retrySnack: Snackbar? = null
    /**
     * The fragment that opened this one; onDestroyView refreshes its adapter.
     */
    var refFrag: Fragment? = null

    internal var mySharedPreferences: MySharedPreferences? = null
    /**
     * Service built once per fragment instance and used for the tab and favorite requests.
     */
    internal var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * Passed to DetailPagerAdapter at creation; updateTabs changes this same list in place and
     * then notifies the adapter.
     */
    internal var tabListItemList: MutableList<PageTab> = ArrayList()
    /**
     * When true, onViewCreated opens the album as a gallery instead of fetching tabs.
     */
    internal var galleryView: Boolean = false

    internal var toolbarText: TextView? = null
    internal var pager: ViewPager? = null
    internal var album: GalleryList? = null
    internal var detailPagerAdapter: DetailPagerAdapter? = null
    /**
     * Set in onCreate and shown by shareImage while the image loads.
     */
    lateinit var progressDialog: ProgressDialog
    internal var tabLayout: TabLayout? = null
    internal var progress_layout: RelativeLayout? = null
    internal var toolBar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetches this fragment's own DBHelper, DefaultObject and preferences before anything
        // reads them.
        dbHelper = DBHelper(activity)
        defaultObject = DefaultObject(activity)
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        album = arguments.getSerializable("item") as GalleryList
        selectedTab = arguments.getInt("defaultTab")
        galleryView = arguments.getBoolean("galleryView")
        setHasOptionsMenu(true)
        // getName()!! throws when the album has no name. An album named "Asin" gives the title
        // "Asin Photos".
        TITLE = "${album?.getName()!!} Photos"
        INDEX_URL = "https://photo-gallery.example/celebs/${album?.getAid()}/photos.htm"
        progressDialog = ProgressDialog(activity)
        database = dbHelper?.writableDatabase
        account_id = mySharedPreferences?.getString("account_id")
        token = mySharedPreferences?.getString("token")
        // Copies the stored session into the shared request object; showLogin repeats these four
        // steps after a login.
        defaultObject?.token = token
        defaultObject?.account_id = account_id
        isLogged = mySharedPreferences?.getBoolean( "isLogged", false)!!
        showFullScreenAdListener = activity as ShowFullScreenAdListener
    }

    /**
     * Hides the search, rate, feedback and settings entries of the activity's menu while this
     * fragment is shown. Each of these ids must be present in the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.findItem(R.id.search).isVisible = false
        menu.findItem(R.id.rate).isVisible = false
        menu.findItem(R.id.feedback).isVisible = false
        menu.findItem(R.id.settings).isVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.detail_main, container, false)
    }


    /**
     * Asks the page at position to load its content. A null result or a page that is not a
     * DetailPageFragment fails the `is` check and does nothing.
     */
    fun switchFragment(position: Int) {
        detailPagerAdapter?.getFragment(position).let {
            if (it is DetailPageFragment) it.loadFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onDestroyView closes the database, so a view back from the back stack opens it again.
        database = dbHelper?.writableDatabase

        tabLayout = view.findViewById(R.id.tab_layout)
        progress_layout = view.findViewById(R.id.progress_layout)

        pager = view.findViewById(R.id.view_pager)
        // The adapter starts with the still empty shared tab list; updateTabs fills it later.
        detailPagerAdapter = DetailPagerAdapter(childFragmentManager, tabListItemList, album!!, selectedTab, listener)
        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            // Selecting a page stores its index, then triggers that page's loading through
            // switchFragment.
            override fun onPageSelected(position: Int) {
                selectedTab = position
                switchFragment(selectedTab)
            }
        })

        toolbarText = view.findViewById(R.id.toolbar_title)
        pager?.adapter = detailPagerAdapter
        // Called after the adapter is set, so the tab strip is built from the adapter's pages.
        tabLayout?.setupWithViewPager(pager)
        tabLayout?.tabMode = TabLayout.MODE_SCROLLABLE
        toolBar = view.findViewById(R.id.toolbar)
        (activity as AppCompatActivity)?.setSupportActionBar(toolBar)
        toolBar?.setTitle("")

        toolbarText?.text = album?.getName()

        // In gallery mode no tabs are loaded here; the gallery's onViewCreated callback calls
        // defaultListener instead (see loadGallery).
        if(!galleryView)
            buildTabFetchUrl()
        else{
            loadGallery(album!!, null)
        }
        if(!galleryView){ defaultListener?.onViewCreated() }
    }

    /**
     * Unlike onCreateOptionsMenu, this checks for a missing search item before hiding it.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val searchItem = menu.findItem(R.id.search)
        if (searchItem != null){
             searchItem.isVisible = false
        }
    }

    /**
     * Returns true when the album table has a row with this album's aid. Any exception returns
     * false: with a null database the cursor is null, cursor!! throws, the catch runs and false is
     * returned.
     */
    private fun check_album_added(list: GalleryList): Boolean {
        val columns = arrayOf("id")
        val where = "aid = ?"
        var selectionArgs = arrayOf<String?>(list.getAid()!!)
        try {
            var cursor: Cursor? = database?.query("album", columns, where, selectionArgs, null, null, null)
            if (cursor !=  null) {
                if (cursor.count > 0){ cursor.close(); return true }
            }
            cursor!!.close()
        } catch (e: Exception) { e.printStackTrace() }
        return false
    }

    /**
     * Tabs come from the network only while the "detail_tabs_v2" preference is absent; once
     * makeServerCall stores them, later calls use the cache.
     */
    fun buildTabFetchUrl(){
        detail_tabs = mySharedPreferences?.getString( "detail_tabs_v2")
        if(detail_tabs != null){
            val type = object : TypeToken<List<PageTab>>() {}.type
            updateTabs(Gson().fromJson<List<PageTab>>(detail_tabs, type))
        }else{
            makeServerCall("list_main_sections")
        }
    }

    /**
     * The request always sends the action "detail_photos_tabs"; the action argument is only handed
     * on to retry. The call runs on the io scheduler and its callbacks on the main thread.
     */
    fun makeServerCall(action: String) {
        progress_layout?.visibility = View.VISIBLE
        // A fresh DefaultObject is used here, separate from the shared one that sync sends.
        val tabRequest = DefaultObject(activity)
        tabRequest.action = "detail_photos_tabs"
        createService.getTabItems(tabRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<PageTabResponse> {
                    override fun onCompleted() {
                    }

                    // On failure the progress layout stays visible and a retry snackbar is shown.
                    override fun onError(e: Throwable) {
                        retry(action)
                    }

                    override fun onNext(response: PageTabResponse) {
                        val tabsList = response.getResult()?.getTabs()
                        // Caching the tabs makes the next buildTabFetchUrl skip the network.
                        mySharedPreferences?.add("detail_tabs_v2", Gson().toJson(tabsList), "string")
                        updateTabs(tabsList)
                        progress(progress_layout, View.GONE)
                    }
                })
    }

    /**
     * Sets visibility only when the view exists.
     */
    fun progress(v: View?, state: Int) { v?.visibility = state }

    fun updateTabs(list: List<PageTab>?) {
        // A null or empty list leaves the current tabs unchanged.
        if(list == null || list.isEmpty() ){ return }
        // Tabs replace the current ones, so a view built again shows each tab once.
        tabListItemList.clear()
        tabListItemList.addAll(list)
        detailPagerAdapter?.notifyDataSetChanged()
        // Keeps every page alive off screen. With 5 tabs the limit is 5, so switching tabs does
        // not rebuild pages.
        pager?.setOffscreenPageLimit(list.size)
        // Keeps the chosen tab, also when the tabs arrive after onResume.
        pager?.setCurrentItem(selectedTab)
    }

    /**
     * Handed to DetailPagerAdapter and routes page events to the same handlers that gallery views
     * use. onDownload and onShare store the item first because shareImage and downloadImage take
     * no argument.
     */
    val listener: DetailPagerAdapter.Listener = object : DetailPagerAdapter.Listener{
        override fun onItemClick(item: GalleryList, fragment: DetailPageFragment, position: Int) {
            itemOpenClick(position, item, fragment)
        }

        override fun onDownload(item: GalleryList) {
            clickedItem = item
            downloadImage()
        }

        override fun onShare(item: GalleryList) {
            clickedItem = item
            shareImage()
        }

        override fun onFavorite(item: GalleryList, position: Int, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {
            updateFavorites(item, position, adapter)
        }
    }

    /**
     * RETRY repeats makeServerCall with the same action. The snackbar is kept in retrySnack so
     * onDestroyView can dismiss it.
     */
    fun retry(action: String){
        if(activity != null)retrySnack = Snackbar.make(activity.findViewById(R.id.parent), "Connection error!", Snackbar.LENGTH_INDEFINITE).setAction("RETRY") { makeServerCall(action)}
        retrySnack?.show()
    }

    /**
     * Counts photos rows of this album with pid above 0, and returns 0 when there is no database.
     */
    private fun check_album_has_photos(): Int {
        var count = 0
        val query = "select id from photos where aid=? and pid>0"
        val cursor: Cursor? = database?.rawQuery(query, arrayOf(album?.getAid()!!))
        if (cursor != null)  count = cursor.count
        return count
    }

    override fun onResume() {
        super.onResume()
        // Puts back the stored page after the fragment comes to the front again.
        pager?.setCurrentItem(selectedTab)
    }

    /**
     * Both getters build a new object on each access from TITLE and INDEX_URL.
     */
    val action: Action
        get() = Actions.newView(TITLE!!, INDEX_URL!!)

    val indexable: Indexable
        get() = Indexable.Builder()
                .setName(TITLE!!)
                .setUrl(INDEX_URL!!)
                .build()

    /**
     * Adds the album page to the on-device index and starts a view action that onStop ends. The
     * success listener is scoped to the activity, so Play services drops it when the activity
     * stops.
     */
    override fun onStart() {
        super.onStart()
        val task = FirebaseAppIndex.getInstance().update(indexable)
        FirebaseUserActions.getInstance().start(action)
        task.addOnSuccessListener(activity!!, object : OnSuccessListener<Void> {
            override fun onSuccess(v: Void?) {
                val b = StringBuilder("App Indexing API: Successfully ended view action on ")
                b.append(INDEX_URL!!)
            }
        })
    }

    /**
     * Ends the view action with a freshly built Action carrying the same title and URL as the one
     * started in onStart.
     */
    override fun onStop() {
        FirebaseUserActions.getInstance().end(action)
        super.onStop()
    }

    fun  setListener(li: Listener){ defaultListener = li }

    /**
     * An item of type "list" opens a nested gallery. Any other type, null included, opens the
     * full-screen viewer at position.
     */
    fun itemOpenClick(position: Int, item: GalleryList, fragment: Fragment){
        when(item.getType()){
            "list" -> loadGallery(item, fragment)
            else -> loadFullscreen(position, fragment)
        }

    }

    /**
     * Stacks a FullscreenPager over frame_holder on the back stack. The pager gets this fragment's
     * album, not the clicked item. Both callbacks ask the activity for a full-screen ad. Any
     * exception while building or committing is swallowed, so the click then does nothing.
     */
    private fun loadFullscreen(position: Int, fragment: Fragment?){
        try{
            val fragmentTransaction = activity.fragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.frame_holder, FullscreenPager.newInstance(position, album!!, fragment,
                    object : FullscreenPager.Listener{
                        override fun onShowAd() {
                            showFullScreenAdListener?.onFullScreenAd()
                        }

                        override fun onViewCreated() {
                            showFullScreenAdListener?.onFullScreenAd()
                        }
                    }
            ))
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }catch (e: Exception){ }
    }

    private fun loadGallery(item: GalleryList, fragment: Fragment?){
        try {
            // Callbacks for the stacked gallery. onItemClick goes back through itemOpenClick, so
            // galleries can nest, each on the back stack.
            val listener = object : GalleryViewFragment.GalleryViewFragmentListener{
                override fun onViewCreated() {
                    // In gallery mode this stands in for the defaultListener call that
                    // onViewCreated skipped; otherwise an ad is requested.
                    if(galleryView) defaultListener?.onViewCreated() else showFullScreenAdListener?.onFullScreenAd()
                }

                override fun onClose() {
                    // closeFragment loads the tabs when this fragment was opened in gallery mode.
                    closeFragment()
                }

                override fun onItemClick(position: Int, item: GalleryList, fragment: GalleryViewFragment) {
                    itemOpenClick(position, item, fragment)
                }

                override fun onShare(item: GalleryList) {
                    clickedItem = item
                    shareImage()
                }

                override fun onDownload(item: GalleryList) {
                    clickedItem = item
                    downloadImage()
                }

                override fun onFavorite(item: GalleryList, position: Int, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {
                    updateFavorites(item, position, adapter)
                }
            }
            val fragmentTransaction = activity.fragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.frame_holder, GalleryViewFragment.createInstance(item, fragment, listener))
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        } catch ( e: Exception) { }
    }

    /**
     * Fetches the decoded bitmap through Fresco, writes it as a JPEG at quality 90 named
     * "<pid>.jpg" in the external cache, and offers it through a share chooser.
     */
    private fun shareImage(){
        try {
            progressDialog.setMessage("Downloading...")
            progressDialog.show()

            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(clickedItem?.getImage() + "&t=d")).build()
            val dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, activity)
            // The bitmap is compressed inside the callback because BaseBitmapDataSubscriber
            // releases it once the callback returns.
            dataSource.subscribe(object : BaseBitmapDataSubscriber() {
                public override fun onNewResultImpl(bitmap: Bitmap?) {
                    // The dialog is dismissed first, so a null bitmap ends with no share and no
                    // message.
                    progressDialog.dismiss()

                    if(bitmap != null){
                        var file: File? = null
                        try {
                            val item = clickedItem
                            file = File(activity.externalCacheDir, "${item?.getPid()}.jpg")
                            val fout = FileOutputStream(file)
                            val written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout)
                            fout.close()
                            // When compress reports failure the file is deleted, so the exists()
                            // check below skips sharing.
                            if (!written) file.delete()
                        } catch (ex: Exception) {
                            val err = ex.localizedMessage
                            // A partly written file is deleted, so it is not shared.
                            file?.delete()
                            file = null
                        }
                        if (file != null && file.exists()) {
                            var filePath = file.absolutePath
                            var intent = Intent(Intent.ACTION_SEND)
                            intent.type = "image/*"
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + file.absolutePath))
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.putExtra(Intent.EXTRA_TEXT, "Install App : https://app-link.example/install")
                            startActivity(Intent.createChooser(intent, "Share Photo!"))
                        }
                    }
                }

                override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                    progressDialog.dismiss()
                    Snackbar.make(activity.findViewById(R.id.parent), "Unable to download image!", Snackbar.LENGTH_SHORT).show()
                }
            }, CallerThreadExecutor.getInstance())

            // Cancelling the dialog closes the data source and stops the fetch.
            progressDialog.setOnCancelListener { dataSource.close() }

        } catch (e: Exception){
            progressDialog.dismiss()
        } catch (e: OutOfMemoryError){
            progressDialog.dismiss()
        }
    }

    /**
     * Below Android M the permission is granted at install, so true is returned at once. On M and
     * later, a missing permission is requested and false is returned; the answer arrives in
     * onRequestPermissionsResult with the same requestCode. Any exception returns false.
     */
    private fun isStoragePermissionGranted(requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    return true
                } else {
                    try{
                        FragmentCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
                    }catch (e: Exception){}
                    return false
                }
            }catch (e: Exception){
                return false
            }

        }else {
            //permission is automatically granted
            return true
        }
    }

    /**
     * Only request code 1, the one downloadImage uses, resumes work, and only when the first
     * result is granted. A denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //resume tasks needing this permission
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                1 -> downloadThroughManager()
            }
        }
    }

    /**
     * Enqueues the photo with the system DownloadManager into a BollywoodActressAlbum folder at
     * the external storage root. enqueue returns at once and the system service runs the download.
     * Any exception is shown as a toast.
     */
    private fun downloadThroughManager(){
        try {
            val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val root = File(Environment.getExternalStorageDirectory(), "BollywoodActressAlbum")
            root.mkdirs()
            // Title "Rose" and pid "42" give "Rose 42.jpg". A null title or pid appears in the
            // name as "null".
            val fileName = clickedItem?.getTitle()+" "+clickedItem?.getPid()+".jpg"
            val Download_Uri = Uri.parse(clickedItem?.getImage() + "&t=d")
            val request = DownloadManager.Request(Download_Uri)
            request.setTitle(fileName)
            request.setDescription(fileName)
            request.setVisibleInDownloadsUi(true)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationUri(Uri.fromFile(File(root, fileName)))
            manager.enqueue(request)
            Toast.makeText(activity, "Image downloading, check progress at notification.", Toast.LENGTH_SHORT).show()
            showFullScreenAdListener?.onFullScreenAd()
        }catch (e: Exception){
            Toast.makeText(activity, "Error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Code 1 matches the case in onRequestPermissionsResult, so a later grant continues the
     * download.
     */
    fun downloadImage(){
        if(isStoragePermissionGranted(1)) downloadThroughManager()
    }

    /**
     * A user who is not logged in gets the login screen; its onFinish calls this method again.
     * Otherwise the album row is made sure to exist, then the photos row is removed or inserted
     * depending on the current favorite flag. The flag itself only flips in sync's onNext.
     */
    fun updateFavorites(item: GalleryList, position: Int, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>){
        if(isLogged) {
            album?.let {r->
                defaultObject?.aid = r.getAid()
                // These fields of the shared request are read by the sync call below.
                defaultObject?.pid = item.getPid()

                // Keeps the album row in place before any photos row that refers to its aid.
                if(!check_album_added(r)){
                    val cv = ContentValues()
                    cv.put("aid", r.getAid())
                    cv.put("name", r.getName())
                    database?.insertWithOnConflict("album", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
                }

                if(item.getFavorite()){
                    // delete returns the number of rows removed, so the check passes whenever the
                    // database exists, even with 0 rows removed; only a null database skips sync.
                    if (database?.delete("photos", "pid=?", arrayOf(item.getPid())) != null) {
                        item.setAnimation(true)
                        sync("remove_favorite", item, position, adapter)
                    }
                }else{
                    // This inserts the photo row. The result is -1 rather than
                    // null when the insert is ignored, so sync still runs.
                    val isAdded = insert_favorite(item, r)
                    if (isAdded != null) {
                        item.setAnimation(true)
                        sync("save_favorite", item, position, adapter)
                    }
                }
            }

        }else{
            showLogin(null, item, position, adapter)
        }
    }

    /**
     * Stores the whole item as JSON with its pid and album aid. A conflicting pid is ignored and
     * gives -1; null comes only from a null database.
     */
    fun insert_favorite( item: GalleryList, album: GalleryList): Long? {
        val cv = ContentValues()
        cv.put("pid", item.getPid())
        cv.put("aid", album.getAid())
        cv.put("json", Gson().toJson(item))
        return database?.insertWithOnConflict("photos", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Marks the row as animating and redraws it to show the pending state, then sends action with
     * the aid and pid already set on defaultObject.
     */
    fun sync(action: String, item: GalleryList, pos: Int, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>){
        item.setAnimation(true)
        adapter.notifyItemChanged(pos)
        // defaultObject is shared; aid and pid were set by updateFavorites. After a failure the
        // local change is rolled back, so RETRY runs the whole toggle again.
        defaultObject!!.action = action
        createService.saveFavorite(defaultObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<FavoriteResponse>{
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        // Rolls back the local change made in updateFavorites.
                        if (action == "save_favorite") database?.delete("photos", "pid=?", arrayOf(item.getPid())) else insert_favorite(item, album!!)
                        item.setAnimation(false)
                        adapter.notifyItemChanged(pos)
                        val err = e.localizedMessage
                        Snackbar.make(activity.findViewById(R.id.parent), "Unable to do!", Snackbar.LENGTH_INDEFINITE).setAction("RETRY") {
                            updateFavorites(item, pos, adapter)
                        }.show()
                    }

                    override fun onNext(response: FavoriteResponse) {
                        item.setAnimation(false)
                        val status = response.getResult()
                        // Status 404 logs the user out locally and opens login with the same
                        // action, so onFinish resends this sync without toggling the local row
                        // again. Any other status, or no result, flips the favorite flag.
                        if(status?.getStatus() == 404){
                            mySharedPreferences?.add("isLogged", "false", "boolean")
                            isLogged = false
                            showLogin(action, item, pos, adapter)
                            if(status?.getMessage() != null)
                            Snackbar.make(activity.findViewById(R.id.parent), status?.getMessage().toString(), Snackbar.LENGTH_SHORT).show()
                        }else{
                            item.setFavorite(!item.getFavorite())
                        }
                        adapter.notifyItemChanged(pos)
                    }
                })
    }

    /**
     * Stacks LoginFragment over frame_holder. On finish it reloads the session into the fields and
     * defaultObject, then either resends sync for an action already applied locally or, with a
     * null action, runs the whole toggle again. If the user is still not logged in,
     * updateFavorites opens login once more.
     */
    fun showLogin(action: String?, item: GalleryList, pos: Int, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>){
        val ft = activity.fragmentManager.beginTransaction()
        ft.add(R.id.frame_holder, (LoginFragment.Companion).newInstance(object : LoginFragment.LoginListener {
            override fun onFinish() {
                account_id = mySharedPreferences?.getString("account_id")
                token = mySharedPreferences?.getString("token")
                defaultObject?.token = token
                defaultObject?.account_id = account_id
                isLogged = mySharedPreferences?.getBoolean( "isLogged", false)!!
                if(action != null) {
                    sync(action, item, pos, adapter)
                }else{
                    updateFavorites(item, pos, adapter)
                }
            }
        }))
        ft.addToBackStack(null)
        ft.commit()
    }

    /**
     * In gallery mode the pager had no tabs, so closing a gallery loads them now; otherwise
     * nothing happens.
     */
    fun closeFragment(){
        if(galleryView) buildTabFetchUrl()
    }

    override fun onDestroyView() {
        retrySnack?.dismiss()
        // Closes the database that onViewCreated opens again for the next view.
        database?.close()
        // Lets the opening fragment's list redraw with the current item states, whichever of the
        // three kinds it is.
        if(refFrag is PageFragment) (refFrag as PageFragment).tabFragmentAdapter?.notifyDataSetChanged()
        if(refFrag is FavoritesPageFragment) (refFrag as FavoritesPageFragment).`getTabFragmentAdapter$app_release`()?.notifyDataSetChanged()
        if(refFrag is SearchFragment) (refFrag as SearchFragment).searchAdapter?.notifyDataSetChanged()
        super.onDestroyView()
    }

    /**
     * Implemented by the host activity, which onCreate casts to this type.
     */
    interface ShowFullScreenAdListener {
        fun onFullScreenAd()
        fun onFullScreenImageViewer()
    }

    interface Listener{
        fun onViewCreated()
    }

    companion object {
        /**
         * defaultTab and isGalleryView default to 0 and false. The item goes into the Bundle as
         * Serializable, while the listener and the opener are set directly on the new instance.
         */
        fun createInstance(fragment: Fragment?, item: GalleryList, defaultTab:Int = 0, isGalleryView: Boolean = false, listener: Listener): DetailFragment {
            val fragobj = DetailFragment()
            val args = Bundle()
            args.putInt("defaultTab", defaultTab)
            args.putSerializable("item", item)
            args.putBoolean("galleryView", isGalleryView)
            fragobj.setListener(listener)
            fragobj.arguments = args
            fragobj.refFrag = fragment
            return fragobj
        }
    }

}
