package com.dorvero.android.ads.common.vast.model;

/**
 * One MediaFile element: its attributes and url.
 */
public final class MediaFile {
	public String width;
	public String height;
	public String type;
	public String delivery;
	public String bitrate;
	public String scalable;
	public String maintainAspectRatio;
	public String url;
}
