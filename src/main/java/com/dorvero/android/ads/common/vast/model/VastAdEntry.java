package com.dorvero.android.ads.common.vast.model;

/**
 * One Ad element. The id comes from its id attribute and the error defaults to empty.
 */
public final class VastAdEntry {
	public String id;
	public VastMediaInfo linearInfo;
	public VastInline adDetail;
	public String error = "";
}
