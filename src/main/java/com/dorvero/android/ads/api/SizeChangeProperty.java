/*
 * Size-change property built through of(). Fractional values truncate toward zero, so of(320.7f,
 * 50.2f) renders sizeChange: { width: 320, height: 50 }.
 */
package com.dorvero.android.ads.api;

public final class SizeChangeProperty extends ApiProperty {

	private final int width;

	private final int height;

	private SizeChangeProperty(float width, float height) {
		this.width = (int) width;
		this.height = (int) height;
	}

	public static SizeChangeProperty of(float width, float height) {
		return new SizeChangeProperty(width, height);
	}

	@Override
	public String describe() {
		return "sizeChange: { width: " + width + ", height: " + height + " }";
	}
}
