package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * Holds linear media id, format, URLs and creative trackers.
 */
public final class VastMediaInfo {
	public String id;
	public List<VastCreative> trackers;
	public String format;
	public List<String> urls;
}
