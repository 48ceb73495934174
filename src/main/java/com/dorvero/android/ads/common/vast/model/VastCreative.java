package com.dorvero.android.ads.common.vast.model;

import java.util.List;

/**
 * One Creative element: its Linear part and its companions.
 */
public final class VastCreative {
	public String id;
	public String sequence;
	public VastLinear linear;
	public List<VastAdInfo> companions;
}
