/*
 * Holds the state of one ad request and its result. The response listeners write the trimmed body,
 * the headers, the built ad, the callback and the mediation and native flags into its public
 * fields. Two static helpers classify a response by its X-VSERV-MARKUP header. A factory method
 * builds the HTTP failure callback, which forwards errors to the ad view.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.text.TextUtils;

import com.dorvero.android.ads.common.AdBase;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.tracking.AdTracker;
import com.dorvero.android.ads.tracking.HttpHelper;

import java.util.Map;

public final class AdLoader {

	public boolean isNativeMarkup;

	public AdLoader() {

	}

	AdTracker requester;

VmaxAdView adView = null;

public String responseBody = null;
public String adSpotId;
Context context;

public boolean isMediation;
public AdBase ad;

public AdBase.AdCallback callback = null;

public Map<String, String> responseHeaders = null;

/**
 * True only when X-VSERV-MARKUP is present, non-empty and exactly "html" or "xhtml". The match is
 * case-sensitive, so "HTML" gives false.
 */
public static boolean isHtmlMarkup(Map<String, String> responseHeaders) {
	if (responseHeaders.containsKey("X-VSERV-MARKUP")
			&& !TextUtils.isEmpty(responseHeaders.get("X-VSERV-MARKUP"))
			&& (responseHeaders.get("X-VSERV-MARKUP").equals("html") || responseHeaders
					.get("X-VSERV-MARKUP").equals("xhtml"))) {
		return true;
	} else {
		return false;
	}
}

/**
 * Uses the same header test as isHtmlMarkup, but accepts only the exact value "vast".
 */
public static boolean isVastMarkup(Map<String, String> responseHeaders) {
	if(responseHeaders.containsKey("X-VSERV-MARKUP")
			&& !TextUtils.isEmpty(responseHeaders.get("X-VSERV-MARKUP"))
			&& responseHeaders.get("X-VSERV-MARKUP").equals("vast")){
		return true;
	}else{
		return false;
	}
}

/**
 * On failure, reports error "1002" to the ad view, with the response's text, if any, as the
 * description.
 */
final HttpHelper.StatusCallback createErrorListener() {
	return new HttpHelper.StatusCallback() {

		@Override
		public void onFailure(Object response) {


			if (response == null) {
			} else {
				new StringBuilder().append("HTTP onErrorResponse = " + response).toString();
			}
			VmaxAdError error = VmaxAdError.getErrorList().get("1002");
			if (response != null) {
				error.setErrorDescription(response.toString());
			}
			// Reads the adView field when the failure arrives, so it must be set by then.
			adView.reportAdError(error);
		}
	};
}
}
