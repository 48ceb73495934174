/*
 * Pager page that shows one cached native ad and a skip button that asks the Listener to move to
 * the next page. The ad is placed either in onCreateView, when the page is already visible, or
 * later in setUserVisibleHint once it becomes visible; adShown keeps this to one time per fragment
 * instance. populateAd clears the frame, detaches the cached ad view from its old parent and adds
 * it here.
 */
package com.telriza.bollywoodactressalbum.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.tools.NativeAds;
import com.dorvero.android.ads.api.VmaxAdView;

public final class SwipePagerAd extends Fragment {

    public static final Companion Companion = new Companion(null);

    private NativeAds nativeAds;

    /**
     * To set native Ad in the Fragment
     */
    private FrameLayout layout;

    private Listener listener;

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public NativeAds getNativeAds() {
        return nativeAds;
    }

    public void setNativeAds(NativeAds nativeAds) {
        this.nativeAds = nativeAds;
    }

    /**
     * To Show Ad only one time.
     */
    private boolean adShown;

    public boolean getAdShown() {
        return adShown;
    }

    public void setAdShown(boolean adShown) {
        this.adShown = adShown;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate so it is ready before onCreateView or a visibility change calls
        // populateAd.
        nativeAds = NativeAds.Companion.getInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.swipe_pager_ad_layout, container, false);

        layout = (FrameLayout) view.findViewById(R.id.layout);

        Button skip_ad = (Button) view.findViewById(R.id.skip_ad);

        // The button only delegates; with no Listener set a tap does nothing.
        skip_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onNext();
                }
            }
        });

        // Covers a page that is already visible when its view is built, which setUserVisibleHint
        // could not handle while layout was null.
        if (getUserVisibleHint() && !adShown) {
            populateAd();
            adShown = true;
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager calls this when the page's visibility changes. adShown limits ad population to
        // once per fragment instance. This can run before onCreateView, while layout is still
        // null; then onCreateView shows the ad.
        if (isVisibleToUser && !adShown && layout != null) {
            populateAd();
            adShown = true;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void populateAd() {
        // Stays null when there is no NativeAds instance or nothing cached; the frame is then
        // cleared and left empty.
        VmaxAdView ad = null;
        if (nativeAds != null) {
            ad = nativeAds.getCachedAd();
        }

        if (layout != null) {
            layout.removeAllViews();
        }
        // Detach the cached ad from any previous container before reusing it
        ViewParent viewParent = ad != null ? ad.getParent() : null;
        // removeAllViews clears every child of the old parent, not only the ad; a view can have
        // just one parent, so addView would throw if the ad were still attached.
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeAllViews();
        }

        if (ad != null) {
            if (layout != null) {
                layout.addView(ad);
            }
            if (layout != null) {
                // Focus moves to the frame only when an ad was actually added.
                layout.requestFocus();
            }
        }
    }

    public interface Listener {

        /**
         * Called when the user taps the skip button.
         */
        void onNext();

    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The Listener is set before the fragment is returned, so the skip button works from its
         * first tap.
         */
        public SwipePagerAd newInstance(@NonNull Listener listener) {
            SwipePagerAd fragment = new SwipePagerAd();
            fragment.setListener(listener);
            return fragment;
        }
    }
}
