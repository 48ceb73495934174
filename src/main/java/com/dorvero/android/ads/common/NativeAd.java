package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A loaded native ad: the JSON body wrapped in an api.NativeAd bound to the ad view's context.
 */
public final class NativeAd extends AdBase {

	public com.dorvero.android.ads.api.NativeAd nativeAd;

	public NativeAd(String body, Map<String, String> headers, AdCallback callback, VmaxAdView adView) {
		this.callback = callback;
		setHeaders(headers);
		try {
			nativeAd = new com.dorvero.android.ads.api.NativeAd(new JSONObject(body), adView.getContext());
		} catch (JSONException e) {
		}
	}
}
