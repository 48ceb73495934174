/*
 * Stateless static helpers that read screen size, network type, location and telephony ids. Most
 * calls catch every exception and fall back to "0", "unknown", "" or null, so a missing service or
 * permission does not throw to the caller. getNetworkClass builds on getNetworkState.
 */
package com.dorvero.android.ads.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import java.util.HashMap;
import java.util.Map;

/**
 * Device, network and unit helpers of the SDK.
 */
public final class Utility {

	public static int getHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * "1" on Wi-Fi, "0" on any other or no network.
	 */
	public static String getNetworkState(Context context) {
		try {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// A null active network means no connection, which gives "0", as mobile data does.
			return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? "1" : "0";
		} catch (Exception e) {
			return "0";
		}
	}

	/**
	 * The connection class sent with each request: wifi, 2g, 3g, 4g or unknown.
	 */
	public static String getNetworkClass(Context context) {
		// Wi-Fi wins even when a cellular type is also reported.
		if ("1".equals(getNetworkState(context))) {
			return "wifi";
		}
		try {
			// Only the listed types are mapped; any other type, such as EVDO_A, gives "unknown".
			switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return "2g";
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return "3g";
			case TelephonyManager.NETWORK_TYPE_LTE:
				return "4g";
			default:
				return "unknown";
			}
		} catch (Exception e) {
			return "unknown";
		}
	}

	public static void longInfo(String text) {
		// Logs in 4000-character chunks: 9000 characters give three lines, 0–4000, 4000–8000 and
		// 8000–9000. Empty text logs nothing.
		for (int i = 0; i < text.length(); i += 4000) {
			Log.i("vmax", text.substring(i, Math.min(text.length(), i + 4000)));
		}
	}

	public static int convertDpToPixel(float dp) {
		// System density, not the app's; the cast truncates, so 3dp at density 1.5 gives 4.5 and
		// then 4 pixels.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int convertPixelsToDp(float px) {
		// Also truncates: 5 pixels at density 2.0 give 2.5 and then 2dp.
		return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}

	public static boolean isPermitted(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * [latitude, longitude, accuracy] of the last known location, or null.
	 */
	@SuppressWarnings("MissingPermission")
	public static Double[] getLatitudeLongitude(Context context) {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are tried, and the first one with a last known fix wins.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return new Double[] { location.getLatitude(), location.getLongitude(), (double) location.getAccuracy() };
				}
			}
		} catch (Exception e) {
		}
		// Null when no provider has a fix or the lookup threw.
		return null;
	}

	@SuppressWarnings("MissingPermission")
	public static String getSimSerialNumber(Context context, String zoneId) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		} catch (Exception e) {
			// A failure gives "", but the service's own null is returned as it is.
			return "";
		}
	}

	@SuppressWarnings("MissingPermission")
	public static String getIMSI(Context context, String zoneId) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getWifiMacAddress(Context context) {
		try {
			return ((android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isFirebaseAppPresent() {
		try {
			// Checks by class name only, so Firebase is not a compile-time dependency.
			Class.forName("com.google.firebase.FirebaseApp");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Adds each custom entry to the request parameters.
	 */
	public static void addCustomDataToParams(HashMap<String, String> params, Map<String, String> customData) {
		if (customData != null) {
			// Custom entries overwrite existing keys of the same name.
			params.putAll(customData);
		}
	}

	/**
	 * The address when it is a valid e-mail address, else null.
	 */
	public static String emailValidation(String email) {
		// Null or a non-matching string both give null, so callers test only for null.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches() ? email : null;
	}

	public static boolean isKitkatandAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isMarshmallowandAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
}
