package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * Holds a wrapper's base URL and its click tracking events.
 */
public final class VastWrapper {
	public String baseUrl;
	public List<ClickTracking> events;
}
