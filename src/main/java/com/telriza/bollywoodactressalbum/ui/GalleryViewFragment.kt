/*
 * Shows one sub-gallery's photos in a two-column grid and fetches them page by page with RxJava,
 * starting with page 1 as soon as the view is built. Reaching the end of the grid, or a
 * FullscreenPager paging near its end, calls loadNextSet. That method appends a full-width loader
 * row and requests the page number the server last sent. onNext drops the loader row, appends the
 * new photos and refreshes both the grid adapter and any registered FullscreenPager, which all
 * read the same galleryList. isLoading and loadmore_page hold off scroll loads while a request
 * runs and stop paging at -1. Taps, favourites, shares and downloads go to the
 * GalleryViewFragmentListener, and a failed request shows a Snackbar whose action repeats the
 * call.
 */
package com.telriza.bollywoodactressalbum.ui

import android.app.Fragment
import android.graphics.Color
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
import com.telriza.bollywoodactressalbum.adapter.main.DetailTabFragmentAdapter
import com.telriza.bollywoodactressalbum.models.GalleryList
import com.telriza.bollywoodactressalbum.models.GalleryListResponse
import com.telriza.bollywoodactressalbum.network.CreateService
import com.telriza.bollywoodactressalbum.network.DefaultObject
import com.telriza.bollywoodactressalbum.network.ServiceGenerator
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences

import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The photos of one sub-gallery (a "list" item, or the item of a notification or deep link in
 * gallery mode), paged from the server like an album tab.
 */
class GalleryViewFragment : Fragment() {

    /**
     * Built in onCreateView over galleryList; the span lookup asks it for view types, so it must
     * exist before the grid lays out.
     */
    internal var detailTabFragmentAdapter: DetailTabFragmentAdapter? = null
    internal var recyclerView: RecyclerView? = null
    /**
     * Kept so onDestroyView can dismiss it; an indefinite Snackbar otherwise stays until
     * dismissed.
     */
    var retrySnack: Snackbar? = null
    /**
     * Set in onCreateView; callback and the scroll listener both use it, so calling callback
     * before the view exists throws.
     */
    lateinit var layoutManager: GridLayoutManager

    internal var swipeRefreshLayout: SwipeRefreshLayout? = null

    internal var main_progress: ProgressBar? = null
    internal var no_result: RelativeLayout? = null

    /**
     * Page to request next: 1 at first, then whatever result.page the last response carried, for
     * example 1, then 2, then -1 once the server has no more.
     */
    internal var loadmore_page = 1
    /**
     * True from makeServerCall until onNext or onError; while set, loadNextSet does nothing, so
     * repeated scroll events at the end add only one loader row.
     */
    internal var isLoading: Boolean = false
    /**
     * One request object reused for every page; only page changes between calls.
     */
    internal var defaultObject: DefaultObject? = null
    /**
     * The sub-gallery from the arguments; its aid, titleid and title are copied into the request.
     */
    internal var item: GalleryList? = null

    /**
     * This returns the live backing list, including the loading row, so positions match the
     * adapter.
     */
    fun getList(): ArrayList<GalleryList> {
        return galleryList
    }

    /**
     * Shared backing list: photos are only appended and the loader row is only removed from the
     * end, so a photo keeps its index in the grid and in the pager.
     */
    internal var galleryList = ArrayList<GalleryList>()

    internal var mySharedPreferences: MySharedPreferences? = null
    /**
     * Set when a FullscreenPager opens over this grid; each list change calls its notifyChanged so
     * its pages match the grid.
     */
    var fullscreenPagerFrag: FullscreenPager? = null
    var refFrag: Fragment? = null

    /**
     * Created with the fragment; its getList gives the Observable that makeServerCall subscribes
     * to.
     */
    internal var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    internal var galleryViewFragmentListener: GalleryViewFragmentListener? = null
    private var subscription: Subscription? = null

