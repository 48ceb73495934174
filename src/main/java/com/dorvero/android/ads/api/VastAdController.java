/*
 * Loads a VAST ad and collects its tracking data for a VmaxAdView. init stores the callback and
 * view, then calls fetchVast, which runs a VastParseTask that reports back through onVastParsed.
 * That method reads the first ad and appends impression, click and companion URLs to list fields.
 * It then either downloads the wrapper's adTagUri and sends the result back through fetchVast, or
 * stores the response and passes it to the callback. Because the lists are only appended to, each
 * wrapper hop adds to what earlier hops collected until reset clears some of them.
 */
package com.dorvero.android.ads.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dorvero.android.ads.common.AdBase;
import com.dorvero.android.ads.common.vast.VastParseTask;
import com.dorvero.android.ads.common.vast.model.ClickTracking;
import com.dorvero.android.ads.common.vast.model.VastKeyValue;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.common.vast.model.VastWrapper;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.tracking.AdTracker;
import com.dorvero.android.ads.tracking.HttpHelper;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.IntentUtils;
import com.dorvero.android.ads.util.NetUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own parse listener: each VastParseTask built in fetchVast is given this object and
 * reports back through onVastParsed.
 */
public final class VastAdController extends AdBase implements
		AdBase.VastParseListener, Constants.VastTrackingEvents {

	public WeakReference<Activity> activityRef;

	/**
	 * Set from the type of the first companion of the second creative, and only when that
	 * companion has no title; width and height are parsed in the same branch.
	 */
	public String resourceUrl;
	/**
	 * Set from the first companion's title; when a title is present, resourceUrl, width and height
	 * are left untouched.
	 */
	public String htmlResource;
	private int width;
	private int height;
	/**
	 * Wrapper baseUrl with newline characters removed; only a non-empty value overwrites it, so an
	 * earlier hop's URL survives a later hop that has none.
	 */
	public String clickUrl;
	public VmaxAdView adView;
	String trackingUrl;

	/**
	 * Impressions of the first linear creative, searched by name in getEventUrls; appended on
	 * every parse and cleared by reset.
	 */
	private List<VastKeyValue> trackingEvents = new ArrayList<VastKeyValue>();
	public List<String> impressionUrls = new ArrayList<String>();
	public List<String> clickTrackers = new ArrayList<String>();
	private static VastAdController instance;

	/**
	 * Unlike the lists above, this list, staticUrls and vastUrls are not cleared by reset.
	 */
	List<VastKeyValue> companionResources = new ArrayList<VastKeyValue>();
	List<String> staticUrls = new ArrayList<String>();

	/**
	 * Gets at most one entry per parse, so after a wrapper and its redirected document it can hold
	 * two.
	 */
	public List<String> vastUrls = new ArrayList<String>();
	
	public boolean rendered = false;
	/**
	 * Only the most recent task is kept; fetchVast replaces it, so cancelAndDismiss cancels just
	 * the latest download.
	 */
	public VastParseTask downloadTask;
	

	@Override
	public final void onVastParsed(VastResponse vastResponse, Map<String, String> responseHeader) {
		
		try {
			
			// An empty ad list reports code 1010 and returns before anything is collected; a null
			// list throws instead, and the outer catch reports it.
			if (vastResponse.ads.size() <=  0)
			{
				VmaxAdError error = VmaxAdError.getErrorList().get("1010");
				error.setErrorDescription("Rendering error");
				adView.notifyError(error);
				return;
			}
		
		
		
			// Each extraction step has its own try/catch, so a missing element in one step reports
			// an error through reportError while later steps still run; one malformed response can
			// therefore report several errors.
			try {
				List<VastKeyValue> trackingEvent = null;
		
				// The wrapper part (linearInfo) wins over the inline part (adDetail); only the
				// first creative of either is read.
				if (vastResponse.ads.size() > 0 && vastResponse.ads.get(0).linearInfo != null && vastResponse.ads.get(0).linearInfo.creatives.size() > 0){
					trackingEvent = vastResponse.ads.get(0).linearInfo.creatives
												    .get(0).linear.impressions;
				}
				else if (vastResponse.ads.size() > 0 && vastResponse.ads.get(0).adDetail.creatives.size() > 0){
					trackingEvent = vastResponse.ads.get(0).adDetail.creatives
						    .get(0).linear.impressions;
				}
				if (trackingEvent != null) {
					trackingEvents.addAll(trackingEvent);
				}
		
			} catch (Exception exception) {
				reportError("Error in parsing Vast Ad");
			}
		
			try {
				List<String> impressionUrl = null;
				if (vastResponse.ads.get(0).linearInfo != null)
					impressionUrl = vastResponse.ads.get(0).linearInfo.impressions;
				else
					impressionUrl = vastResponse.ads.get(0).adDetail.impressions;
				// If the chosen impressions list is null, addAll throws and the catch below
				// reports it.
				impressionUrls.addAll(impressionUrl);
		
			} catch (Exception exception) {
				reportError("Error in parsing Vast Ad");
			}
		
			String clickThroughUrl = null;
			try {
		
				// Walks the same first-creative path as above, null-checking each link, to reach
				// the wrapper's baseUrl.
				if (vastResponse.ads.get(0).linearInfo != null
						&& vastResponse.ads.get(0).linearInfo.creatives != null
						&& vastResponse.ads.get(0).linearInfo.creatives.get(0) != null
						&& vastResponse.ads.get(0).linearInfo.creatives.get(0).linear != null
						&& vastResponse.ads.get(0).linearInfo.creatives.get(0).linear.wrapper != null)
					clickThroughUrl = vastResponse.ads.get(0).linearInfo.creatives.get(0).linear.wrapper.baseUrl;
				else if (vastResponse.ads.get(0).adDetail != null
						&& vastResponse.ads.get(0).adDetail.creatives != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(0) != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(0).linear != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(0).linear.wrapper != null)
					clickThroughUrl = vastResponse.ads.get(0).adDetail.creatives.get(0).linear.wrapper.baseUrl;
		
				if (!TextUtils.isEmpty(clickThroughUrl))
					clickUrl = clickThroughUrl.replace("\n", "");
		
			} catch (Exception exception) {
				reportError("Error in parsing Vast Ad");
			}
		
			VastWrapper clickWrapper = null;
			try {
		
				// When linearInfo is present its wrapper is used even if that wrapper is null, so
				// adDetail is not consulted in that case.
				if (vastResponse.ads.get(0).linearInfo != null)
					clickWrapper = vastResponse.ads.get(0).linearInfo.creatives
							.get(0).linear.wrapper;
				else if (vastResponse.ads.get(0).adDetail.creatives.get(0).linear != null)
					clickWrapper = vastResponse.ads.get(0).adDetail.creatives
							.get(0).linear.wrapper;
		
				List<String> eventUrls = new ArrayList<String>();
		
				if (clickWrapper != null) {
					for (ClickTracking vastClick : clickWrapper.events) {
						eventUrls.add(vastClick.url);
					}
		
					clickTrackers.addAll(eventUrls);
				}
			} catch (Exception exception) {
				reportError("Error in parsing Vast Ad");
			}
		
			try {
		
				String url = null;
		
		
				// vastUrls gets at most one entry per parse. Priority is the wrapper error
				// or inline error, then the response adTag, then the ad id.
				if (vastResponse.ads.get(0).linearInfo != null)
					url = vastResponse.ads.get(0).linearInfo.error;
				else
					if ((vastResponse != null)
							&& (vastResponse.ads.get(0).adDetail != null))
						url = vastResponse.ads.get(0).adDetail.error;
		
				if (!TextUtils.isEmpty(url))
					vastUrls.add(url);
				else if (!TextUtils.isEmpty(vastResponse.adTag))
					vastUrls.add(vastResponse.adTag);
				else if (!TextUtils.isEmpty(vastResponse.ads.get(0).id))
					vastUrls.add(vastResponse.ads.get(0).id);
		
			} catch (Exception exception) {
				reportError("Error in parsing Vast Ad");
			}
		
			String descriptionTrackingUrl = null;
			try {
		
				// Reads the description of the first companion in the second creative (index 1); a
				// response with only one creative leaves trackingUrl unchanged.
				if (vastResponse.ads.get(0).adDetail != null
						&& vastResponse.ads.get(0).adDetail.creatives != null
						&& vastResponse.ads.get(0).adDetail.creatives.size() > 1
						&& vastResponse.ads.get(0).adDetail.creatives.get(1) != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions.size() > 0
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions
								.get(0) != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions.get(0).description != null)
					descriptionTrackingUrl = vastResponse.ads.get(0).adDetail.creatives.get(1).companions.get(0).description;
				if (descriptionTrackingUrl != null
						&& !TextUtils.isEmpty(descriptionTrackingUrl))
					trackingUrl = descriptionTrackingUrl.replace("\n", "");
			} catch (Exception exception) {
				reportError("Error in parsing Vast Ad");
			}
		
			// parseMediaUrls catches its own errors, so it cannot stop the steps below.
			parseMediaUrls(vastResponse);
		
			try {
				List<VastKeyValue> companionTrackingEvents = null;
		
				if (vastResponse.ads.size() > 0
						&& vastResponse.ads.get(0).adDetail != null
						&& vastResponse.ads.get(0).adDetail.creatives.size() >= 2
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions
								.size() > 0)
					companionTrackingEvents = vastResponse.ads.get(0).adDetail.creatives
							.get(1).companions.get(0).extensions;
		
				if (companionTrackingEvents != null) {
					companionResources.addAll(companionTrackingEvents);
				}
		
			} catch (Exception exception) {
				reportError("Error in parsing Vast Ad");
			}
		
			try {
		
				// Title and type are exclusive: a non-null title sets htmlResource and skips type,
				// width and height entirely.
				if (vastResponse.ads.get(0).adDetail != null
						&& vastResponse.ads.get(0).adDetail.creatives != null
						&& vastResponse.ads.get(0).adDetail.creatives.size() > 1
						&& vastResponse.ads.get(0).adDetail.creatives.get(1) != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions.size() > 0
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions
								.get(0) != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions.get(0).title != null)
					htmlResource = vastResponse.ads.get(0).adDetail.creatives.get(1).companions
							.get(0).title;
				else if (vastResponse.ads.get(0).adDetail != null
						&& vastResponse.ads.get(0).adDetail.creatives != null
						&& vastResponse.ads.get(0).adDetail.creatives.size() > 1
						&& vastResponse.ads.get(0).adDetail.creatives.get(1) != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions.size() > 0
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions
								.get(0) != null
						&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions.get(0).type != null) {
					resourceUrl = vastResponse.ads.get(0).adDetail.creatives.get(1).companions
							.get(0).type;
		
					// A width of "320" gives 320; a non-numeric value makes parseInt throw, which
					// leaves height unparsed and reports an error.
					if (vastResponse.ads.get(0).adDetail.creatives.get(1).companions
							.get(0).width != null)
						width = Integer.parseInt(vastResponse.ads.get(0).adDetail.creatives
								.get(1).companions.get(0).width);
					if (vastResponse.ads.get(0).adDetail.creatives.get(1).companions
							.get(0).height != null)
						height = Integer.parseInt(vastResponse.ads.get(0).adDetail.creatives
								.get(1).companions.get(0).height);
				}
		
			} catch (Exception e) {
				reportError("Error in parsing Vast Ad");
			}
			
			// Skipped for redirected documents, because the redirect path calls fetchVast with
			// null headers.
			if (responseHeader != null)
			setTrackingParams(responseHeader);
		
		
			// A first ad with linearInfo is treated as a wrapper: its adTagUri is downloaded and
			// the response text goes back through fetchVast. The next onVastParsed call then
			// appends to the same lists, and the callback hears nothing until a response without
			// linearInfo arrives.
			if (vastResponse != null && vastResponse.ads != null && vastResponse.ads.size() > 0 &&
					vastResponse.ads.get(0) != null && vastResponse.ads.get(0).linearInfo != null)
			{
				// A wrapper ad points to another VAST document: download it and parse it again
				HttpHelper.DataCallback onRedirectResponse = new HttpHelper.DataCallback() {
					@Override
					public final void onDataLoaded(Object response, Map headers) {
						String redirectedVast = (String) response;
						// The text is parsed only when both the body and the header map are
						// non-null; otherwise nothing further happens and no error is reported.
						if (redirectedVast != null && headers != null)
							fetchVast(redirectedVast, null);
					}
				};
				HttpHelper.StatusCallback onRedirectError = new HttpHelper.StatusCallback() {
					@Override
					public final void onFailure(Object statusCode) {
						if (adView != null)
						{
							// A failed redirect download marks the view as no-fill and reports
							// code 1001 with the status in the description.
							adView.isNoFill = true;
							VmaxAdError error = VmaxAdError.getErrorList().get("1001");
							error.setErrorDescription("Invalid request URL: statusCode" + statusCode);
							adView.notifyError(error);
						}
					}
				};
				String redirectUrl = vastResponse.ads.get(0).linearInfo.adTagUri;
				new HttpHelper().new HttpRequestTask(redirectUrl, onRedirectResponse, onRedirectError,
						NetUtils.getUserAgentHeader(tracker.context), 20000, tracker.context).execute();
			}
			else
			{
				// Only the final, non-wrapper response is stored on the controller and handed to
				// the callback.
				this.vastResponse = vastResponse;
				callback.onAdResponse(vastResponse);
			}	
				
				
		} catch (Exception e)
		{
			reportError("Error in parsing Vast Ad");
		}

	}


	/**
	 * Detaches the view, so the forwarding methods below become no-ops, and empties the
	 * impression-event, impression-URL and click lists. clickUrl, trackingUrl, the companion
	 * fields and the other lists keep their values.
	 */
	public final void reset() {
		instance = null;
		adView = null;
		trackingEvents.clear();
		impressionUrls.clear();
		clickTrackers.clear();
		clickTrackers.clear();
		rendered = false;
		pendingResponse = null;
		
	}

	/**
	 * Fires once per armed flag: the flag is cleared before the listener and companion calls, so a
	 * repeated call does nothing until the view sets it again. The companion is shown only when
	 * the view has a web view.
	 */
	public final void handleCompanionStarted()
	{
		if ((adView != null) && (adView.handleCompanionStartedCase))
		{
			adView.handleCompanionStartedCase = false;
			adView.adState = VmaxAdView.AdState.STATE_AD_STARTED;
			if (adView.adListener != null)
				adView.adListener.onAdMediaStart();
			if (adView.adWebView != null)
			adView.showCompanion();
		}
	}
	
	public final void clearCompanion() {
		if (adView != null)
			adView.companion = null;
	}

	public VastAdController() {
	}

	/**
	 * Copies the URL of each tracking event on the first companion of the second creative into
	 * staticUrls; on any exception the error is reported and the list keeps what it already had.
	 */
	private void parseMediaUrls(VastResponse vastResponse) {

		try {

			List<ClickTracking> staticTrackingUrls = null;

			if (vastResponse.ads.get(0).adDetail != null
					&& vastResponse.ads.get(0).adDetail.creatives != null
					&& vastResponse.ads.get(0).adDetail.creatives.size() > 1
					&& vastResponse.ads.get(0).adDetail.creatives.get(1) != null
					&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions != null
					&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions
							.size() > 0
					&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions
							.get(0) != null
					&& vastResponse.ads.get(0).adDetail.creatives.get(1).companions
							.get(0).trackingEvents != null)
				staticTrackingUrls = vastResponse.ads.get(0).adDetail.creatives
						.get(1).companions.get(0).trackingEvents;

			if (staticTrackingUrls != null) {
				for (ClickTracking clickTracker : staticTrackingUrls) {
					staticUrls.add(clickTracker.url);
				}
			}
		} catch (Exception e) {
			reportError("Error in parsing Vast Ad");
		}
	}

	/**
	 * Reports code 1010 through notifyError, whereas reportError sends the same code through
	 * onAdError.
	 */
	public final void reportVideoError() {
		if (adView != null)
		{
			VmaxAdError error = VmaxAdError.getErrorList().get("1010");
			error.setErrorDescription("Video Ad Error");
			adView.notifyError(error);
		}
	}

	public final void notifyAdView(int percent) {
		if (adView != null)
			adView.onAdView(percent);

	}

	/**
	 * Tries three routes in order: a VIEW intent on clickUrl when some activity can open it; for
	 * an intent: URI, the parsed intent limited to browsable targets; failing that, a VIEW intent
	 * on its browser_fallback_url extra. Any exception, such as a malformed intent URI, is
	 * swallowed, so a click can do nothing without any report.
	 */
	public final void openClickThrough(Context ctx) {
		try {
			if (this.clickUrl != null && !TextUtils.isEmpty(this.clickUrl)) {
				boolean isActivityExist = IntentUtils.isIntentActivityAvailable(ctx, this.clickUrl);
				Uri uri = Uri.parse(this.clickUrl);
				String scheme = uri.getScheme();

				Intent i = new Intent("android.intent.action.VIEW");
				if (isActivityExist) {
					i.setData(uri);
					ctx.startActivity(i);
				} else if ("intent".equals(scheme)) {
					Intent parsedIntent = Intent.parseUri(this.clickUrl,
							Intent.URI_INTENT_SCHEME);
					parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					// With component and selector cleared, the parsed intent is resolved by intent
					// matching rather than sent to a component named in the URI.
					parsedIntent.setComponent(null);
					parsedIntent.setSelector(null);
					if (IntentUtils.deviceCanHandleIntent(ctx, parsedIntent)) {
						ctx.startActivity(parsedIntent);
					} else {
						// try to find fallback
						String fallbackUrl = parsedIntent
								.getStringExtra("browser_fallback_url");
						if (IntentUtils.isIntentActivityAvailable(ctx,
								fallbackUrl)) {
							i.setData(Uri.parse(fallbackUrl));
							ctx.startActivity(i);
						}
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Does nothing when no view is attached, so parse errors that arrive after reset are dropped.
	 */
	public final void reportError(String error) {
		if (adView != null)
		{
			VmaxAdError vmaxError = VmaxAdError.getErrorList().get("1010");
			vmaxError.setErrorDescription(error);
			adView.onAdError(vmaxError);
		}
	}
	
	public final void fetchVast(String vastUrl, Map<String, String> responseHeader)
	{
		downloadTask = new VastParseTask(this, responseHeader);
		downloadTask.execute(new String[] { vastUrl });
		
	}
	
	/**
	 * Must run before a parse completes, because onVastParsed uses the tracker and callback set
	 * here.
	 */
	public final void init(String url, Map<String, String> responseHeader, AdCallback callback, VmaxAdView adView)
	{
		
		tracker = new AdTracker();
		this.callback = callback;
		this.adView = adView;
		
		fetchVast(url, responseHeader);
	}
	
	public final void setAdVisibility(boolean visible)
	{
		if (adView != null)
		{
			adView.setAdVisibility(visible);
		}
	}
	
	/**
	 * Matches names case-insensitively: with an entry named "Impression" holding "u1",
	 * getEventUrls("impression") returns ["u1"]. An entry with a null name throws; the exception
	 * is printed and the URLs gathered up to that point are returned.
	 */
	public final List<String> getEventUrls(String name)
	{
		List<String> urls = new ArrayList<String>();
		try {
			
			for (VastKeyValue keyValue : trackingEvents) {
				if (keyValue.name.equalsIgnoreCase(name)) {
					urls.add(keyValue.value);
				}
			}

		} catch (Exception e) {e.printStackTrace(); }

		return urls;
	}
	
	public final void notifyAdStart()
	{
		if (adView != null)
			adView.onAdStarted();
	}
	
	public final void notifyAdPause()
	{
		if (adView != null)
			adView.onAdPaused();
	}
	
	public final void notifyAdResume()
	{
		if (adView != null)
			adView.onAdResumed();
	}

	/**
	 * Cancels only the latest download task, then dismisses the view if one is attached.
	 */
	public final void cancelAndDismiss() {
		if (downloadTask != null)
			downloadTask.cancel(true);
		
		if (adView != null)
			adView.dismissAd();
		
		
	}

	public final void dismissPopup() {
		if (adView != null)
		{
			adView.dismissDummyPopupImmediat();
			adView.hidePopup();
		}
		
	}
	
	public final void notifyAdCollapse()
	{
		if (adView != null)
			adView.onAdCollapsed();
	}
	
	public final void notifyAdEnd()
	{
		if (adView != null)
			adView.onAdEnded();
	}
	
}
