/*
 * Download listener bound to a NativeAd; its completion and error callbacks both do nothing.
 */
package com.dorvero.android.ads.api;

final class NativeAdImageListener implements NativeImageDownloadListener {

	final NativeAd nativeAd;

	NativeAdImageListener(NativeAd nativeAd) {
		super();
		this.nativeAd = nativeAd;
	}

	@Override
	public void onTaskDone() {

	}

	@Override
	public void onTaskError() {
	}
}
