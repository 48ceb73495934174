/*
 * Receives one VmaxAdView's events; the media start and click hooks are optional no-ops.
 */
package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.exception.VmaxAdError;

/**
 * Receives the events of one VmaxAdView.
 */
public abstract class VmaxAdListener {

	public abstract void onAdReady(VmaxAdView adView);

	public abstract void onAdError(VmaxAdError error);

	public abstract void onAdClose();

	/**
	 * VmaxAdView.onAdEnded calls this with completed true and reward 0.
	 */
	public abstract void onAdMediaEnd(boolean completed, long reward);

	public void onAdClick() {
	}

	public void onAdMediaStart() {
	}
}
