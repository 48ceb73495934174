/*
 * Wraps the header map of an ad response and turns single headers into typed settings: ints,
 * strings, orientation constants and a zone type. The constructor keeps the map and also writes
 * the context header into a static field shared by all instances, so the most recently built
 * response sets it. Each getter first checks that the map is non-null and that the header is
 * non-empty, and otherwise returns a fixed default or the value the caller passed in.
 * resolveOrientation also forwards the chosen orientation to two Unity bridge classes by
 * reflection when both can be loaded.
 */
package com.dorvero.android.ads.response;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.util.Constants;

import java.lang.reflect.Method;
import java.util.Map;

public final class ResponseHeaders implements Constants.ResponseHeaderKeys, Constants.ResponseHeaderValues {
	public Map<String, String> headers;
	public static String vservContext=null;

	public ResponseHeaders(Map<String, String> headers){
		this.headers = headers;
        // A missing or empty context header is stored as "blank_header"; a null map leaves the
        // static value from the previous response in place.
        if(headers != null)vservContext=TextUtils.isEmpty(headers.get("X-VSERV-CONTEXT"))?"blank_header":headers.get("X-VSERV-CONTEXT");
	}

	/**
	 * pass orientation to the Unity bridges, if present
	 *
	 * */
	private static void setUnityOrientation(String orientation) {
		// If either bridge class cannot be loaded, Class.forName throws and the catch skips both
		// calls. The methods are invoked with a null receiver, so they must be static; any failure
		// is ignored.
		try{
			Class<?> unityBridge = Class.forName("com.dorvero.unity.plugin.android.UnityBridge");
			Class<?> unityBridgeIncent = Class.forName("com.dorvero.unity.plugin.android.UnityBridgeIncent");
			if(unityBridge != null && unityBridgeIncent != null){
				Class[] paramTypes = new Class[1];
				paramTypes[0] = String.class;
				Method setOrientation = unityBridge.getDeclaredMethod("setOrientation", paramTypes);
				setOrientation.invoke(null, orientation);

				setOrientation = unityBridgeIncent.getDeclaredMethod("setOrientation", paramTypes);
				setOrientation.invoke(null, orientation);
			}
		}catch(Exception e){}

	}

	/**
	 * get delay
	 *
	 * */
	public final int getDelay(){
		int delay = 0;
		// A non-numeric value is caught here, so "abc" gives 0, the same as a missing header.
		if(headers != null && headers.containsKey("X-VSERV-DELAY") && !TextUtils.isEmpty(headers.get("X-VSERV-DELAY"))){
			try {
				delay = Integer.parseInt(headers.get("X-VSERV-DELAY"));
			} catch (NumberFormatException e) {
			}
		}
		return delay;
	}

	/**
	 * resolve orientation from the ad orientation header
	 *
	 * */
	public final int resolveOrientation(int orientation){
		// The header is matched ignoring case, so "Landscape" gives SCREEN_ORIENTATION_LANDSCAPE.
		// Any other non-empty value, for example "auto", gives SCREEN_ORIENTATION_UNSPECIFIED. A
		// missing header returns the caller's orientation unchanged and does not call the bridges.
		if(headers != null){
			if(!TextUtils.isEmpty(headers.get("X-VSERV-AD-ORIENTATION"))){
				if(headers.get("X-VSERV-AD-ORIENTATION").equalsIgnoreCase("landscape")){
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					setUnityOrientation("landscape");
				}else if(headers.get("X-VSERV-AD-ORIENTATION").equalsIgnoreCase("portrait")){
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					setUnityOrientation("portrait");
				}else{
					orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
					setUnityOrientation("unspecified");
				}
			}
		}
		return orientation;
	}

	/**
	 * get Flag for MediaCache Disabled
	 *
	 * */
	public final boolean isMediaCacheDisabled(boolean isMediaCacheDisabled){
		// Only a numeric 1 yields true, while "0" or "2" yield false. A non-numeric value is not
		// caught here, so NumberFormatException reaches the caller.
		if(headers != null && headers.containsKey("X-VSERV-DISABLE-MEDIACACHE") && !TextUtils.isEmpty(headers.get("X-VSERV-DISABLE-MEDIACACHE"))){
			isMediaCacheDisabled = Integer.parseInt(headers.get("X-VSERV-DISABLE-MEDIACACHE")) == 1? true: false;
		}
		return isMediaCacheDisabled;
	}

