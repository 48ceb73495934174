package com.telriza.bollywoodactressalbum.ui

import android.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.telriza.bollywoodactressalbum.adapter.main.FullscreenPagerAdapter
import com.telriza.bollywoodactressalbum.models.GalleryList
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences

/**
 * Full-screen pager over the live list of the grid it was opened from (a DetailPageFragment or a
 * GalleryViewFragment), so rows that grid loads later show up here as pages too.
 */
class FullscreenPager : Fragment() {

    internal var position: Int = 0
    internal var album: GalleryList? = null
    internal var pager: ViewPager? = null
    internal var fullscreenPagerAdapter: FullscreenPagerAdapter? = null
    internal var mySharedPreferences: MySharedPreferences? = null
    var refFrag: Fragment? = null
    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These keys must match the ones written in newInstance.
        position = arguments.getInt("position")
        album = arguments.getSerializable("album") as GalleryList
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        // Read by every FullScreenImageViewerFragment page this pager builds.
        QUALITY = mySharedPreferences?.getString("gallery_quality")
        // The source calls notifyChanged whenever its list changes.
        val source = refFrag
        when (source) {
            is DetailPageFragment -> source.setFullscreenPagerFragment(this)
            is GalleryViewFragment -> source.setFullscreenPagerFragment(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val source = refFrag
        val list = when (source) {
            is DetailPageFragment -> source.getList()
            is GalleryViewFragment -> source.getList()
            else -> ArrayList<GalleryList>()
        }
        pager = ViewPager(activity)
        // The page fragments are added to the pager by its id.
        pager?.id = View.generateViewId()
        pager?.setBackgroundColor(Color.BLACK)
        fullscreenPagerAdapter = FullscreenPagerAdapter(childFragmentManager, list, album!!, object : FullscreenPagerAdapter.Listener {
            override fun onTouch() {
            }

            // The skip button of an ad page moves on to the next page.
            override fun onNext() {
                pager?.currentItem = pager!!.currentItem + 1
            }

            override fun onFragmentClosed() {
                fragmentManager?.popBackStack()
            }
        })
        pager?.adapter = fullscreenPagerAdapter
        pager?.currentItem = position
        // Added after the first page is set, so only the user's paging shows an ad.
        pager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                listener?.onShowAd()
                // One page before the end the source loads its next set; its loader row shows
                // as the last page meanwhile.
                if (position >= list.size - 2) {
                    when (source) {
                        is DetailPageFragment -> source.loadNextSet()
                        is GalleryViewFragment -> source.loadNextSet()
                    }
                }
            }
        })
        return pager!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listener?.onViewCreated()
    }

    fun notifyChanged() {
        fullscreenPagerAdapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        // The grid underneath scrolls to the last photo shown here.
        val shown = pager?.currentItem ?: position
        val source = refFrag
        when (source) {
            is DetailPageFragment -> source.callback(shown)
            is GalleryViewFragment -> source.callback(shown)
        }
        // The source keeps calling notifyChanged; with no pager left there is nothing to refresh.
        fullscreenPagerAdapter = null
        pager = null
        super.onDestroyView()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    interface Listener {
        fun onShowAd()
        fun onViewCreated()
    }

    companion object {
        /** The stored image quality (preference "gallery_quality"), null when none is stored. */
        var QUALITY: String? = null

        /**
         * listener and fragment are kept in fields, while only the Bundle values are read back in
         * onCreate.
         */
        fun newInstance(position: Int, album: GalleryList, fragment: Fragment?, listener: Listener): FullscreenPager {
            val args = Bundle()
            args.putInt("position", position)
            args.putSerializable("album", album)
            val fullscreenPager = FullscreenPager()
            fullscreenPager.arguments = args
            fullscreenPager.refFrag = fragment
            fullscreenPager.setListener(listener)
            return fullscreenPager
        }
    }
}
