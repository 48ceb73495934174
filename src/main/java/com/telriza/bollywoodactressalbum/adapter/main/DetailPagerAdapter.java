/*
 * Supplies one DetailPageFragment per PageTab to a view pager, handing each the shared album, its
 * position and the default tab. Each fragment built in getItem is stored by position, so
 * getFragment can hand it back later. Page events from every fragment pass through an anonymous
 * listener that reads the adapter's Listener when the event fires, so a listener set by
 * setListener also reaches pages already built. The tab list sets both the page count and the page
 * titles.
 */
package com.telriza.bollywoodactressalbum.adapter.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v7.widget.RecyclerView;

import com.telriza.bollywoodactressalbum.models.GalleryList;
import com.telriza.bollywoodactressalbum.models.PageTab;
import com.telriza.bollywoodactressalbum.ui.DetailPageFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DetailPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Fragments keyed by position, filled in getItem; a rebuilt position replaces its entry, and
     * this class never removes one.
     */
    private final HashMap<Integer, Fragment> fragments;
    private List<PageTab> tabList;
    private GalleryList album;
    private int defaultTab;
    private Listener listener;

    public final GalleryList getAlbum$app_release() {
        return this.album;
    }

    public final int getDefaultTab() {
        return this.defaultTab;
    }

    public final Listener getListener() {
        return this.listener;
    }

    public final void setAlbum$app_release(GalleryList album) {
        this.album = album;
    }

    public final void setDefaultTab(int defaultTab) {
        this.defaultTab = defaultTab;
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final List<PageTab> getTabList$app_release() {
        return this.tabList;
    }

    public final void setTabList$app_release(List<PageTab> tabList) {
        this.tabList = tabList;
    }

    /**
     * Builds the page for a tab, and the pager calls it again whenever it recreates that position.
     * The callbacks call getListener() when an event fires, not when the page is built.
     */
    public Fragment getItem(int position) {
        final DetailPageFragment pageFragment = DetailPageFragment.Companion.newInstance(this.tabList.get(position), this.album, position, this.defaultTab, new DetailPageFragment.DetailPageFragmentListener() {
            public void onItemClick(GalleryList item, DetailPageFragment fragment, int index) {
                DetailPagerAdapter.this.getListener().onItemClick(item, fragment, index);
            }

            public void onDownload(GalleryList item) {
                DetailPagerAdapter.this.getListener().onDownload(item);
            }

            public void onShare(GalleryList item) {
                DetailPagerAdapter.this.getListener().onShare(item);
            }

            public void onFavorite(GalleryList item, int index, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
                DetailPagerAdapter.this.getListener().onFavorite(item, index, adapter);
            }
        });
        // Recorded so getFragment can reach the page that was built most recently for this
        // position.
        this.fragments.put(position, pageFragment);
        return pageFragment;
    }

    public final Fragment getFragment(int position) {
        // Returns null for any position that getItem has not built yet.
        return this.fragments.containsKey(position) ? this.fragments.get(position) : null;
    }

    /**
     * The tab list is read on every call, so its current size is the page count.
     */
    public int getCount() {
        return this.tabList.size();
    }

    public CharSequence getPageTitle(int position) {
        return this.tabList.get(position).getName();
    }

    /**
     * The tabList argument is stored as the same list, not copied, so later changes to it change
     * getCount and getPageTitle.
     */
    public DetailPagerAdapter(FragmentManager fm, List<PageTab> tabList, GalleryList album, int defaultTab, Listener listener) {
        super(fm);
        this.album = album;
        this.defaultTab = defaultTab;
        this.listener = listener;
        this.tabList = new ArrayList<>();
        this.fragments = new HashMap<>();
        this.tabList = tabList;
    }

    /**
     * Receives the events relayed from every page fragment that getItem builds, along with the
     * item and the index the page reported.
     */
    public interface Listener {
        void onItemClick(GalleryList item, DetailPageFragment fragment, int position);

        void onDownload(GalleryList item);

        void onShare(GalleryList item);

        void onFavorite(GalleryList item, int position, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter);
    }
}
