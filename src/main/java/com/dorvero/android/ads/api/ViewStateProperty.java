/*
 * Wraps one VmaxAdView.ViewState and describes it as state: followed by the enum constant's name,
 * lower-cased and in single quotes.
 */
package com.dorvero.android.ads.api;

public final class ViewStateProperty extends ApiProperty {

	private final VmaxAdView.ViewState state;

	private ViewStateProperty(VmaxAdView.ViewState state) {
		this.state = state;
	}

	public static ViewStateProperty create(VmaxAdView.ViewState state) {
		return new ViewStateProperty(state);
	}
	

	@Override
	public final String describe() {
		return "state: " + "'" + this.state.toString().toLowerCase() + "'";
	}

}
