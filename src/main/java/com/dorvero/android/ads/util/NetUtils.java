package com.dorvero.android.ads.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The user agent the SDK sends; a null context gives the runtime's default agent.
 */
public class NetUtils {

	public static String getUserAgent(Context context) {
		return System.getProperty("http.agent", "");
	}

	public static Map<String, String> getUserAgentHeader(Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", getUserAgent(context));
		return headers;
	}
}
