/*
 * Fragment that shows one native express ad with a close button and swallows the back key while it
 * is visible. Companion.newInstance puts the ad view and a close listener into fields.
 * onCreateView then inflates the layout, wires the close button and moves the ad into the parent
 * container. When the view is destroyed, the ad view is released through destroy and the
 * listener's onClose runs.
 */
package com.telriza.bollywoodactressalbum.tools;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.android.gms.ads.NativeExpressAdView;
import com.telriza.bollywoodactressalbum.R;

/**
 * A simple {@link Fragment} subclass.
 */
public final class InterstitalAds extends Fragment {
    /**
     * Static factory holder; newInstance is how the fragment gets created with its ad and
     * listener.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Ad to display. It is moved into this fragment's layout and destroyed together with the view.
     */
    private NativeExpressAdView av;
    private Listener defaultListener;


    public final NativeExpressAdView getAv() {
        return this.av;
    }

    public final void setAv(NativeExpressAdView av) {
        this.av = av;
    }

    public final Listener getDefaultListener() {
        return this.defaultListener;
    }

    public final void setDefaultListener(Listener defaultListener) {
        this.defaultListener = defaultListener;
    }

    /**
     * Has the same effect as setDefaultListener; newInstance uses this one.
     */
    public final void setListener(Listener listener) {
        this.defaultListener = listener;
    }

    public final void setAdView(NativeExpressAdView adView) {
        this.av = adView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            // The view needs focus so that the key listener below receives key events, including
            // back.
            view.setFocusableInTouchMode(true);
        }

        if (view != null) {
            view.requestFocus();
        }

        if (view != null) {
            view.setOnKeyListener(new View.OnKeyListener() {
                // Consuming back here also keeps the hosting activity from handling it, which
                // leaves the close button to dismiss the fragment.
                public final boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Returning true consumes both the down and the up event of the back key.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.interstital_ads, container, false);
        LinearLayout parent = (LinearLayout) view.findViewById(R.id.parent);
        ImageView btnClose = (ImageView) view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // The removal is committed first, then popBackStack asynchronously undoes the most
                // recent back-stack entry, if there is one.
                getFragmentManager().beginTransaction().remove(InterstitalAds.this).commit();
                getFragmentManager().popBackStack();
            }
        });
        this.populateAd(parent);
        return view;
    }

    private final void populateAd(LinearLayout parent) {
        // A View can have only one parent, and addView throws IllegalStateException for a child
        // that already has one. So the ad is detached from its old parent first, and clearing that
        // parent also removes any other children it held.
        parent.removeAllViews();
        NativeExpressAdView adView = this.av;
        ViewParent adParent = null;
        if (adView != null) {
            adParent = adView.getParent();
        }

        if (adParent != null) {
            ((ViewGroup) adParent).removeAllViews();
        }

        if (av != null) {
            parent.addView(av);
        }
    }

    @Override
    public final void onDestroyView() {
        NativeExpressAdView adView = this.av;
        if (adView != null) {
            // The ad is destroyed before onClose runs, so the listener sees it already released.
            adView.destroy();
        }

        Listener listener = this.defaultListener;
        if (listener != null) {
            listener.onClose();
        }

        super.onDestroyView();
    }

    public static final class Companion {
        public final InterstitalAds newInstance(NativeExpressAdView adView, Listener listener) {
            // The arguments bundle stays empty. The ad and listener live only in fields, so they
            // are not restored if the system recreates the fragment.
            Bundle args = new Bundle();
            InterstitalAds fragment = new InterstitalAds();
            fragment.setAdView(adView);
            fragment.setListener(listener);
            fragment.setArguments(args);
            return fragment;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public interface Listener {
        void onClose();
    }
}
