package com.dorvero.android.ads.tracking;

import com.dorvero.android.ads.util.NetUtils;
import com.dorvero.android.ads.util.UrlUtils;

import java.util.HashMap;

/**
 * Sends one click-track request off the calling thread. tracker.context must be set, because it
 * supplies both the header and the task's Context.
 */
public final class ClickTrackThread extends Thread {
	
	final AdTracker tracker;
	final String idfa;
	final String url;

	public ClickTrackThread(final AdTracker tracker, final String idfa, final String url) {
		super();
		this.tracker = tracker;
		this.idfa = idfa;
		this.url = url;
	}
	
	@Override
	public final void run() {
		final String baseUrl = UrlUtils.getClickUrl();

		HashMap<String, String> params = AdTracker.buildUrlParams(idfa, url);
		String postData = UrlUtils.encodeParameters(params, "UTF-8");

		// The same parameters make up both this URL and the POST body above.
		String urlWithParams = UrlUtils.constructFullUrl(baseUrl, AdTracker.buildUrlParams(idfa, url));
		final HttpHelper helper = new HttpHelper();
		helper.new HttpRequestTask(urlWithParams, postData, null, null, NetUtils.getUserAgentHeader(tracker.context), 20000, tracker.context).execute();
		
	}
}
