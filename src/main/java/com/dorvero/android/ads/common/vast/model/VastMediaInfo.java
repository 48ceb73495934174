package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * Holds linear media id, format, URLs and creative trackers.
 */
public final class VastMediaInfo {
	public String adTagUri;
	public List<VastCreative> creatives;
	public String error;
	public List<String> impressions;
}
