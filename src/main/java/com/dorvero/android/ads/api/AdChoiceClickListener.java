/*
 * Opens an ad's ad-choice page: a click parses the URL from the wrapped NativeAd and starts a view
 * intent using that ad's context.
 */
package com.dorvero.android.ads.api;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class AdChoiceClickListener implements View.OnClickListener {
	final NativeAd nativeAd;

	AdChoiceClickListener(NativeAd nativeAd) {
		this.nativeAd = nativeAd;
	}

	@Override
	public void onClick(View v) {
		Uri uri = Uri.parse(nativeAd.getAdChoiceUrl());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		nativeAd.context.startActivity(intent);
	}
}
