/*
 * Screen-size property whose dimensions are truncated to whole numbers: 411.4 by 731.9 renders as
 * screenSize: { width: 411, height: 731 }.
 */
package com.dorvero.android.ads.api;

final class ScreenSizeProperty extends ApiProperty {

	private final int width;

	private final int height;

	ScreenSizeProperty(final float width, final float height) {
		this.width = (int) width;
		this.height = (int) height;
	}

	@Override
	public String describe() {
		return "screenSize: { width: " + width + ", height: " + height + " }";
	}
}
