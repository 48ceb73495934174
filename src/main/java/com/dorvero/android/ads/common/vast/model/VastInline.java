/*
 * Parsed data of one VAST InLine element.
 */
package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * One InLine element.
 */
public final class VastInline {
	public String adSystem;
	public String error;
	public List<String> impressions;
	/**
	 * Element names are listed in VastXMLKeys.
	 */
	public List<VastCreative> creatives;
}
