package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * Holds one ad's creative attributes, with sizes and duration kept as strings.
 */
public final class VastAdInfo {
	public String type;
	public String width;
	public String height;
	public String duration;
	public String title;
	public String description;
	public List<VastKeyValue> extensions;
	public List<ClickTracking> trackingEvents;
}
