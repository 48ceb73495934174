/*
 * Shows one tab of a two-column gallery grid whose items come from a paged server list request,
 * with ad items mixed in and a loader cell while the next page loads. onCreate reads the tab
 * arguments into a request object, and onCreateView wires the adapter, grid spans, pull-to-refresh
 * and scroll paging. Every request goes through makeServerCall, which keeps one subscription at a
 * time and hands results to updateList. The fields page, isLoading and loaderPosition are shared
 * between the scroll listener and the response handler, and they decide when the next page is
 * requested.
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
import com.telriza.bollywoodactressalbum.R
import com.telriza.bollywoodactressalbum.adapter.main.TabFragmentAdapter
import com.telriza.bollywoodactressalbum.models.GalleryList
import com.telriza.bollywoodactressalbum.models.GalleryListResponse
import com.telriza.bollywoodactressalbum.models.PageTab
import com.telriza.bollywoodactressalbum.network.CreateService
import com.telriza.bollywoodactressalbum.network.DefaultObject
import com.telriza.bollywoodactressalbum.network.ServiceGenerator
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Create instances through newInstance so that the "page" and "item" arguments read in onCreate
 * are present.
 */
class PageFragment : Fragment() {
    internal var view: View? = null

    /**
     * Guards loadFragment so that a tab sends its first "reset" request only once until a
     * pull-to-refresh clears it.
     */
    internal var isFragmentLoaded: Boolean = false

    internal var tabIndex: Int = 0
    internal var layoutManager: GridLayoutManager? = null
    internal var swipeRefresh: Boolean = false
    /**
     * True while a request is in flight; the scroll listener checks it so that scrolling does not
     * start a second load-more.
     */
    internal var isLoading: Boolean = false

    internal var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Number of ad items added to galleryList since the last reset; updateList subtracts it from
     * the list size to count gallery items only.
     */
    var adCount: Int = 0
    /**
     * Index of the loader cell added by the scroll listener; 0 means no loader is pending.
     */
    var loaderPosition: Int = 0
    internal var galleryList = ArrayList<GalleryList>()
    /**
     * Page sent with the next request; after each response it takes the value the server returns,
     * not a local increment.
     */
    internal var page = 1
    internal var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    internal var pageTab: PageTab? = null

    internal var recyclerView: RecyclerView? = null
    internal var main_progress: ProgressBar? = null
    internal var no_result: RelativeLayout? = null
    internal var listener: Listener? = null

    internal var tabFragmentAdapter: TabFragmentAdapter? = null

    private var subscription: Subscription? = null

    internal var defaultObject: DefaultObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "item" argument makes the cast or the pageTab!! below throw.
        tabIndex = arguments.getInt("page")
        pageTab = arguments.getSerializable("item") as PageTab

        // The same request object is reused for every call, with only its page changed by
        // makeServerCall.
        defaultObject = DefaultObject(activity)
        defaultObject?.action = "main_page"
        defaultObject?.type = pageTab!!.name
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        view = inflater.inflate(R.layout.main_fragment_page, container, false)

        recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView?.itemAnimator = null
        no_result = view?.findViewById<RelativeLayout>(R.id.no_result)
        tabFragmentAdapter = TabFragmentAdapter(activity, galleryList, pageTab!!)
        tabFragmentAdapter?.setOnItemClickListener(object : TabFragmentAdapter.OnItemClickListener {

            override fun onName(item: GalleryList) {
                if (listener != null) {
                    listener?.onName(item, this@PageFragment)
                }
            }

            override fun onTitle(item: GalleryList) {
                if (listener != null) {
                    listener?.onTitle(item, this@PageFragment)
                }
            }
        })

        swipeRefreshLayout = view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Pull-to-refresh starts again from page 1 and clears isFragmentLoaded so that
        // loadFragment sends a new "reset" request.
        swipeRefreshLayout!!.setOnRefreshListener {
            page = 1
            swipeRefresh = true
            isFragmentLoaded = false
            loadFragment()
        }

