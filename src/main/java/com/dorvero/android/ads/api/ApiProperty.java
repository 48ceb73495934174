package com.dorvero.android.ads.api;

/**
 * One MRAID property; its string form is the text sent to the page.
 */
public abstract class ApiProperty {

	public abstract String describe();

	@Override
	public String toString() {
		return describe();
	}
}
