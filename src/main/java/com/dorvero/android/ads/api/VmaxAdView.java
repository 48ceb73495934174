/*
 * Keeps the state of one ad spot between loading and showing. cacheAd must run before showAd: it
 * creates the AdLoader whose loaded ad showAd reads, and showAd silently does nothing until that
 * ad is an MraidController with markup. adState moves from READY (response) to STARTED (shown) to
 * DISMISSED (closed), or to ERROR from any point. The fields loader and adWebView are shared by
 * show, dismiss and destroy, and dismissAd clears adWebView so teardown runs once.
 */
package com.dorvero.android.ads.api;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.common.AdBase;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.tracking.AdTracker;
import com.dorvero.android.ads.tracking.HttpHelper;
import com.dorvero.android.ads.util.NetUtils;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.vast.VmaxVastAd;

import java.util.List;
import java.util.Map;

/**
 * The SDK's ad view: requests an ad for its ad spot from the ad server, reports it ready, shows
 * its markup in an AdWebView (an interstitial in a full-window popup) and reports errors and
 * closing to its listener.
 */
public class VmaxAdView extends RelativeLayout implements AdBase.AdCallback {

	/**
	 * getPlacementType maps only UX_INTERSTITIAL to INTERSTITIAL; banner and billboard both count
	 * as INLINE.
	 */
	public static final int UX_BANNER = 0;
	public static final int UX_INTERSTITIAL = 1;
	public static final int UX_BILLBOARD = 2;

	public enum AdState {
		STATE_AD_READY, STATE_AD_STARTED, STATE_AD_INTERACTED, STATE_AD_DISMISSED, STATE_AD_ERROR
	}

	public enum ViewState {
		DEFAULT, EXPANDED, HIDDEN
	}

	public enum PlacementType {
		INLINE, INTERSTITIAL
	}

	public static boolean isUnityPresent;
	public static boolean isCocos2dPresent;
	public static String mAdvertisingId;
	public static String rewardedAdUnitId;
	public static List<VmaxAdReward> adRewardListeners;
	/**
	 * Static, so each initRewardedInterstitial call replaces the previous instance.
	 */
	static VmaxAdView rewardedInterstitial;

	public boolean isNoFill;
	public boolean handleCompanionStartedCase;
	public String adSpotId;
	public VmaxAdListener adListener;
	public AdWebView adWebView;
	public Object companion;
	public boolean isClickTracked;
	public Context hostContext;
	public int nativeAdWidth;
	public int nativeAdHeight;
	/**
	 * recordStatus compares against stsNoFill only: status 0 sets isNoFill, while 1 or any other
	 * value clears it.
	 */
	public final int stsFill = 1;
	public final int stsNoFill = 0;
	public boolean adErrorOccurred;
	public AdState adState;
	public boolean isVMAXNATIVEAD;

	private final int uxType;
	private final VmaxAdPartner vmaxAdPartner = new VmaxAdPartner();
	private VmaxVastAd vastAd;
	private AdLoader loader;
	private int refreshRate;
	private boolean refreshPaused;
	/**
	 * True after onAdView(2), an impression or a native visible callback; false after
	 * onNativeAdHidden.
	 */
	private boolean adInView;
	/**
	 * Stays -1 unless prepareForPopup ran with an Activity host.
	 */
	private int previousOrientation = -1;

	public VmaxAdView(Context context, String adSpotId, int uxType) {
		super(context);
		// super keeps the wrapper, so getContext() follows a later base change, but hostContext is
		// captured once here. Unwrapping lets prepareForPopup's Activity check see the real
		// activity.
		this.hostContext = context instanceof MutableContextWrapper ? ((MutableContextWrapper) context).getBaseContext() : context;
		this.adSpotId = adSpotId;
		this.uxType = uxType;
	}

	/**
	 * A view whose context can later be moved to another activity.
	 */
	public static VmaxAdView getMutableInstance(Context context, String adSpotId, int uxType) {
		return new VmaxAdView(new MutableContextWrapper(context), adSpotId, uxType);
	}

