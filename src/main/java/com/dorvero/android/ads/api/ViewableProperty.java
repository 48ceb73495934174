/*
 * Describes viewability as the fixed text "viewable: true", because the only constructor sets the
 * flag to true.
 */
package com.dorvero.android.ads.api;

final class ViewableProperty extends ApiProperty {
	private final boolean viewable;

	@Override
	public final String describe() {
		final StringBuilder sb = new StringBuilder();
		sb.append("viewable: ").append(this.viewable ? "true" : "false");
		return sb.toString();
	}

	ViewableProperty() {
		this.viewable = true;
	}

}
