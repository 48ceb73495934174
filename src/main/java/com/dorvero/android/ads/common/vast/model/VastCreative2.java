package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * Groups an ad title with its media files, wrapper and impressions.
 */
public final class VastCreative2 {
	public String adTitle;
	public List<MediaFile> mediaFiles;
	public VastWrapper wrapper;
	public List<VastKeyValue> impressions;
}