	public static void initRewardedInterstitial(Context context, String adSpotId) {
		rewardedInterstitial = new VmaxAdView(context, adSpotId, UX_INTERSTITIAL);
		// Starts loading at once; the static field keeps the view reachable until it is shown.
		rewardedInterstitial.cacheAd();
	}

	public void setAdListener(VmaxAdListener adListener) {
		this.adListener = adListener;
	}

	public void setRefreshRate(int refreshRate) {
		this.refreshRate = refreshRate;
	}

	public AdState getAdState() {
		return adState;
	}

	public void setAdState(AdState adState) {
		this.adState = adState;
	}

	public int getUxType() {
		return uxType;
	}

	public PlacementType getPlacementType() {
		return uxType == UX_INTERSTITIAL ? PlacementType.INTERSTITIAL : PlacementType.INLINE;
	}

	public VmaxAdPartner getVmaxAdPartner() {
		return vmaxAdPartner;
	}

	public void setVastAD(VmaxVastAd vastAd) {
		this.vastAd = vastAd;
	}

	/**
	 * Requests an ad from the ad server; the answer goes through AdResponseListener to
	 * onAdResponse or onAdError.
	 */
	public void cacheAd() {
		// Both flags are reset because a view can request again after an earlier error or click.
		adErrorOccurred = false;
		isClickTracked = false;
		// A new loader replaces the previous one, so showAd afterwards uses only this request's
		// ad.
		loader = new AdLoader();
		loader.adView = this;
		loader.context = hostContext;
		loader.adSpotId = adSpotId;
		loader.callback = this;
		AdTracker tracker = new AdTracker();
		tracker.context = hostContext;
		// getRequestedOrientation always gives -1 here, while the last argument is the current
		// configuration orientation.
		Map<String, String> params = tracker.buildRequestParams(hostContext, adSpotId, mAdvertisingId, getRequestedOrientation(),
				false, null, null, null, getResources().getConfiguration().orientation);
		// The query is appended after "?" (or "&" if the base already has one); params with null
		// values are dropped, and an empty query leaves just the server url plus "/adserve".
		String url = UrlUtils.constructFullUrl(UrlUtils.getAdServerUrl() + "/adserve", params);
		new HttpHelper().new HttpRequestTask(url, new AdResponseListener(loader, this, this), loader.createErrorListener(),
				NetUtils.getUserAgentHeader(hostContext), 0, hostContext).execute();
	}

	@Override
	public void onAdResponse(Object response) {
		// State is set before the callback, so a listener calling getAdState inside onAdReady sees
		// READY.
		adState = AdState.STATE_AD_READY;
		if (adListener != null) {
			adListener.onAdReady(this);
		}
	}

