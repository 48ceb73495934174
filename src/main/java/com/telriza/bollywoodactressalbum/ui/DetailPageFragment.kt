/*
 * Shows one tab of an album as a two-column grid and pages more items in as the user scrolls to
 * the end. A Favorites tab reads pages of 20 from the local photos table, and any other tab asks
 * the server through createService, with defaultObject carrying the album, tab name, page and
 * login values read in onCreate. Every batch goes through updateList, which drops the trailing
 * loading row, appends the items and puts an ad row after each sixth content row, notifying the
 * adapter and any attached fullscreen pager at each insert. loadmore_page holds the next page and
 * -1 ends paging, while isLoading keeps loadNextSet from starting a second request while one is
 * pending. Only the tab whose page equals defaultTab loads in onCreateView, and taps on items are
 * passed to the DetailPageFragmentListener.
 */
package com.telriza.bollywoodactressalbum.ui

import android.app.Fragment
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.google.gson.Gson
import com.telriza.bollywoodactressalbum.R
import com.telriza.bollywoodactressalbum.adapter.main.DetailTabFragmentAdapter
import com.telriza.bollywoodactressalbum.db.DBHelper
import com.telriza.bollywoodactressalbum.models.GalleryList
import com.telriza.bollywoodactressalbum.models.GalleryListResponse
import com.telriza.bollywoodactressalbum.models.PageTab
import com.telriza.bollywoodactressalbum.network.CreateService
import com.telriza.bollywoodactressalbum.network.DefaultObject
import com.telriza.bollywoodactressalbum.network.ServiceGenerator
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences

