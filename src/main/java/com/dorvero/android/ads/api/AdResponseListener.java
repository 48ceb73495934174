/*
 * Turns a successful ad-server response into an ad object on the shared AdLoader, choosing the
 * kind of ad from the response headers. It first flags no-fill and persists the X-VSERV-UNIVERSAL
 * and X-VSERV-STORE headers. It then takes the first matching branch: mediation, native, HTML,
 * VAST, any other non-empty body as HTML, or else no-fill. Each branch that builds an ad first
 * sets the loader's flags. If anything inside throws, error 1001 is reported when the loader has
 * an ad view.
 */
package com.dorvero.android.ads.api;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorvero.android.ads.common.AdBase;
import com.dorvero.android.ads.common.NativeAd;
import com.dorvero.android.ads.common.vast.registry.VastRegistry;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.tracking.HttpHelper;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.vast.VmaxVastAd;

import java.util.HashMap;
import java.util.Map;

final class AdResponseListener implements HttpHelper.DataCallback {
	final AdLoader loader;
	final VmaxAdView adView;
	final AdBase.AdCallback callback;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void onDataLoaded(Object response, Map headers) {
		
		String strResponse = (String) response;
		// A null body or null headers is ignored entirely, so neither the callback nor the ad view
		// hears anything.
		if (strResponse != null && headers != null) {
			try {
				// An empty body is flagged as no-fill. Unless a mediation header is present, it
				// then falls through to the final else, which reports error 1001.
				if(strResponse.isEmpty()){
					loader.adView.isNoFill = true;
				}else{
					loader.adView.isNoFill = false;
				}
				
				if(headers != null)Utility.longInfo(headers.toString());
				if(strResponse != null)Utility.longInfo(strResponse);
				// The universal header is stored only when the app holds external-storage write
				// permission. run() executes the task on this thread.
				if(loader.context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
					if (headers.containsKey("X-VSERV-UNIVERSAL")) {
						new StoreUniversalTask(loader, adView.getContext(), headers).run();
					}
				}
				
				Context context = adView.getContext();
				if (headers.containsKey("X-VSERV-STORE")) {
					SharedPreferences.Editor editor = context.getSharedPreferences("vser_app_preference", Context.MODE_PRIVATE).edit();
					// An empty header value is saved as "blank_header", so the key exists whenever
					// the header was sent. commit() writes synchronously.
					editor.putString("X-VSERV-STORE",
							TextUtils.isEmpty((CharSequence) headers.get("X-VSERV-STORE")) ? "blank_header"
							: (String) headers.get("X-VSERV-STORE"));
					editor.commit();
				}
				
				// For mediation with native markup, the body and headers are kept on the loader,
				// and onAdResponse receives null instead of the body.
				if (headers.containsKey("X-VSERV-MEDIATION") && headers.containsKey("X-VSERV-MARKUP") && !TextUtils.isEmpty((CharSequence) headers.get("X-VSERV-MARKUP")) && headers.get("X-VSERV-MARKUP").equals("native")) {
					loader.isMediation = true;
					loader.isNativeMarkup = true;
					loader.responseBody = strResponse.trim();
					loader.responseHeaders = headers;
					loader.callback = callback;
					loader.ad = new NativeAd(strResponse.trim(),
							headers, callback, adView);
					callback.onAdResponse(null);
				} else if (headers.containsKey("X-VSERV-MEDIATION")) {
					loader.isMediation = true;
					loader.isNativeMarkup = false;
					loader.responseBody = strResponse.trim();
					loader.responseHeaders = headers;
					loader.callback = callback;
					loader.ad = new NativeAd(strResponse.trim(),
							headers, callback,
							adView);
					callback.onAdResponse(null);
				} else if(headers.containsKey("X-VSERV-MARKUP") && !TextUtils.isEmpty((CharSequence) headers.get("X-VSERV-MARKUP")) && headers.get("X-VSERV-MARKUP").equals("native") && !headers.containsKey("X-VSERV-MEDIATION") && !TextUtils.isEmpty(strResponse)){
					if(adView != null && adView.getVmaxAdPartner() != null ){
						adView.getVmaxAdPartner().setPartnerName("VMAX");
						adView.getVmaxAdPartner().setPartnerSDKVersion(VmaxSdk.getSDKVersion());
					}
					// A whitespace-only body passes the isEmpty test above but trims to "". For
					// example, "  " is reported as no ad (error 1001) and the method returns.
					if (strResponse.trim() == null || strResponse.trim().equals("")) {
						VmaxAdError error = VmaxAdError.getErrorList().get(
								"1001");
						error.setErrorDescription("No Ad in Inventory");
						if(loader.adView != null){
							loader.adView.reportAdError(error);
						}
						return;
					} else {
						loader.isNativeMarkup = true;
						loader.isMediation = false;
						if(loader.adView != null)
						loader.adView.recordStatus(headers, loader.adView.stsFill, true);
						loader.ad = new NativeAd(strResponse.trim(),
								headers, callback,
								adView);
						callback.onAdResponse(strResponse.trim());
					}
				} else if (AdLoader.isHtmlMarkup(headers) && !headers.containsKey("X-VSERV-MEDIATION") && !TextUtils.isEmpty(strResponse)) {	
					if(adView != null && adView.getVmaxAdPartner() != null ){
						adView.getVmaxAdPartner().setPartnerName("VMAX");
						adView.getVmaxAdPartner().setPartnerSDKVersion(VmaxSdk.getSDKVersion());
					}
					loader.isMediation = false;
					loader.isNativeMarkup = false;
					if(loader.adView != null)
					loader.adView.recordStatus(headers, loader.adView.stsFill, true);
					loader.ad = new MraidController(strResponse.trim(),
							headers, callback,
							adView);
					((MraidController) loader.ad).isMraid = true;
				} else if(!headers.containsKey("X-VSERV-MEDIATION") && AdLoader.isVastMarkup(headers) && !TextUtils.isEmpty(strResponse)){
					if(adView != null && adView.getVmaxAdPartner() != null ){
						adView.getVmaxAdPartner().setPartnerName("VMAX");
						adView.getVmaxAdPartner().setPartnerSDKVersion(VmaxSdk.getSDKVersion());
					}
					loader.isMediation = false;
					loader.isNativeMarkup = false;
					
					// Extraction happens only when X-VSERV-ALLOW-EXTRACTION is exactly "1". Then
					// the untrimmed markup is handed to the view as a VmaxVastAd; in every other
					// case the view's VAST ad is cleared.
					if(headers.containsKey("X-VSERV-ALLOW-EXTRACTION")){
						if(((String) headers.get("X-VSERV-ALLOW-EXTRACTION")).equals("1")){
							VmaxVastAd ad = new VmaxVastAd();
							ad.setVastMarkup(strResponse);
							adView.setVastAD(ad);
						}else{
							adView.setVastAD(null);
						}
					}else{
						adView.setVastAD(null);
					}
					if(loader.adView != null)
					loader.adView.recordStatus(headers, loader.adView.stsFill, true);
					// Controllers live in the singleton registry keyed by ad spot id, so a second
					// response for the same spot replaces the earlier controller. The map is
					// created on first use, and init runs after registration.
					HashMap<String, VastAdController> controllers = null;
					VastRegistry vastRegistry = VastRegistry.getInstance();
					if(vastRegistry.adListeners == null){
						controllers = new HashMap<String, VastAdController>();
					}else{
						controllers  = vastRegistry.adListeners;
					}
					loader.ad = new VastAdController();
					controllers.put(loader.adSpotId, (VastAdController) loader.ad);
					vastRegistry.adListeners = controllers;
					((VastAdController) loader.ad).init(strResponse, headers, callback, adView);
				}else if (!TextUtils.isEmpty(strResponse)) {
					if(adView != null && adView.getVmaxAdPartner() != null ){
						adView.getVmaxAdPartner().setPartnerName("VMAX");
						adView.getVmaxAdPartner().setPartnerSDKVersion(VmaxSdk.getSDKVersion());
					}
					loader.isMediation = false;
					loader.isNativeMarkup = false;
					if(loader.adView != null)
					loader.adView.recordStatus(headers, loader.adView.stsFill, true);
					loader.ad = new MraidController(strResponse.trim(),
							headers, callback,
							adView);
					((MraidController) loader.ad).isMraid = true;
				} else {
					// No-fill is recorded and error 1001 is reported, both only when the loader
					// has an ad view.
					if(loader.adView != null){
						loader.adView.recordStatus(headers, loader.adView.stsNoFill, true);
					VmaxAdError error = VmaxAdError.getErrorList().get("1001");
					error.setErrorDescription("No Ad in Inventory");
					loader.adView.reportAdError(error);
					}
				}
			} catch (Exception e) {
				if(loader.adView != null){
					VmaxAdError error = VmaxAdError.getErrorList().get("1001");
					error.setErrorDescription("No Ad in Inventory");
					loader.adView.reportAdError(error);
				}
			}
		}
	}
	
	AdResponseListener(AdLoader adLoader, VmaxAdView view, AdBase.AdCallback callback){
		this.loader = adLoader;
		this.adView = view;
		this.callback = callback;
	}
}
