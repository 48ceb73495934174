package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * One Linear element: its duration, media files, video clicks and tracking events.
 */
public final class VastLinear {
	public String duration;
	public List<MediaFile> mediaFiles;
	public VastWrapper wrapper;
	public List<VastKeyValue> impressions;
}