	/**
	 * get Impressions
	 *
	 * */
	public final String getImpression(){
		String impressions="";
		if(headers != null && headers.containsKey("X-VSERV-IMPRESSION") && !TextUtils.isEmpty(headers.get("X-VSERV-IMPRESSION"))){
			impressions=headers.get("X-VSERV-IMPRESSION");
		}
		return impressions;
	}
    /**
     * get refresh rate
     *
     * */
    public final int getRefreshRate(){
        // -1 means the header is absent. Unlike getDelay, the parse here is not guarded, so a
        // non-numeric value throws.
        int refreshInterval=-1;
        if(headers != null && headers.containsKey("X-VSERV-AD-REFRESH-RATE") && !TextUtils.isEmpty(headers.get("X-VSERV-AD-REFRESH-RATE"))){
            refreshInterval = Integer.parseInt(headers.get("X-VSERV-AD-REFRESH-RATE"));
        }
        return refreshInterval;
    }
    public final int getImageWidth()
    {
        // Width and height default to 0 when the header is absent, and they parse without a guard.
        int imageWidth = 0;
        if(headers != null && headers.containsKey("X-VSERV-IMAGE-WIDTH") && !TextUtils.isEmpty(headers.get("X-VSERV-IMAGE-WIDTH"))){
        	imageWidth = Integer.parseInt(headers.get("X-VSERV-IMAGE-WIDTH"));
        }

        return imageWidth;
    }

    public final int getImageHeight()
    {
        int imageHeight = 0;
        if(headers != null && headers.containsKey("X-VSERV-IMAGE-HEIGHT") && !TextUtils.isEmpty(headers.get("X-VSERV-IMAGE-HEIGHT"))){
        	imageHeight = Integer.parseInt(headers.get("X-VSERV-IMAGE-HEIGHT"));
        }

        return imageHeight;
    }
    public final int getZoneType() {
        int zoneType = -1;
        if (headers != null && headers.containsKey("X-VSERV-ZONE-TYPE")
                && !TextUtils.isEmpty(headers.get("X-VSERV-ZONE-TYPE"))) {
        	// The comparison is exact and case-sensitive, so "banner" or any other non-empty value
        	// maps to UX_INTERSTITIAL. -1 is returned only when the header is absent.
        	if(headers.get("X-VSERV-ZONE-TYPE").equals("Banner")){
        		zoneType=VmaxAdView.UX_BANNER;
        	}else{
        		zoneType=VmaxAdView.UX_INTERSTITIAL;
        	}
        }
        return zoneType;
    }
    public final String getMediation(){
    	// The mediation, reward and request-id getters return null when the header is absent,
    	// whereas getImpression returns an empty string.
    	String mediation = null;
    	if(headers != null && headers.containsKey("X-VSERV-MEDIATION") && !TextUtils.isEmpty(headers.get("X-VSERV-MEDIATION"))){
    		mediation = headers.get("X-VSERV-MEDIATION");
    	}
    	return mediation;
    }
    public final String getMediationFallback(){
    	String mediationFallback = null;
    	if(headers != null && headers.containsKey("X-VSERV-MEDIATION-FALLBACK") && !TextUtils.isEmpty(headers.get("X-VSERV-MEDIATION-FALLBACK"))){
    		mediationFallback = headers.get("X-VSERV-MEDIATION-FALLBACK");
    	}
    	return mediationFallback;
    }
    public final String getMediationPartner(){
    	String mediationPartner = null;
    	if(headers != null && headers.containsKey("X-VSERV-MP") && !TextUtils.isEmpty(headers.get("X-VSERV-MP"))){
    		mediationPartner = headers.get("X-VSERV-MP");
    	}
    	return mediationPartner;
    }
    public final String getReward(){
    	String reward = null;
    	if(headers != null && headers.containsKey("X-VSERV-REWARD") && !TextUtils.isEmpty(headers.get("X-VSERV-REWARD"))){
    		reward = headers.get("X-VSERV-REWARD");
    	}
    	return reward;
    }
    public final String getRequestId(){
    	String requestId = null;
    	if(headers != null && headers.containsKey("X-VSERV-REQUEST-ID") && !TextUtils.isEmpty(headers.get("X-VSERV-REQUEST-ID"))){
    		requestId = headers.get("X-VSERV-REQUEST-ID");
    	}
    	return requestId;
    }
    /**
     * The ad's format, from its zone type.
     */
    public final int getUxType() {
        // The getters below delegate to the zone-type and image-size getters, so they keep the
        // same defaults: -1 for the type and 0 for the sizes.
        return getZoneType();
    }
    public final int getWidth() {
        return getImageWidth();
    }
    public final int getHeight() {
        return getImageHeight();
    }
}