	/**
	 * Shows the loaded markup in an AdWebView; an interstitial goes on into its full-window popup.
	 */
	public void showAd() {
		// Without a loaded MRAID ad with markup there is nothing to show; no error is reported.
		if (loader == null || !(loader.ad instanceof MraidController) || loader.ad.adMarkup == null) {
			return;
		}
		MraidController controller = (MraidController) loader.ad;
		// Clears any earlier web view so a repeated showAd does not stack two ads.
		removeAllViews();
		adWebView = new AdWebView(getContext());
		adWebView.getSettings().setJavaScriptEnabled(true);
		// A null base URL loads the markup as plain HTML in UTF-8.
		adWebView.loadDataWithBaseURL(null, controller.adMarkup, "text/html", "UTF-8", null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(adWebView, 0, params);
		adState = AdState.STATE_AD_STARTED;
		controller.sendInitialProperties();
		if (uxType == UX_INTERSTITIAL) {
			// An interstitial is sized to fill both dimensions; inline ads keep the wrap-content
			// height set above.
			controller.resizeAd(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Closes the shown ad (its popup too) and tells the listener; an ad not shown has nothing to
	 * close.
	 */
	public void dismissAd() {
		// The field is cleared first: if anything during teardown reaches dismissAd again, it
		// finds null and returns, so onAdClose fires once per shown ad.
		AdWebView shown = adWebView;
		adWebView = null;
		if (shown == null) {
			return;
		}
		// Only a started ad becomes DISMISSED; an ERROR state is kept.
		if (adState == AdState.STATE_AD_STARTED) {
			adState = AdState.STATE_AD_DISMISSED;
		}
		if (loader != null && loader.ad instanceof MraidController) {
			((MraidController) loader.ad).closePopup();
		}
		// Detach before destroy so the parent no longer holds a destroyed WebView.
		if (shown.getParent() instanceof ViewGroup) {
			((ViewGroup) shown.getParent()).removeView(shown);
		}
		shown.destroy();
		if (adListener != null) {
			adListener.onAdClose();
		}
	}

	public void onDestroy() {
		// The listener is cleared first, so destroying sends no onAdClose.
		adListener = null;
		dismissAd();
		loader = null;
	}

	public void pauseInstreamAd() {
		if (adWebView != null) {
			adWebView.onPause();
		}
	}

	/**
	 * The one way every error and no-fill reaches the listener.
	 */
	public void onAdError(VmaxAdError error) {
		// Stays true until the next cacheAd.
		adErrorOccurred = true;
		adState = AdState.STATE_AD_ERROR;
		if (adListener != null) {
			adListener.onAdError(error);
		}
	}

	/**
	 * reportAdError and notifyError both lead to onAdError.
	 */
	public void reportAdError(VmaxAdError error) {
		onAdError(error);
	}

	public void notifyError(VmaxAdError error) {
		onAdError(error);
	}

	@SuppressWarnings("rawtypes")
	public void recordStatus(Map headers, int status, boolean record) {
		isNoFill = status == stsNoFill;
	}

	public void onAdView(int state) {
		// Only state 2 counts as in view; any other value clears it.
		adInView = state == 2;
	}

	public void setAdVisibility(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden ad takes no layout space.
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void showCompanion() {
		setAdVisibility(true);
	}

	public void hidePopup() {
		setAdVisibility(false);
	}

	public void onAdStarted() {
		adState = AdState.STATE_AD_STARTED;
		if (adListener != null) {
			adListener.onAdMediaStart();
		}
	}

	public void onAdPaused() {
		// refreshPaused is only a flag; refreshRate is stored but nothing here schedules a
		// refresh.
		refreshPaused = true;
	}

	public void onAdResumed() {
		refreshPaused = false;
	}

	public void onAdEnded() {
		if (adListener != null) {
			// Always reports completion with reward 0.
			adListener.onAdMediaEnd(true, 0);
		}
	}

	public void onAdCollapsed() {
		dismissAd();
	}

	/**
	 * There is no placeholder popup to take down: the ad's own popup is closed by its controller.
	 */
	public void dismissDummyPopupImmediat() {
	}

	/**
	 * Keeps the activity's orientation, to be restored when the popup closes.
	 */
	public void prepareForPopup() {
		if (hostContext instanceof Activity) {
			// Kept so the orientation can be restored after the popup; other contexts leave -1.
			previousOrientation = ((Activity) hostContext).getRequestedOrientation();
		}
	}

	public int getPreviousOrientation() {
		return previousOrientation;
	}

	public int getRequestedOrientation() {
		// Always -1, which cacheAd sends as the requested orientation.
		return -1;
	}

	public boolean isSpecificOrientation() {
		return false;
	}

	public void onBannerResized() {
		pauseRefresh();
	}

	public void onBannerRestored() {
		resumeRefresh();
	}

	public void collapseBanner() {
		resumeRefresh();
	}

	public void hitMediationImpression() {
		adInView = true;
	}

	public void onImpressionFired() {
		adInView = true;
	}

	public void onNativeAdVisible() {
		adInView = true;
	}

	public void onNativeAdHidden() {
		adInView = false;
	}

	public void handleAdClick() {
		isClickTracked = true;
	}

	public void pauseRefresh() {
		refreshPaused = true;
	}

	public void resumeRefresh() {
		refreshPaused = false;
	}
}
