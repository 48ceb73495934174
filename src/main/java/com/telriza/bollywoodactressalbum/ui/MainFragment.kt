/*
 * Builds the app's main screen: a toolbar, a tab strip and a ViewPager whose tabs come from a JSON
 * list cached in shared preferences or, when nothing is cached, from a network request.
 * onCreateView wires the pager to its adapter, then buildTabFetchUrl either restores the cached
 * tabs or calls makeServerCall, whose RxJava result is cached and handed to updateTabs; a failed
 * request shows a retry snackbar that repeats the call. Clicks relayed by the pager adapter, the
 * search screen and the settings screen open detail, search or settings fragments in frame_holder,
 * each with a back stack entry. Between onStart and onStop the screen is reported to Firebase App
 * Indexing as a viewed page.
 */
package com.telriza.bollywoodactressalbum.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import com.google.firebase.appindexing.Indexable
import com.google.firebase.appindexing.builders.Actions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telriza.bollywoodactressalbum.R
import com.telriza.bollywoodactressalbum.adapter.main.MainPagerAdapter
import com.telriza.bollywoodactressalbum.models.GalleryList
import com.telriza.bollywoodactressalbum.models.PageTab
import com.telriza.bollywoodactressalbum.models.PageTabResponse
import com.telriza.bollywoodactressalbum.network.CreateService
import com.telriza.bollywoodactressalbum.network.DefaultObject
import com.telriza.bollywoodactressalbum.network.ServiceGenerator
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences

import rx.Observer
import rx.Subscription
import rx.schedulers.Schedulers
import rx.android.schedulers.AndroidSchedulers

class MainFragment : android.app.Fragment(), android.support.v7.widget.Toolbar.OnMenuItemClickListener {
    internal var parent_layout: android.support.design.widget.CoordinatorLayout? = null
    internal var progress_layout: android.widget.RelativeLayout? = null
    internal var toolBar: android.support.v7.widget.Toolbar? = null
    /**
     * Set by the host through setListener and called from onActivityCreated; if it was never set,
     * that call is skipped.
     */
    internal var mainActivityListener: MainFragment.MainActivityListener?=null

    /**
     * Read with !! by the indexing getters, so onCreate must have set both before action or
     * indexable is read.
     */
    private var TITLE: String? = null
    private var INDEX_URL: String? = null

    lateinit var mySharedPreferences: MySharedPreferences
    lateinit var pager: android.support.v4.view.ViewPager
    lateinit var tabLayout: android.support.design.widget.TabLayout
    lateinit var mainPagerAdapter: MainPagerAdapter
    /**
     * MainPagerAdapter is constructed with this same list instance, and updateTabs refills it in
     * place rather than assigning a new list.
     */
    internal var pageTabs: MutableList<PageTab> = mutableListOf<PageTab>()
    var retrySnack: android.support.design.widget.Snackbar? = null
    var showFullScreenAdListener: MainFragment.ShowFullScreenAdListener? = null

    /**
     * Holds the raw cached JSON read in buildTabFetchUrl; null means nothing has been cached yet.
     */
    internal var main_tabs: String? = null
    internal var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    /**
     * The latest tab request, kept so onDestroyView can cancel it.
     */
    private var subscription: Subscription? = null

