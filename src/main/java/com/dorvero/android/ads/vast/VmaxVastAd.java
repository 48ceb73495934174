package com.dorvero.android.ads.vast;

/**
 * The VAST markup of a loaded ad, kept for apps allowed to extract it.
 */
public class VmaxVastAd {

	private String vastMarkup;

	public void setVastMarkup(String vastMarkup) {
		this.vastMarkup = vastMarkup;
	}
}
