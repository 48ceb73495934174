package com.dorvero.android.ads.util;

import java.net.URLEncoder;
import java.util.Map;

/**
 * The ad server's address and query building. The server is read from the Java system property
 * "vmax.ad.server.url" (default: a placeholder host).
 */
public class UrlUtils {

	public static String getAdServerUrl() {
		return System.getProperty("vmax.ad.server.url", "http://ads.example");
	}

	public static String getClickUrl() {
		return getAdServerUrl() + "/click";
	}

	/**
	 * Encodes the entries as a query string; entries with a null value are left out.
	 */
	public static String encodeParameters(Map<String, String> params, String charset) {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
						.append(URLEncoder.encode(entry.getValue(), charset));
			}
		} catch (Exception e) {
		}
		return query.toString();
	}

	public static String constructFullUrl(String baseUrl, Map<String, String> params) {
		String query = encodeParameters(params, "UTF-8");
		if (query.length() == 0) {
			return baseUrl;
		}
		return baseUrl + (baseUrl.contains("?") ? "&" : "?") + query;
	}
}
