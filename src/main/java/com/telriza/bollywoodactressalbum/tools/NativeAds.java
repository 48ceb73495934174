/*
 * Process-wide cache for one native ad view and one banner ad view, so a loaded ad can outlive the
 * screen that loaded it. Companion.getInstance creates the single instance on its first call and
 * returns that instance afterwards. Callers store ads with cacheAd or cacheBannerAd and read them
 * back with the getters. onDestroy dismisses only the native ad and leaves both references in
 * place.
 */
package com.telriza.bollywoodactressalbum.tools;

import android.app.Activity;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.dorvero.android.ads.api.VmaxAdView;

/**
 * Singleton class to cache an ad instance.
 */
public final class NativeAds {
    public static final NativeAds.Companion Companion = new NativeAds.Companion((DefaultConstructorMarker) null);
    private VmaxAdView adView;
    private VmaxAdView bannerAdView;

    /**
     * Held statically, so cached ad views stay referenced until they are replaced.
     */
    private static NativeAds instance;

    /**
     * Reads the same field as getCachedAd, and the banner accessor pairs likewise share one field,
     * so either pair can be used.
     */
    public final VmaxAdView getAdView$app_release() {
        return this.adView;
    }

    public final void setAdView$app_release(VmaxAdView adView) {
        this.adView = adView;
    }

    public final VmaxAdView getBannerAdView$app_release() {
        return this.bannerAdView;
    }

    public final void setBannerAdView$app_release(VmaxAdView bannerAdView) {
        this.bannerAdView = bannerAdView;
    }

    public final void cacheAd(VmaxAdView adView) {
        this.adView = adView;
    }

    public final void cacheBannerAd(VmaxAdView bannerAdView) {
        this.bannerAdView = bannerAdView;
    }

    public final void onDestroy() {
        if (this.adView != null) {
            this.adView.dismissAd();
        }

    }

    public final VmaxAdView getCachedAd() {
        return this.adView;
    }

    public final VmaxAdView getCachedBannerAd() {
        return this.bannerAdView;
    }

    /**
     * The activity argument is not stored, so the instance does not depend on which activity
     * created it.
     */
    private NativeAds(Activity activity) {
    }

    public NativeAds(Activity activity, DefaultConstructorMarker marker) {
        this(activity);
    }

    public static final class Companion {
        /**
         * Only the first call reaches the constructor. Later calls return the existing instance
         * whatever activity they pass.
         */
        public final NativeAds getInstance(Activity activity) {
            NativeAds ads;
            if (getInstance() != null) {
                ads = getInstance();
            } else {
                setInstance(new NativeAds(activity, (DefaultConstructorMarker) null));
                ads = getInstance();
            }

            return ads;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private final NativeAds getInstance() {
            return instance;
        }

        private final void setInstance(NativeAds ads) {
            instance = ads;
        }
    }
}
