package com.dorvero.android.ads.common.vast.model;

/**
 * One click tracking url.
 */
public final class ClickTracking {
	public String url;

	public ClickTracking(String url) {
		this.url = url;
	}
}