    fun setListener(li: MainFragment.MainActivityListener){
         mainActivityListener = li
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        mySharedPreferences = MySharedPreferences.getInstance(activity)

        setHasOptionsMenu(true)
        TITLE = "Bollywood Actress Photos"
        INDEX_URL = "https://site.example/celebs/bollywood/actress.htm"
        // The host activity must implement ShowFullScreenAdListener, or this cast throws
        // ClassCastException during onCreate.
        showFullScreenAdListener = activity as MainFragment.ShowFullScreenAdListener

    }


    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View {
        val root = inflater.inflate(R.layout.activity_main, container, false)
        parent_layout = root.findViewById(R.id.parent) as android.support.design.widget.CoordinatorLayout?
        tabLayout = root.findViewById<android.support.design.widget.TabLayout>(R.id.tab_layout)
        progress_layout = root.findViewById(R.id.progress_layout) as android.widget.RelativeLayout?
        pager = root.findViewById<android.support.v4.view.ViewPager>(R.id.view_pager)
        toolBar = root.findViewById(R.id.toolbar) as android.support.v7.widget.Toolbar?
        toolBar?.setTitle("Bollywood Actress")
        (activity as AppCompatActivity).setSupportActionBar(toolBar)
        toolBar?.setOnMenuItemClickListener(this)

        // The adapter starts with the still-empty pageTabs, so the pager has no pages until
        // updateTabs fills the list.
        mainPagerAdapter = MainPagerAdapter(childFragmentManager, pageTabs,listener)

        pager.addOnPageChangeListener(object : android.support.v4.view.ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // A page's content is loaded only when that page is selected; a null fragment loads
            // nothing, and a page that is neither type fails the cast, which is caught and
            // printed.
            override fun onPageSelected(position: Int) {
                try {
                    val fragment = mainPagerAdapter.currentFragment(position)
                    if (fragment != null) {
                        if (fragment is FavoritesPageFragment)
                            fragment.loadFragment()
                        else
                            (fragment as PageFragment).loadFragment()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        pager.adapter = mainPagerAdapter
        // Tabs are built from the adapter's pages, so the strip follows pageTabs after each
        // notifyDataSetChanged.
        tabLayout.setupWithViewPager(pager)


        // Runs after the adapter is attached, because with cached tabs updateTabs runs
        // synchronously and calls notifyDataSetChanged on it.
        buildTabFetchUrl()
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mainActivityListener?.onCreated()
    }

    /**
     * Relays item clicks from the pager pages; the fragment argument is the page that raised the
     * click and is passed on to DetailFragment.
     */
    val listener = object : MainPagerAdapter.Listener {
        override fun onName(item: GalleryList, index: Int, fragment: android.app.Fragment?) {
            LoadAlbum(item, index, fragment)
        }

        override fun onTitle(item: GalleryList, fragment: android.app.Fragment?) {
            // a blank title opens the album; a missing or non-blank one opens the gallery
            if (item.title?.isBlank() == true){
                LoadAlbum(item, 0, fragment)
            }
            else{
                LoadGallery(item, fragment)
            }
        }

    }

    /**
     * Opens the clicked item in gallery mode on top of the pager.
     */
    fun LoadGallery(item: GalleryList, fragment: android.app.Fragment?) {
        try {

            val ft = activity.fragmentManager.beginTransaction()
            // `add` stacks the detail over the pager inside frame_holder, and the back stack entry
            // lets Back remove it. The `true` flag marks gallery mode, which always starts at
            // index 0; a failure is only printed.
            ft.add(R.id.frame_holder, DetailFragment.createInstance(fragment, item,0, true, object : DetailFragment.Listener {
                override fun onViewCreated() {
                    showFullScreenAdListener?.onFullScreenAd()
                }
            }))
            ft.addToBackStack(null)
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Same transaction as LoadGallery but in album mode (false) with a caller-chosen start index,
     * defaulting to 0; the detail fragment's onViewCreated callback asks the host for a
     * full-screen ad.
     */
    fun LoadAlbum(item: GalleryList, index: Int = 0, fragment: android.app.Fragment?) {
        try {

            val ft = activity.fragmentManager.beginTransaction()
            ft.add(R.id.frame_holder, DetailFragment.createInstance(fragment, item,index, false, object : DetailFragment.Listener {
                override fun onViewCreated() {
                    showFullScreenAdListener?.onFullScreenAd()
                }
            }))
            ft.addToBackStack(null)
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }


    fun buildTabFetchUrl() {

        // makeServerCall stores the tabs as JSON under this key, so requests are made only until
        // one succeeds.
        main_tabs = mySharedPreferences.getString("main_tabs_v2")

        if (main_tabs != null) {
            // Gson builds the list from the TypeToken's generic type; a cached empty list is
            // ignored by updateTabs, and no request is made in that case.
            updateTabs(Gson().fromJson(main_tabs, object : TypeToken<List<PageTab>>() {}.type))
        } else {
            makeServerCall("list_main_sections")
        }
    }


    fun makeServerCall(action: String) {
        progress(progress_layout, View.VISIBLE)

        val tabRequest = DefaultObject(activity!!)
        tabRequest.action = "main_tab_sections"
        // The request runs on the io scheduler and the callbacks run on the main thread, so onNext
        // can touch views and the adapter directly.
        subscription = createService.getTabItems(tabRequest).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<PageTabResponse> {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable) {
                // Shows a snackbar whose RETRY button repeats this call with the same action
                // string.
                retry(action)
            }

            override fun onNext(response: PageTabResponse) {
                val tabs = response.getResult().tabs
                // The tabs are cached before they are shown, so a later buildTabFetchUrl reads
                // them without a request.
                mySharedPreferences.add("main_tabs_v2", Gson().toJson(tabs), "string")
                updateTabs(tabs)
                progress(progress_layout, View.GONE)
            }
        })
    }


    fun progress(v: android.view.View?, viz: Int) {
        v?.setVisibility(viz)
    }

    fun retry(action: String) {
        if (activity != null) {
            // The snackbar is anchored to the activity's parent view and stays up until it is
            // dismissed; without an activity, no new snackbar is built.
            retrySnack = android.support.design.widget.Snackbar.make(activity.findViewById(R.id.parent),
                    "Connection error!", android.support.design.widget.Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", object : android.view.View.OnClickListener {
                        override fun onClick(v: android.view.View) {
                            makeServerCall(action)
                        }
                    })
        }
        retrySnack?.show()
    }

    fun updateTabs(list: MutableList<PageTab>?) {
        // A null or empty list leaves the current tabs in place; otherwise the shared list is
        // replaced in place.
        if (list != null && !list.isEmpty()) {
            pageTabs.clear()
            pageTabs.addAll(list)
            mainPagerAdapter.notifyDataSetChanged()
            // Keeps every tab alive once it has been created: with 5 tabs the limit is 5, so no
            // page is ever farther than the limit from the current one.
            pager.offscreenPageLimit = list.size
        }
    }



    override fun onCreateOptionsMenu(menu: android.view.Menu, inflater: android.view.MenuInflater) {
        inflater.inflate(R.menu.main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }
//// for indexing

    val action: Action
        get() = Actions.newView(TITLE!!, INDEX_URL!!)

    /**
     * Describes this screen for Firebase App Indexing; like action, it is rebuilt on every read.
     */
    val indexable: Indexable
        get() = Indexable.Builder().setName(TITLE!!).setUrl(INDEX_URL!!).build()

    /**
     * Returning true marks the click as handled; search returns false if its transaction throws.
     */
    override fun onMenuItemClick(item: android.view.MenuItem): Boolean {
        return when (item.itemId) {
            R.id.settings -> { settings()
                false
            }

            R.id.search ->{
                try {
                    // Opens search over the pager; a chosen result opens its album at index 0.
                    val ft = activity.fragmentManager.beginTransaction()

                    ft.add(R.id.frame_holder, (SearchFragment.Companion).newInstance (object : SearchFragment.Listener {
                        override fun ItemClick(item: GalleryList, fragment: android.app.Fragment?) {
                            LoadAlbum(item, 0, fragment)
                        }
                    }))
                    ft.addToBackStack(null)
                    ft.commit()
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }

            R.id.feedback -> { feedback()
                true
            }

            R.id.rate -> { rateApp()
                true
            }

            else -> false
        }
    }


    /**
     * Sends a prefilled feedback message through whichever app the user picks in the chooser.
     */
    fun feedback() {
        val email = Intent(android.content.Intent.ACTION_SEND)
        /* Fill it with Data */
        email.type = "plain/text"
        email.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf("feedback@support.example"))
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback About Bollywood Actress App")
        email.putExtra(android.content.Intent.EXTRA_TEXT, "Hi Team,\n\n")
        /* Send it off to the Activity-Chooser */
        startActivity(android.content.Intent.createChooser(email, "Send mail..."))
    }

    fun rateApp() {
        // Tries the Play Store app through the market: scheme first; if no app handles it,
        // ActivityNotFoundException falls back to the store web page for the same package.
        val uri = Uri.parse("market://details?id=" + activity.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // These flags keep the store out of this app's history and open it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.packageName)))
        }
    }

    /**
     * Opens settings over the pager; when settings finishes with a chosen quality, the adapter
     * refreshes its pages with that quality.
     */
    fun settings() {
        val ft = activity.fragmentManager.beginTransaction()
        ft.add(R.id.frame_holder, (SettingsFragment.Companion).newInstance(object : SettingsFragment.Listener {
            override fun onFinish(quality: String) {
                mainPagerAdapter.refreshFragment(quality)
            }
        }))
        ft.addToBackStack(null)
        ft.commit()
    }


    override fun onStart() {
        super.onStart()

        // Pushes this screen's indexable to the app index and starts a view action; onStop ends
        // the action using an equal value built by the same getter.
        val task = FirebaseAppIndex.getInstance().update(indexable)

        FirebaseUserActions.getInstance().start(action)

        // The success callback is scoped to the activity's lifecycle and does nothing.
        task.addOnSuccessListener(activity!!, object : OnSuccessListener<Void> {
            override fun onSuccess(aVoid: Void?) {
            }
        })
    }

    override fun onStop() {
        FirebaseUserActions.getInstance().end(action)

        super.onStop()
    }


    override fun onDestroyView() {
        // The retry snackbar is indefinite, so it is dismissed here or it would outlive the view;
        // a tab request still pending is cancelled with it.
        retrySnack?.dismiss()
        subscription?.unsubscribe()
        super.onDestroyView()
    }


    /**
     * Implemented by the host activity; called from the onViewCreated callback that LoadGallery
     * and LoadAlbum pass to each DetailFragment.
     */
    interface ShowFullScreenAdListener {
        fun onFullScreenAd()
    }

    /**
     * Tells the host that the fragment's onActivityCreated has run.
     */
    interface MainActivityListener{
        fun onCreated()
    }

}
