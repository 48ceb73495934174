package com.dorvero.android.ads.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.NetUtils;
import com.dorvero.android.ads.util.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Builds the query-parameter maps for ad requests and fires tracking URLs. Set context, simInfo,
 * appName, sessionKey, customData and sendRedirect before building a request, because they are
 * read directly into the map.
 */
public final class AdTracker implements Constants.DebugTags, Constants.QueryParameterKeys, Constants.ResponseHeaderKeys {
	
	public boolean isEnabled = false;
	public Context context = null;
	
	public String adId;
	public String appName;
	public Map<String, String> customData;
	public boolean sendRedirect;
	public HttpHelper.HttpRequestTask httpTask;

	private String label = "";
	public String sessionKey = null;
	private String prefsName = "GlobalPrefsPackage";
	
	public String simInfo;
	
	public JSONArray trackingEvents = new JSONArray();
	
	// when set, 50dp is taken off the reported screen size
	private boolean hasInsets = false;
	
	/**
	 * Builds the ad-request query map. The context must be an Activity, because it is cast to one
	 * to read display metrics; a plain Context throws ClassCastException. Optional arguments that
	 * are null are left out rather than sent empty.
	 */
	public final HashMap<String, String> buildRequestParams(Context context, String zoneId, String adId, int requestedOrientation, boolean preLoadTest,String primaryCategory,String secondaryCategory,String loaCode, int adOrientation) {

		HashMap<String, String> params = new HashMap<String, String>();
		
		DisplayMetrics dm = new DisplayMetrics(); //A structure describing general information about a display, such as its size, density, and font scaling.
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;
		final int height = dm.heightPixels;
		
		int adjustedW = width;
		int adjustedH = height;
		
		// Example: if 50dp converts to 100px, a 1080x1920 display is reported as 980x1820.
		if(hasInsets){ 
			if(Utility.convertDpToPixel(50f) < adjustedW){
				adjustedW -= Utility.convertDpToPixel(50f);
			}else{
				adjustedW = Utility.convertDpToPixel(50f) - adjustedW;
			}
			if(Utility.convertDpToPixel(50f) < adjustedH){
				adjustedH -= Utility.convertDpToPixel(50f);
			}else{
				adjustedH = Utility.convertDpToPixel(50f) - adjustedH;
			}
		}
		
		Locale current = context.getResources().getConfiguration().locale;
        // Add query params
		params.put("zoneid", zoneId);		// zone ID. 
		params.put("app", "1");
		
		params.put("ml", "html");
		params.put("h5", "1");
		
		params.put("vr", VmaxSdk.getSDKVersion());	// SDK version
		params.put("showat", "in");
		
		params.put("sim", simInfo);
		// Each bridge class found on the classpath sets its flag on VmaxAdView and a partnerid. If
		// both are present, the later check wins, because put replaces the earlier value.
		try {
			if(Class.forName("com.dorvero.unity.plugin.android.UnityBridge") != null) {
				VmaxAdView.isUnityPresent = true;
				params.put("partnerid", "5762");
			}
		}catch(ClassNotFoundException  e) {
			VmaxAdView.isUnityPresent = false;
		}
		
		try {
			if(Class.forName("com.dorvero.ads.Cocos2dVMAXAdSDK") != null) {
				VmaxAdView.isCocos2dPresent = true;
				params.put("partnerid", "5898");
			}
		}catch(ClassNotFoundException  e) {
			VmaxAdView.isCocos2dPresent = false;
		}
		
		VmaxSdk vmaxSdk=VmaxSdk.getInstance();
		if(vmaxSdk.getLoginId()!=null){
			params.put("lid", vmaxSdk.getLoginId());
		}
		if(vmaxSdk.getUserDidIAP()!=null){
			params.put("iap", vmaxSdk.getUserDidIAP());
		}
		if(vmaxSdk.getUserDidIncent()!=null){
			params.put("inc", vmaxSdk.getUserDidIncent());
		}
	
		if(primaryCategory != null){
			params.put("pcat",primaryCategory);
		}
		if(secondaryCategory != null){
			params.put("scat",secondaryCategory);
		}
		if(loaCode != null){
			params.put("loa",loaCode);
		}
		
		// The session key is sent only when it is non-null and non-empty.
		if(sessionKey != null && !sessionKey.equals(""))
			params.put("sk", sessionKey);
		
		// This WebView is created only to read its scale for zf, and destroyed once it is read.
		// Android requires a WebView to be created on the main thread, so this method must run there.
		WebView webview = new WebView(context);
		params.put("zf", ""+webview.getScale());
		webview.destroy();
		params.put("lc", current.getISO3Language()+"_"+current.getCountry());
		params.put("tz", TimeZone.getDefault().getDisplayName());
		
		params.put("ua", NetUtils.getUserAgent(context)); // user agent
		// ao stays empty for any orientation other than landscape or portrait. ro below is left
		// out entirely in that case.
		params.put("ao", "");
		if(adOrientation == Configuration.ORIENTATION_LANDSCAPE){
			params.put("ao", "l");
		}else if(adOrientation == Configuration.ORIENTATION_PORTRAIT){
			params.put("ao", "p");
		}
		String requestedOrientationCode="";
		if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			requestedOrientationCode="l";
		}else if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			requestedOrientationCode="p";
		}
		
		if(!TextUtils.isEmpty(requestedOrientationCode))
			params.put("ro", requestedOrientationCode);
		
		// In landscape the pair is swapped, so sw and sh are always reported in portrait terms.
		// Example: 1920x1080 metrics in landscape give sw=1080 and sh=1920.
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			params.put("sw", String.valueOf(adjustedH));
			params.put("sh", String.valueOf(adjustedW));
		}else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			params.put("sw", String.valueOf(adjustedW));
			params.put("sh", String.valueOf(adjustedH));
		}else{
			params.put("sw", String.valueOf(adjustedW));
			params.put("sh", String.valueOf(adjustedH));
		}
		
		// Operator codes are sent even when empty. Any failure here is logged and skipped, so the
		// rest of the map still builds.
		try {
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = manager.getNetworkOperator();
			String simOperator = manager.getSimOperator();
			
			params.put("no", networkOperator);
			
			params.put("so", simOperator);
			
			
			if(Utility.isPermitted(context, "android.permission.ACCESS_COARSE_LOCATION")
				|| Utility.isPermitted(context, "android.permission.ACCESS_FINE_LOCATION")){
			
				// On a non-GSM network this cast throws. The outer catch then leaves lac and ce
				// absent.
				GsmCellLocation location = (GsmCellLocation) manager.getCellLocation();
				if(location != null){
					int lac = location.getLac();
					int ce = location.getCid();
					params.put("lac", String.valueOf(lac));
					params.put("ce", String.valueOf(ce));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(Utility.isPermitted(context, "android.permission.ACCESS_FINE_LOCATION") 
					|| Utility.isPermitted(context, "android.permission.ACCESS_COARSE_LOCATION")){
				
				Double[] geoLocation = Utility.getLatitudeLongitude(context);
	
				// Expected layout is [latitude, longitude, accuracy]. A null Double concatenates
				// to "null", so those checks drop unknown coordinates.
				if(geoLocation != null && geoLocation.length > 0){
					
					String mLat = ""+geoLocation[0];
					String mLong = ""+geoLocation[1];
					String accuracy = ""+geoLocation[2];
					if(!TextUtils.isEmpty(mLat) && !TextUtils.isEmpty(mLong) && !mLat.equals("null") && !mLong.equals("null")){
						params.put("lat", mLat);
						params.put("lon", mLong);
						params.put("accu", accuracy);
					}
				}
			}
		} catch (Exception e) {
		}
		
		try {
			params.put("an", appName);
			if(sendRedirect){
				params.put("rr", "1");
			}
		} catch (Exception e) {
		}
		
		/**** FaceBook App Info ****/
		String facebookPackage="com.facebook.katana";
    	// This must run before addMediationPartners, because it sets Constants.fBPackage, which
    	// that method reads.
    	checkFacebookPackage(facebookPackage,context);
		
		/***** Adding Active Mediation Partners *****/
    	addMediationPartners(params);
		
		//Test Mode
		if(preLoadTest){
			params.put("tm", "1");
		} else {
			params.put("tm", "0");
		}
		
		//Connection Type
		params.put("ap", Utility.getNetworkClass(context));
		
		//SIMSerialNumber and SIMSubscriberNumber
		params.put("sn", Utility.getSimSerialNumber(context, zoneId));
		params.put("imsi", Utility.getIMSI(context, zoneId));
		
		params.put("ssid", Utility.getWifiMacAddress(context));
		
		//GamePackage - MN / AI / AV
		PackageInfo pinfo = new PackageInfo();
		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			final PackageManager pm = context.getPackageManager();
			String mn = (String) pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).loadLabel(pm);
			params.put("mn", mn);
			params.put("ai", pinfo.packageName);
			params.put("av", pinfo.versionName);
			
			if(Utility.isFirebaseAppPresent()){
				params.put("de", "1");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		//Advertiser Id
		params.put("advid", adId);
		
		//User assigned attribute
		VmaxSdk sdk=VmaxSdk.getInstance();
			
		//AgeRange
		if(sdk.getUserAge()!=null)
			params.put("ag", sdk.getUserAge().code);
		
		//Gender
		if(sdk.getUserGender()!=null)
			params.put("gn", sdk.getUserGender().code);
		
		//Email
		if(!TextUtils.isEmpty(sdk.getUserEmail()))
			params.put("em", sdk.getUserEmail());
		
		//City
		if(!TextUtils.isEmpty(sdk.getUserCity()))
			params.put("ci", sdk.getUserCity());
		
		// Custom data is added after every built-in key.
		Utility.addCustomDataToParams(params, customData);
		return params;
	}
	
	/**
	 * Builds the parameters for a tracking request. Any exception, including one from a null
	 * context, is swallowed, and the returned map is then empty.
	 */
	public static HashMap<String, String> buildTrackingParams(Context context, String adId, String viewIndex, String clickKey){
		PackageInfo pinfo = new PackageInfo();
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (context != null) {
				params.put("advid", adId);
				params.put("os", "Android");
				params.put("view-index", viewIndex);
				params.put("ai", pinfo.packageName);
				params.put("ck", clickKey);
				params.put("ua", NetUtils.getUserAgent(context)); // user agent
			}
		} catch (Exception e) {
		}
		return params;
	}
	
	/**
	 * Builds the click-track parameters. pid is always "0".
	 */
	public static HashMap<String, String> buildUrlParams(String idfa, String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pid", "0");
		params.put("pass", "YOUR_CLICK_TRACK_PASSWORD");
		params.put("idfa", idfa);
		params.put("url", url);
		return params;
	}
	
	/**
	 * Adding Active Mediation Partners
	 * 
	 * @param params
	 */
	private static void addMediationPartners(HashMap<String, String> params){
		// Row layout in partnersList: entries 0-2 are class names and entries 3 onward are partner
		// codes. A row counts only if class 0 loads. If classes 1 and 2 also load, every code from
		// entry 3 on is added. If exactly one of them loads, only entry 3 is added. Any other
		// exception while loading counts as present. A class whose name contains "facebook" ends
		// its row with nothing added while Constants.fBPackage is null. A row too short for the
		// index it needs is skipped by the catch.
		String activeMediationValue = null;
		try{
			for(int i=0; i < Constants.MediationList.partnersList.length; i++){
				for(int j=0; j <Constants.MediationList.partnersList[i].length; j++){
					if(j < 3){
						// the first three entries are class names that must be present
						try {
							if(Class.forName(Constants.MediationList.partnersList[i][j]).getName().indexOf("facebook") != -1 && Constants.fBPackage == null){
								break;
							}
							continue;
						} catch (ClassNotFoundException e) {
							// missing class, handled below
						} catch (Exception e) {
							continue;
						}
					} else {
						try {
							if((activeMediationValue != null) && (activeMediationValue.length() > 0)){
								// Duplicates are found by substring match, so a code contained in
								// one already listed is not added again.
								if(activeMediationValue.indexOf(Constants.MediationList.partnersList[i][j]) == -1){
									activeMediationValue = activeMediationValue + "," + Constants.MediationList.partnersList[i][j]; 
								}
							}else{
								activeMediationValue = Constants.MediationList.partnersList[i][j]; 
							}
						} catch (Exception e) {
						}
						continue;
					}
					if(j!=0){
						if(j==1){
							try {
								Class.forName(Constants.MediationList.partnersList[i][j+1]).getName();
								if((activeMediationValue != null) && (activeMediationValue.length() > 0)){
									if(activeMediationValue.indexOf(Constants.MediationList.partnersList[i][j+2]) == -1){
										activeMediationValue = activeMediationValue + "," + Constants.MediationList.partnersList[i][j+2];
									}
								}else{
									activeMediationValue = Constants.MediationList.partnersList[i][j+2];
								}
							} catch (Exception e) {
							}
							break;
						}
						try {
							if((activeMediationValue != null) && (activeMediationValue.length() > 0)){
								if(activeMediationValue.indexOf(Constants.MediationList.partnersList[i][j+1]) == -1){
									activeMediationValue = activeMediationValue + "," + Constants.MediationList.partnersList[i][j+1];
								}
							}else{
								activeMediationValue = Constants.MediationList.partnersList[i][j+1];
							}
						} catch (Exception e) {
						}
					}
					break;
				}
			}
		}catch(Exception e){
		}
		try {
			// se is stored as null when no partner matched.
			params.put("se", activeMediationValue);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Stores targetPackage in Constants.fBPackage when the package is installed, and clears it to
	 * null otherwise.
	 */
	private static boolean checkFacebookPackage(String targetPackage,Context context) 
	{ 
	    boolean isInstalled=false;
		PackageManager pm=context.getPackageManager();
		try {
	        pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
	        Constants.fBPackage = targetPackage; 
	        isInstalled= true; 
	    } catch (PackageManager.NameNotFoundException e) { 
	    	Constants.fBPackage = null; 
	        isInstalled= false; 
	    }
	    return isInstalled;
	} 
	
	/* Fire Companion track events*/
	public final void fireCompanionTrackEvents(List<String> companionTrackingUrls){
		
		if(companionTrackingUrls != null && companionTrackingUrls.size() > 0){
			for (String url : companionTrackingUrls) {
				HttpHelper httpHelper = new HttpHelper();
				httpHelper.new HttpRequestTask(url.trim(), null, null, NetUtils.getUserAgentHeader(context), 20000, context).execute();
			}
		}
	}

	/* Fire VAST track events*/
	public final void fireVastTrackEvents(List<String> vastTrackingUrls){
		if(vastTrackingUrls != null && vastTrackingUrls.size() > 0){
			for (String url : vastTrackingUrls) {
				HttpHelper httpHelper = new HttpHelper();
				httpHelper.new HttpRequestTask(url.trim(), null, null, NetUtils.getUserAgentHeader(context), 20000, context).execute();
			}
		}
	}
	
	/* Fire VAST Impressions*/
	public final void fireVastImpressions(List<String> vastImpressions){
		if(vastImpressions != null && vastImpressions.size() > 0){
			for (String url : vastImpressions) {
				HttpHelper httpHelper = new HttpHelper();
				// A timeout of 0 selects the task's 30000 ms default.
				httpHelper.new HttpRequestTask(url.trim(), null, null, NetUtils.getUserAgentHeader(context), 0, context).execute();
			}
		}
	}

	/* Fire VAST click tracks*/
	public final void fireVastClickTracks(List<String> vastClickTracks){
		
		if(vastClickTracks != null && vastClickTracks.size() > 0){
			for (String url : vastClickTracks) {
				HttpHelper httpHelper = new HttpHelper();
				httpHelper.new HttpRequestTask(url.trim(), null, null, NetUtils.getUserAgentHeader(context), 0, context).execute();
			}
		}
	}
	
	/* Fire VAST error events*/
	public final void fireVastErrorEvents(List<String> vastErrorEvents){
		
		if(vastErrorEvents != null && vastErrorEvents.size() > 0){
			for (String url : vastErrorEvents) {
				HttpHelper httpHelper = new HttpHelper();
				httpHelper.new HttpRequestTask(url.trim(), null, null, NetUtils.getUserAgentHeader(context), 0, context).execute();
			}
		}
	}
}
