package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * One VideoClicks element: its ClickThrough url and its ClickTracking urls.
 */
public final class VastWrapper {
	public String baseUrl;
	public List<ClickTracking> events;
}
