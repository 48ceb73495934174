package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * Holds one companion's attributes, with sizes and id kept as strings.
 */
public final class VastAdInfo {
	public String type;
	public String width;
	public String height;
	public String id;
	public String title;
	public String description;
	public List<VastKeyValue> extensions;
	public List<ClickTracking> trackingEvents;
}