import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DetailPageFragment : Fragment() {

    internal var page: Int = 0
    internal var pageTab: PageTab? = null
    internal var detailTabFragmentAdapter: DetailTabFragmentAdapter? = null
    internal var recyclerView: RecyclerView? = null
    var retrySnack: Snackbar? = null
    lateinit var layoutManager: GridLayoutManager

    internal var swipeRefreshLayout: SwipeRefreshLayout? = null

    internal var main_progress: ProgressBar? = null
    internal var no_result: RelativeLayout? = null

    /**
     * Next page to fetch, starting at 1; -1 means there are no more pages, and loadNextSet and
     * loadFavorites check for it before loading.
     */
    internal var loadmore_page = 1
    /**
     * True while a server request is pending; it is set back to false on success, on error, and
     * when onDestroyView cancels the request.
     */
    internal var isLoading: Boolean = false
    internal var defaultObject: DefaultObject? = null
    internal var album: GalleryList? = null

    private var fullscreenPager: FullscreenPager? = null

    fun getList(): ArrayList<GalleryList> {
        return galleryList
    }

    /**
     * Rows shown by the grid: content items, ad rows and at most one loading row. It is handed to
     * the adapter in onCreateView, so each change here is followed by a notify call at the same
     * index.
     */
    internal var galleryList = ArrayList<GalleryList>()

    internal var mySharedPreferences: MySharedPreferences? = null
    internal var isFragmentLoaded = false
    var token: String? = null
    var account_id: String? = null
    var fullscreenPagerFrag: FullscreenPager? = null
    /**
     * Index of the loading row added by loadNextSet; onNext removes the row at this index when it
     * is above 0.
     */
    var loaderPosition: Int = 0

    private var dbHelper: DBHelper? = null
    internal var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    internal var detailPageFragmentListener: DetailPageFragmentListener? = null
    private var defaultTab = 0
    /**
     * Number of ad rows in galleryList, so galleryList.size - adCount counts the content rows once
     * the loading row is gone.
     */
    private var adCount = 0
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must hold the keys set by newInstance; the casts of item and album fail if
        // either is missing.
        page = arguments.getInt("page")
        dbHelper = DBHelper(activity)
        pageTab = arguments.getSerializable("item") as PageTab
        album = arguments.getSerializable("album") as GalleryList
        defaultTab = arguments.getInt("defaultTab")
        defaultObject = DefaultObject(activity)
        // defaultObject is the request body for every server call of this tab, and makeServerCall
        // only changes its page before each call.
        defaultObject?.action = "detail_page"
        defaultObject?.type = pageTab?.name
        defaultObject?.aid = album?.aid
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        account_id = mySharedPreferences?.getString("account_id")
        token = mySharedPreferences?.getString("token")
        defaultObject?.token = token
        defaultObject?.account_id = account_id
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.detail_main_fragment_page, container, false)
        no_result = root.findViewById(R.id.no_result)
        main_progress = root.findViewById(R.id.main_progress)

        recyclerView = root!!.findViewById(R.id.recyclerView)
        recyclerView?.itemAnimator = null
        layoutManager = GridLayoutManager(activity, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val viewType = detailTabFragmentAdapter?.getItemViewType(position)
                // loader (2) and ad (4) rows take the full width
                return if (viewType == 2)
                    2
                else if (viewType == 4)
                    2
                else
                    1
            }

        }

        recyclerView?.itemAnimator = null
        swipeRefreshLayout = root!!.findViewById(R.id.swipe_refresh_layout)
        // Pull-to-refresh is turned off, so new data only arrives through loadFragment and
        // scrolling.
        swipeRefreshLayout?.isEnabled = false
        detailTabFragmentAdapter = DetailTabFragmentAdapter(activity, galleryList)
        detailTabFragmentAdapter?.setOnItemClickListener(object : DetailTabFragmentAdapter.OnItemClickListener{
            override fun onFavorite(dataset: GalleryList, position: Int) {
                // Each click is forwarded only if a listener is set; with none, clicks do nothing.
                if (detailPageFragmentListener!=null){
                    detailPageFragmentListener!!.onFavorite(dataset,position,detailTabFragmentAdapter!!)
                }
            }

            override fun onShare(dataset: GalleryList, position: Int) {
                if (detailPageFragmentListener!=null){
                    detailPageFragmentListener!!.onShare(dataset)
                }
            }

            override fun onDownload(dataset: GalleryList, position: Int) {
                if (detailPageFragmentListener!=null){
                    detailPageFragmentListener!!.onDownload(dataset)
                }
            }

            override fun onItemClick(dataset: GalleryList, position: Int) {
                if (detailPageFragmentListener!=null){
                    detailPageFragmentListener!!.onItemClick(dataset,this@DetailPageFragment,position)
                }
            }

        })

        recyclerView?.layoutManager = layoutManager

        recyclerView?.swapAdapter(detailTabFragmentAdapter, true)

        initScroll()

        // Only the default tab loads here, and the other tabs make no request until loadFragment
        // is called on them.
        if (page==defaultTab){
            loadFragment()
        }

        return root

    }

    fun loadFragment() {
        // This runs once per fragment instance, again only when onDestroyView cut off the first
        // load. onCreateView only starts it for the default tab, so other tabs load when
        // loadFragment is called on them.
        if (!isFragmentLoaded) {
            isFragmentLoaded = true
            Gson().toJson(pageTab)
            when (pageTab?.name) {
                "Favorites" -> loadFavorites()
                else -> makeServerCall("rest")
            }
        }
    }

    private fun loadFavorites() {
        // Pages of 20 are read by offset: loadmore_page 3 gives limit 40, 20, which is rows 41 to
        // 60, highest id first. Only rows of this album with pid above 0 are read.
        val sql = "select json from photos where aid=? and pid>0 order by id desc limit " + (loadmore_page - 1) * 20 + ", " + 20
        val db = dbHelper!!.writableDatabase
        val cursor = db.rawQuery(sql, arrayOf(album?.aid!!))
        // With loadmore_page at -1 the query result is ignored, so nothing is added after the last
        // page.
        if (cursor != null && loadmore_page != -1) {
            if (cursor.count > 0) {
                no_result!!.visibility = View.GONE

                val list = ArrayList<GalleryList>()
                while (cursor.moveToNext()) {
                    val item = Gson().fromJson(cursor.getString(0), GalleryList::class.java)
                    // Rows in this table are saved favorites, so each one is marked favorite
                    // before display.
                    item.favorite = true

                    list.add(item)
                }
                updateList(list, "add")
                if (loadmore_page <= 1) {
                    progress(main_progress, View.GONE)
                }
                loadmore_page += 1
            } else {
                // An empty first page shows the no-result view, while an empty later page only
                // ends paging.
                if (loadmore_page <= 1) {
                    if (no_result != null) {
                        progress(main_progress, View.GONE)
                        no_result!!.visibility = View.VISIBLE
                        loadmore_page = -1
                    }
                } else {
                    loadmore_page = -1
                }
            }
        }
        // The cursor and database are closed on each call, and the main progress is hidden
        // whatever the outcome.
        cursor?.close()
        db.close()
        main_progress?.visibility = View.GONE

    }

    private fun makeServerCall(action: String) {
        // isLoading is set before the request, so scroll events during the call do not start
        // another one.
        isLoading = true
        defaultObject?.page = loadmore_page

        // The request runs on the IO scheduler and its callbacks on the main thread, where views
        // and the adapter are changed. The Subscription is kept so onDestroyView can cancel it.
        subscription = createService.getList(defaultObject).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<GalleryListResponse>() {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable) {
                        isLoading = false
                        // The loading row stays in place and loadmore_page is unchanged, so the
                        // retry asks for the same page.
                        retry(action)
                        e.localizedMessage
                    }

                    override fun onNext(response: GalleryListResponse) {
                        // The loading row is removed before the batch is added. At index 0 it is
                        // left for updateList, which drops a trailing loading row.
                        if (loaderPosition > 0) {
                            galleryList.removeAt(loaderPosition)
                            detailTabFragmentAdapter?.notifyItemRemoved(loaderPosition)
                            fullscreenPagerFrag?.notifyChanged()
                        }

                        val result = response.result
                        val list = result.list


                        if (loadmore_page <= 1) {
                            progress(main_progress, View.GONE)
                        }
                        // The page sent back by the server becomes the next one to request, so a
                        // -1 here stops loadNextSet.
                        loadmore_page = result.page

                        updateList(list, action)
                        isLoading = false

                    }
                })
    }

    fun progress(progress: View?, visibility: Int) {
        if (progress != null)
            progress.visibility = visibility
    }

    fun updateList(list: List<GalleryList>?, action: String) {
        if (list != null && list.isNotEmpty()) {
            // Only "reset" clears the list before adding; any other action appends.
            if (action.equals("reset"))
                galleryList.clear()

            // A trailing loading row, type "2", is dropped so that new items take its place.
            val lastPosition = galleryList.size - 1
            if (lastPosition != -1) {
                val viewType = galleryList.get(lastPosition).type
                when (viewType) {
                    "2" -> galleryList.removeAt(lastPosition)
                }
            }

            // i counts content rows, so ads keep a steady spacing across batches. Example: a first
            // batch of 20 starts at i = 0 and gets ads after rows 6, 12 and 18, leaving 23 rows
            // and adCount 3. The next batch starts at i = 23 - 3 = 20 and places its first ad
            // after its fourth row, when i reaches 24.
            var i = galleryList.size -adCount
            var insertAt = galleryList.size
            for (row in list) {
                galleryList.add(insertAt,row)
                detailTabFragmentAdapter?.notifyItemInserted(insertAt)
                i++
                insertAt++
                if (i % 6 == 0) {
                    val adItem = GalleryList()
                    adItem.setType("ad")
                    galleryList.add(insertAt,adItem)
                    detailTabFragmentAdapter?.notifyItemInserted(insertAt)
                    adCount++
                    insertAt++
                }
            }

            // If no ad has been placed yet, which is the case when fewer than six content rows
            // have arrived, one ad is appended after the batch and counted like the others.
            if (adCount==0){
                val adItem = GalleryList()
                adItem.setType("ad")
                galleryList.add(insertAt,adItem)
                detailTabFragmentAdapter?.notifyItemInserted(insertAt)
                adCount++
            }


            // An attached fullscreen pager is told the list changed, so it matches the grid.
            fullscreenPagerFrag?.notifyChanged()

        } else {
            // An empty batch shows the no-result view only when the grid has no rows yet.
            if (galleryList.size <= 0) {
                if (no_result != null)
                    no_result!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Scrolls the grid to an adapter position, which counts ad and loading rows too.
     */
    fun callback(position: Int) {
        layoutManager.scrollToPosition(position)
    }

    private fun loadMore() {
        when (pageTab?.name) {
            "Favorites" -> loadFavorites()
            else -> makeServerCall("add")
        }
    }

    /**
     * Shows an indefinite snackbar on the activity's parent view. RETRY sends the same action
     * again with the current loadmore_page.
     */
    fun retry(action: String) {
        if (activity!=null)
        retrySnack = Snackbar.make(activity.findViewById(R.id.parent),
                "Connection error!", Snackbar.LENGTH_INDEFINITE)
                .setAction("RETRY", object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        makeServerCall(action)
                    }
                })
        retrySnack?.show()
    }

    /**
     * From here on, list changes are also pushed to this pager through notifyChanged.
     */
    fun setFullscreenPagerFragment(fullscreenPagerFragment: FullscreenPager) {
        this.fullscreenPagerFrag = fullscreenPagerFragment
    }

    override fun onDestroyView() {
        retrySnack?.dismiss()
        // The pending request is cancelled so its callbacks do not touch views or the adapter
        // after the view is gone. Paging may then go on, and a first load cut off here runs
        // again when loadFragment is next called.
        if (subscription?.isUnsubscribed == false) { isLoading = false; isFragmentLoaded = galleryList.isNotEmpty() }
        subscription?.unsubscribe()

        super.onDestroyView()
    }

    private fun initScroll() {
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                // The end counts as reached when the last visible position meets the item count.
                // Example: 23 rows, first visible 17 and 6 children give 23 >= 23. This fires on
                // every scroll event at the end, so loadNextSet relies on its guards.
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                val visibleItemCount = layoutManager.childCount

                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                    // End has been reached
                    loadNextSet()

                }
            }
        })
    }
    public fun loadNextSet(){
        // The Favorites tab reads its next page from the local table with no loading row. The
        // row left by a failed request is reused, so one row stands for the next request.
        if (!isLoading && loadmore_page!=-1) {
            if (pageTab?.name != "Favorites" && galleryList.lastOrNull()?.type != "2") {
                val loaderItem = GalleryList()
                loaderItem.setType("2")
                galleryList.add(loaderItem)
                loaderPosition = galleryList.size - 1
                detailTabFragmentAdapter?.notifyItemInserted(loaderPosition)
                fullscreenPagerFrag?.notifyChanged()
            }
            loadMore()
        }

    }

    companion object {
        /**
         * The bundle keys match what onCreate reads. The listener is set on the instance, not in
         * the bundle, so a fragment the framework recreates from its arguments has no listener
         * until setListener is called again.
         */
        fun newInstance(pageTab:PageTab, album:GalleryList, page:Int, defaultTab:Int, listener: DetailPageFragmentListener): DetailPageFragment {
            Gson().toJson(pageTab)
            val args = Bundle()
            args.putSerializable("item", pageTab)
            args.putSerializable("album", album)
            args.putInt("page", page)
            args.putInt("defaultTab", defaultTab)

            val fragment = DetailPageFragment()
            fragment.arguments = args
            fragment.setListener(listener)
            return fragment
        }
    }
    fun setListener(listener: DetailPageFragmentListener){
        this.detailPageFragmentListener = listener
    }

    /**
     * Actions on grid items are handed to the host. onFavorite also gets the adapter, so the host
     * can refresh the changed row, and onItemClick gets this fragment and the row position.
     */
    interface DetailPageFragmentListener{
        fun onDownload(dataset: GalleryList)
        fun onShare(dataset: GalleryList)
        fun onFavorite(dataset: GalleryList, position: Int, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>)
        fun onItemClick(dataset: GalleryList, fragment: DetailPageFragment,position: Int)

    }
}
