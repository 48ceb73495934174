/*
 * Picks a page fragment for each item of a full-screen pager by the item's type: a loader page for
 * "2", an ad page for "ad", and an image viewer page for any other type. Ad pages and image pages
 * report onNext and onTouch through the adapter's listener. That listener is read when the event
 * fires and skipped when null, so setListener can swap it or clear it after pages exist.
 * getItemPosition always answers POSITION_NONE, so each notifyDataSetChanged makes the pager
 * rebuild its pages from the current item list.
 */
package com.telriza.bollywoodactressalbum.adapter.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.telriza.bollywoodactressalbum.models.GalleryList;
import com.telriza.bollywoodactressalbum.ui.FullScreenImageViewerFragment;
import com.telriza.bollywoodactressalbum.ui.SwipePageLoader;
import com.telriza.bollywoodactressalbum.ui.SwipePagerAd;

import java.util.List;

public final class FullscreenPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Stored as passed, not copied; getItem and getCount read it on each call.
     */
    private final List<GalleryList> items;
    private final GalleryList album;
    private Listener listener;

    public final List<GalleryList> getItems() {
        return this.items;
    }

    public Fragment getItem(int position) {
        // The switch compares strings by content, so only an exact "2" or "ad" picks a special
        // page.
        switch (this.items.get(position).getType()) {
        case "2":
            return new SwipePageLoader();
        case "ad":
            return SwipePagerAd.Companion.newInstance(new SwipePagerAd.Listener() {
                public void onNext() {
                    Listener current = FullscreenPagerAdapter.this.listener;
                    if (current != null) {
                        current.onNext();
                    }
                }
            });
        // Every other type breaks out of the switch and falls through to the image viewer below.
        default:
            break;
        }

        // The viewer gets both the item and the album it belongs to.
        return FullScreenImageViewerFragment.Companion.createInstance(this.items.get(position), this.album, new FullScreenImageViewerFragment.Listener() {
            public void onTouch() {
                // Read at touch time like onNext above, so a null listener is ignored here too.
                Listener current = FullscreenPagerAdapter.this.listener;
                if (current != null) {
                    current.onTouch();
                }
            }
        });
    }

    public int getCount() {
        return this.items.size();
    }

    /**
     * Marking every page as changed makes the pager drop and recreate its fragments after
     * notifyDataSetChanged, so pages follow inserts and removals in items.
     */
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public final void setListener(Listener callback) {
        this.listener = callback;
    }

    /**
     * The listener may be null here and set later with setListener.
     */
    public FullscreenPagerAdapter(FragmentManager fm, List<GalleryList> items, GalleryList album, Listener listener) {
        super(fm);
        this.items = items;
        this.album = album;
        this.listener = listener;
    }

    public interface Listener {
        void onTouch();

        void onNext();

        void onFragmentClosed();
    }
}
