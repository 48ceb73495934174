/*
 * A WebView for ad content with no vertical scrollbar and a black background, which notes in
 * isDestroyed once destroy() has run.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.webkit.WebView;

public final class AdWebView extends WebView {

	boolean isDestroyed;

	public AdWebView(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
		setBackgroundColor(getResources().getColor(
				android.R.color.black));
	}

	@Deprecated
	final void setIsDestroyed(boolean isDestroyed) {
		this.isDestroyed = isDestroyed;
	}

	@Override
	public final void destroy() {
		isDestroyed = true;
		super.destroy();
	}

}
