/*
 * Handles a recommendation response as a non-mediated native ad. A null or whitespace-only body
 * reports error 1001 to the loader's ad view. Any other body builds a NativeAd on the loader and
 * passes the trimmed body to onAdResponse.
 */
package com.dorvero.android.ads.api;

import com.dorvero.android.ads.common.AdBase;
import com.dorvero.android.ads.common.NativeAd;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.tracking.HttpHelper;

import java.util.Map;

final class RecommendResponseListener implements
		HttpHelper.DataCallback {

	final AdLoader loader;
	final AdBase.AdCallback callback;
	final VmaxAdView adView;
	@Override
	public void onDataLoaded(Object response, Map headers) {
		
		if ((response == null) || ((String) response).trim().equals("")) {

			VmaxAdError error = VmaxAdError.getErrorList().get("1001");
			error.setErrorDescription("No Ad in Inventory");
			loader.adView.reportAdError(error);

		} else {

			new StringBuilder("Recommend AD Response headers = ")
					.append(headers.toString());
			
			loader.isNativeMarkup = true;
			loader.isMediation = false;
			// Unlike AdResponseListener, this path records no fill status and sets no partner
			// details.
			loader.ad = new NativeAd(((String) response).trim(), headers,
					callback,
					adView);
			callback.onAdResponse(((String) response).trim());
		}				
	}
	
	RecommendResponseListener(AdLoader adLoader, AdBase.AdCallback callback, VmaxAdView view){
		this.loader = adLoader;
		this.callback = callback;
		this.adView = view;
	}

}
