/*
 * A plain pair of string name and value, with no behavior.
 */
package com.dorvero.android.ads.common.vast.model;

public final class VastKeyValue {
	public String name;
	public String value;
}