    /**
     * Fills defaultObject before onCreateView sends the first request with it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This key must match the one written in createInstance.
        item = arguments.getSerializable("item") as GalleryList
        // Built with the activity, then marked as a gallery page request for this item.
        defaultObject = DefaultObject(activity)
        defaultObject?.action = "gallery_page"
        defaultObject?.aid = item?.aid
        defaultObject?.titleid = item?.titleid
        defaultObject?.title = item?.title
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        // Sent like an album tab's request, so the server marks the user's favourite photos.
        defaultObject?.token = mySharedPreferences?.getString("token")
        defaultObject?.account_id = mySharedPreferences?.getString("account_id")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching; the fragment manager adds it to container.
        val root = inflater.inflate(R.layout.detail_main_fragment_page, container, false)
        // It lies over the album screen in frame_holder, so it hides it and takes every touch.
        root.setBackgroundColor(Color.WHITE)
        root.isClickable = true
        no_result = root.findViewById(R.id.no_result)
        main_progress = root.findViewById(R.id.main_progress)

        recyclerView = root.findViewById(R.id.recyclerView)
        // With no item animator, the many notifyItemInserted and notifyItemRemoved calls take
        // effect at once instead of animating row by row.
        recyclerView?.itemAnimator = null
        layoutManager = GridLayoutManager(activity, 2)
        // The loader row (2) takes the full width, photos one column each.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Example: the loader row after 10 photos reports type 2, gets span 2 and sits
                // alone under them; with no adapter yet the check is false and every row gets 1.
                return if (detailTabFragmentAdapter?.getItemViewType(position) == 2) 2 else 1
            }
        }

        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout)
        // Pull-to-refresh is turned off; new content arrives only through scroll paging.
        swipeRefreshLayout?.isEnabled = false
        detailTabFragmentAdapter = DetailTabFragmentAdapter(activity, galleryList)
        detailTabFragmentAdapter?.setOnItemClickListener(object : DetailTabFragmentAdapter.OnItemClickListener {
            override fun onFavorite(dataset: GalleryList, position: Int) {
                // The adapter goes along so the handler can refresh the changed row.
                galleryViewFragmentListener?.onFavorite(dataset, position, detailTabFragmentAdapter!!)
            }

            override fun onShare(dataset: GalleryList, position: Int) {
                galleryViewFragmentListener?.onShare(dataset)
            }

            override fun onDownload(dataset: GalleryList, position: Int) {
                galleryViewFragmentListener?.onDownload(dataset)
            }

            override fun onItemClick(dataset: GalleryList, position: Int) {
                // This fragment goes along as the source a FullscreenPager reads the list from,
                // pages through and reports back to.
                galleryViewFragmentListener?.onItemClick(position, dataset, this@GalleryViewFragment)
            }
        })

        recyclerView?.layoutManager = layoutManager
        // swapAdapter with true removes and recycles any views of a previous adapter.
        recyclerView?.swapAdapter(detailTabFragmentAdapter, true)

        // The scroll listener is added before the first request; loadNextSet stays blocked by
        // isLoading until that request ends.
        initScroll()
        makeServerCall()

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        galleryViewFragmentListener?.onViewCreated()
    }

    /**
     * Also run by the Snackbar's retry; it sends the current loadmore_page, so a retry asks again
     * for the page that failed.
     */
    private fun makeServerCall() {
        // Holds off scroll-triggered loads until this request finishes or fails.
        isLoading = true
        defaultObject?.page = loadmore_page

        // Runs on an io thread and delivers on the main thread, since onNext changes galleryList
        // and the adapter.
        subscription = createService.getList(defaultObject).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<GalleryListResponse>() {
                    override fun onCompleted() {
                    }

                    // A loader row added by loadNextSet stays in the list here; the next
                    // successful onNext removes it.
                    override fun onError(e: Throwable) {
                        isLoading = false
                        retry()
                    }

                    override fun onNext(response: GalleryListResponse) {
                        // The loading row added by loadNextSet goes before the new page is
                        // appended.
                        val last = galleryList.size - 1
                        // Example: 10 photos plus a loader gives size 11, so index 10 is removed;
                        // an empty list gives -1 and skips the check.
                        if (last >= 0 && galleryList[last].type == "2") {
                            galleryList.removeAt(last)
                            detailTabFragmentAdapter?.notifyItemRemoved(last)
                        }

                        val result = response.result
                        // loadmore_page still holds the page just fetched here, so only the first
                        // page's answer hides the main spinner.
                        if (loadmore_page <= 1) {
                            progress(main_progress, View.GONE)
                        }
                        // The next page number comes from the server response; -1 ends paging.
                        loadmore_page = result.page

                        updateList(result.list)
                        // The pager is refreshed after the rows are in, so its page count matches
                        // the grid.
                        fullscreenPagerFrag?.notifyChanged()
                        // Cleared last, so a scroll event can only trigger the next load once this
                        // page is appended.
                        isLoading = false
                    }
                })
    }

    /**
     * A null view is left alone.
     */
    fun progress(progress: View?, visibility: Int) {
        progress?.visibility = visibility
    }

    /**
     * Each row gets its own notifyItemInserted at its new index: with 10 rows, 3 new ones land at
     * 10, 11 and 12.
     */
    fun updateList(list: List<GalleryList>?) {
        if (list != null && list.isNotEmpty()) {
            for (row in list) {
                galleryList.add(row)
                detailTabFragmentAdapter?.notifyItemInserted(galleryList.size - 1)
            }
        } else if (galleryList.size <= 0) {
            // An empty first page shows the empty view.
            no_result?.visibility = View.VISIBLE
        }
    }

    /**
     * Called by FullscreenPager on close with the page it was showing; the pager and the grid
     * index the same list, so that page's photo scrolls into view.
     */
    fun callback(position: Int) {
        layoutManager.scrollToPosition(position)
    }

    /**
     * With no activity no new Snackbar is made, and the one from an earlier failure, if any, is
     * shown again.
     */
    fun retry() {
        if (activity != null)
            retrySnack = Snackbar.make(activity.findViewById(R.id.parent),
                    "Connection error!", Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY") { makeServerCall() }
        retrySnack?.show()
    }

    /**
     * Called from FullscreenPager.onCreate, which registers itself with its source.
     */
    fun setFullscreenPagerFragment(fullscreenPagerFragment: FullscreenPager) {
        this.fullscreenPagerFrag = fullscreenPagerFragment
    }

    override fun onDestroyView() {
        // The Snackbar hangs on the activity's parent view, so it has to be dismissed explicitly
        // when this view goes.
        retrySnack?.dismiss()
        // The pending request is cancelled so its callbacks do not touch views or the adapter
        // after the view is gone.
        subscription?.unsubscribe()
        // The listener is told after the request is cancelled.
        galleryViewFragmentListener?.onClose()
        super.onDestroyView()
    }

    private fun initScroll() {
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Runs on every scroll step. Example: 6 rows on screen, first visible at 14, 20 rows
            // in all gives 6 + 14 ≥ 20, so a load is tried.
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                // End has been reached once the last row is on screen.
                if (layoutManager.childCount + layoutManager.findFirstVisibleItemPosition() >= layoutManager.itemCount) {
                    loadNextSet()
                }
            }
        })
    }

    /**
     * Public because FullscreenPager calls it near its last page as well as the scroll listener.
     * It does nothing while a request runs or after the server sent -1.
     */
    fun loadNextSet() {
        if (!isLoading && loadmore_page != -1) {
            val loader = GalleryList()
            // The same "2" that onNext looks for when it removes the row.
            loader.setType("2")
            galleryList.add(loader)
            detailTabFragmentAdapter?.notifyItemInserted(galleryList.size - 1)
            // The pager is refreshed as well, so the loader also shows as its last page.
            fullscreenPagerFrag?.notifyChanged()
            makeServerCall()
        }
    }

    fun setListener(listener: GalleryViewFragmentListener) {
        this.galleryViewFragmentListener = listener
    }

    interface GalleryViewFragmentListener {
        fun onViewCreated()
        fun onClose()
        fun onItemClick(position: Int, item: GalleryList, fragment: GalleryViewFragment)
        fun onShare(item: GalleryList)
        fun onDownload(item: GalleryList)
        fun onFavorite(item: GalleryList, position: Int, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>)
    }

    companion object {
        /**
         * The listener and the source fragment are kept in fields; only the item is in the
         * arguments.
         */
        fun createInstance(item: GalleryList, fragment: Fragment?, listener: GalleryViewFragmentListener): GalleryViewFragment {
            // Only the item goes into the arguments; onCreate reads it back under the same "item"
            // key.
            val args = Bundle()
            args.putSerializable("item", item)
            val galleryViewFragment = GalleryViewFragment()
            galleryViewFragment.arguments = args
            galleryViewFragment.refFrag = fragment
            galleryViewFragment.setListener(listener)
            return galleryViewFragment
        }
    }
}
