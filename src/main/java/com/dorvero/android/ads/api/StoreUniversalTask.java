/*
 * Writes the X-VSERV-UNIVERSAL header value to a file through FileUtils. An empty or missing value
 * is replaced by "blank_header".
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.text.TextUtils;

import com.dorvero.android.ads.util.FileUtils;

import java.util.Map;

final class StoreUniversalTask implements Runnable {

	final AdLoader loader;
	final Context context;
	final Map headers;
	
	StoreUniversalTask(AdLoader adLoader, Context appContext, Map responseHeader){
		loader = adLoader;
		context = appContext;
		headers = responseHeader;
	}

	@Override
	public void run() {
		FileUtils.storeFile(context,
				TextUtils.isEmpty(
						(CharSequence) headers.get("X-VSERV-UNIVERSAL")) ? "blank_header"
						: (String) headers.get("X-VSERV-UNIVERSAL"));
	}

}
