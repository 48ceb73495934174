/*
 * Supplies one page per PageTab to a state-saving fragment pager: the tab named "Favorites" gets a
 * FavoritesPageFragment, and every other tab gets a PageFragment. Clicks from both page kinds go
 * to a single Listener, and onName's type argument tells them apart. Each fragment getItem builds
 * is recorded by tab index. currentFragment uses that record to look fragments up, and
 * refreshFragment uses it to push a new quality setting into the list pages.
 */
package com.telriza.bollywoodactressalbum.adapter.main

import android.app.Fragment
import android.support.v13.app.FragmentStatePagerAdapter

import com.telriza.bollywoodactressalbum.models.GalleryList
import com.telriza.bollywoodactressalbum.models.PageTab
import com.telriza.bollywoodactressalbum.ui.FavoritesPageFragment
import com.telriza.bollywoodactressalbum.ui.PageFragment

class MainPagerAdapter(fm: android.app.FragmentManager, internal var pageTabs: List<PageTab>, val listener: Listener) : FragmentStatePagerAdapter(fm) {

    /**
     * Indexed by tab position. A slot stays null until getItem builds that tab, and this class
     * only overwrites slots, never removes them, so a slot can still hold a fragment the pager has
     * since dropped.
     */
    internal var fragmentList: MutableList<Fragment?> = ArrayList()

    interface Listener {

        fun onTitle(item: GalleryList, fragment: Fragment?)

        // The adapter passes type 1 for clicks from the favorites page and 0 for clicks from
        // ordinary pages.
        fun onName(item: GalleryList, type: Int = 0, fragment: Fragment?)
    }

    override fun getItem(i: Int): android.app.Fragment {

        // The match is an exact string comparison on the tab name, so any other name, differently
        // cased ones included, falls through to a PageFragment.
        when (pageTabs[i].name) {
            "Favorites" -> {
                val fragment = (FavoritesPageFragment.Companion).newInstance(object : FavoritesPageFragment.Listener {
                    override fun onItemClick(item: GalleryList, fragment: android.app.Fragment?) {
                        listener.onName(item, 1, fragment)
                    }
                })
                // Each created fragment is kept at its tab's index, in place of one the pager
                // destroyed there.
                while (fragmentList.size <= i) fragmentList.add(null)
                fragmentList[i] = fragment
                return fragment
            }
        }

        val fragment = PageFragment.newInstance(pageTabs[i], i, object : PageFragment.Listener {
            override fun onTitle(item: GalleryList, fragment: android.app.Fragment?) {
                listener.onTitle(item, fragment)
            }

            override fun onName(item: GalleryList, fragment: android.app.Fragment?) {
                listener.onName(item, 0, fragment)
            }
        })

        while (fragmentList.size <= i) fragmentList.add(null)
        fragmentList[i] = fragment
        return fragment
    }

    /**
     * This returns null while no fragment has been created for tab i.
     */
    fun currentFragment(i: Int): Fragment? {
        if (i < fragmentList.size) {
            return fragmentList[i]
        }
        return null
    }

    override fun getCount(): Int {
        return pageTabs.size
    }


    override fun getPageTitle(i: Int): CharSequence? {
        return pageTabs[i].name
    }

    /**
     * Only PageFragment entries are updated; null slots and favorites pages are skipped. Each page
     * adapter gets the new quality and is then notified so that its bound items redraw.
     */
    fun refreshFragment(quality: String) {

        for (fragment in fragmentList) {
            if (fragment is PageFragment) {
                fragment.tabFragmentAdapter?.setQuality(quality)
                fragment.tabFragmentAdapter?.notifyDataSetChanged()
            }
        }
    }


}
