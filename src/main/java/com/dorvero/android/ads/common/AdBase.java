/*
 * Base state of a loaded ad. Subclasses set the callback and headers, and AdBase holds the markup,
 * the VAST response and the tracking parameters. The nested interfaces carry results back to their
 * owners.
 */
package com.dorvero.android.ads.common;

import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.response.ResponseHeaders;
import com.dorvero.android.ads.tracking.AdTracker;

import java.util.Map;

/**
 * Base of one loaded ad: its response headers, markup, tracker and the callback that receives the
 * loaded response.
 */
public abstract class AdBase {

	public ResponseHeaders adConfig;
	public AdCallback adCallback;
	/**
	 * VmaxAdView.cacheAd passes itself as this callback through its loader.
	 */
	public AdCallback callback;
	public VastResponse vastResponse;
	public AdTracker tracker;
	public Object pendingResponse;
	public String adMarkup;
	public Map<String, String> trackingParams;

	public void setHeaders(Map<String, String> headers) {
		// Each call builds a new ResponseHeaders, replacing the earlier one.
		adConfig = new ResponseHeaders(headers);
	}

	public void setTrackingParams(Map<String, String> params) {
		trackingParams = params;
	}

	public interface AdCallback {
		void onAdResponse(Object response);
	}

	public interface VastParseListener {
		void onVastParsed(VastResponse response, Map<String, String> headers);
	}

	public interface MraidListener {
		void onCloseRequest(boolean keepOpen);
	}
}
