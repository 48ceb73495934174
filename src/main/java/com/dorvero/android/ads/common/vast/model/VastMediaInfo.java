package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * One Wrapper element: its VASTAdTagURI, Error, impressions and creatives.
 */
public final class VastMediaInfo {
	public String adTagUri;
	public List<VastCreative> creatives;
	public String error;
	public List<String> impressions;
}