        layoutManager = GridLayoutManager(activity, 2)
        layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The grid has 2 columns, so view types 3 and 2 fill a whole row and all other items
            // take half a row.
            override fun getSpanSize(position: Int): Int {
                val viewType = tabFragmentAdapter?.getItemViewType(position)
                return if (viewType == 3) {
                    2
                } else if (viewType == 2) {
                    2
                } else {
                    1
                }
            }
        }
        recyclerView?.layoutManager = layoutManager
        initListViewScroll()
        recyclerView?.swapAdapter(tabFragmentAdapter, true)

        // Only tab 0 loads here; for other tabs the first request waits until loadFragment is
        // called from outside.
        if (tabIndex == 0) {
            loadFragment()
        }

        main_progress = view?.findViewById<ProgressBar>(R.id.main_progress)

        return view
    }

    fun loadFragment() {
        if (!isFragmentLoaded) {
            isFragmentLoaded = true
            makeServerCall("reset")
        }
    }

    private fun makeServerCall(action: String) {
        isLoading = true
        defaultObject?.page = page
        // Cancelling the previous subscription means a slow earlier response can never overwrite
        // the list after a newer request.
        subscription?.unsubscribe()
        subscription = createService.getList(defaultObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<GalleryListResponse>() {
                    override fun onCompleted() {
                    }

                    // The retry snackbar repeats the same action, so a failed "reset" retries as a
                    // reset and a failed "add" retries as an append.
                    override fun onError(e: Throwable) {
                        isLoading = false
                        e.localizedMessage
                        retry(action)
                        if (swipeRefreshLayout?.isRefreshing ?: false) {
                            swipeRefreshLayout?.isRefreshing = false
                        }
                    }

                    override fun onNext(response: GalleryListResponse) {
                        // Removes the loader cell before new items are added, so that updateList
                        // appends after the real last item.
                        if (loaderPosition > 0) {
                            galleryList.removeAt(loaderPosition)
                            tabFragmentAdapter?.notifyItemRemoved(loaderPosition)
                            loaderPosition = 0
                        }
                        val result = response.result
                        updateList(result.list, action)

                        if (page <= 1) {
                            progress(main_progress, View.GONE)
                        }
                        // If the server returns page 1 or less, the scroll listener's page > 1
                        // check stops any further load-more.
                        page = result.page
                        isLoading = false

                        if (swipeRefreshLayout?.isRefreshing ?: false) {
                            swipeRefreshLayout?.isRefreshing = false
                        }
                    }
                })
    }

    fun progress(v: View?, visibility: Int) {
        v?.visibility = visibility

    }

    fun updateList(list: List<GalleryList>?, action: String) {
        // A null or empty page changes nothing, so a "reset" with no results keeps the old items
        // on screen.
        if (list != null && !list.isEmpty()) {
            if (action == "reset") {
                galleryList.clear()
                adCount = 0
                tabFragmentAdapter?.notifyDataSetChanged()
            }

            // Drop a trailing load-more loader item (type "2")
            val lastIndex = galleryList.size - 1
            if (lastIndex != -1) {
                val item = galleryList.get(lastIndex)
                val type = item.type
                when (type) {
                    "2" -> galleryList.removeAt(lastIndex)
                }
            }
            // pos counts the gallery items already shown. For example, 6 items plus 1 ad give size
            // 7 and adCount 1, so pos is 6 and loc is 7; with adLimit 6 the next ad comes after
            // the 12th item.
            var pos = galleryList.size - adCount
            var loc = galleryList.size
            var adLimit = 6
            // The "A-Z List" tab shows fewer ads, one per 20 items instead of one per 6.
            if (pageTab?.name == "A-Z List") {
                adLimit = 20
            }
            // Insert an ad item (type "3") after every adLimit gallery items
            for (p in list) {
                galleryList.add(loc, p)
                tabFragmentAdapter?.notifyItemInserted(loc)
                pos += 1
                loc += 1
                if (pos % adLimit == 0) {
                    val ad = GalleryList()
                    ad.type = "3"
                    galleryList.add(loc, ad)
                    tabFragmentAdapter?.notifyItemInserted(loc)
                    adCount += 1
                    loc += 1
                }
            }


            // When no type "3" ad has been inserted yet, for instance because the list is shorter
            // than adLimit, a single ad item is appended at the end instead.
            if (adCount == 0) {
                val ad = GalleryList()
                ad.type = "3"
                galleryList.add(loc, ad)
                tabFragmentAdapter?.notifyItemInserted(loc)
            }

        }
    }

    /**
     * Does nothing once the fragment is detached; otherwise the snackbar stays up until the user
     * acts on it.
     */
    fun retry(action: String) {
        if (activity != null) {
            // The snackbar is attached to a view with id parent in the host activity's layout.
            Snackbar.make(activity.findViewById(R.id.parent), "Connection error!", Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", object : View.OnClickListener {
                        override fun onClick(view: View) {
                            makeServerCall(action)
                        }
                    }).show()
        }
    }

    fun loadMore() {
        makeServerCall("add")
    }

    private fun initListViewScroll() {
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Loads more when the last item is visible, meaning the first visible position plus
            // the visible child count reaches the item count.
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                val visibleItemCount = layoutManager!!.childCount
                val totalItemCount = layoutManager!!.itemCount
                val firstVisibleItemPosition = layoutManager!!.findFirstVisibleItemPosition()
                if (!isLoading && page > 0 && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                    // page only rises above 1 once a response has returned a later page, so the
                    // first page never triggers load-more before it arrives.
                    if (!isLoading && page > 1) {
                        val loaderItem = GalleryList()
                        loaderItem.type = "2"
                        // The loader is appended at the end and its index is recorded so that
                        // onNext can remove it.
                        galleryList.add(loaderItem)
                        loaderPosition = galleryList.size - 1
                        tabFragmentAdapter?.notifyItemInserted(loaderPosition)
                        loadMore()
                    }
                }
            }
        })
    }

    /**
     * Only the latest request can still be pending, since each makeServerCall cancels the one
     * before. This stops callbacks from reaching views after they are destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (subscription != null) {
            subscription!!.unsubscribe()
        }
    }

    /**
     * Lets the host receive name and title clicks on a gallery item, together with the fragment
     * they came from.
     */
    interface Listener {
        fun onName(item: GalleryList, fragment: Fragment?)

        fun onTitle(item: GalleryList, fragment: Fragment?)
    }

    fun setListener(li: Listener) {
        listener = li
    }

    companion object {

        /**
         * The listener is stored in a field and not in the arguments Bundle; only pageTab and page
         * are placed in the arguments.
         */
        fun newInstance(pageTab: PageTab, page: Int, li: Listener): PageFragment {
            val args = Bundle()
            args.putSerializable("item", pageTab)
            args.putInt("page", page)
            val fragment = PageFragment()
            fragment.setListener(li)
            fragment.arguments = args
            return fragment
        }

    }
}
