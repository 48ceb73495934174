/*
 * Orientation property that carries a forced-orientation text, with allowOrientationChange always
 * "true".
 */
package com.dorvero.android.ads.api;

public final class OrientationProperties extends ApiProperty {


	private final String forceOrientation;

	private final String allowOrientationChange;

	public OrientationProperties(String text) {
		this.forceOrientation = text;
		this.allowOrientationChange = "true";
	}

	/**
	 * Both values are inserted unquoted, so the given text appears verbatim in the script object.
	 */
	@Override
	public String describe() {
		return "orientationProperties: { allowOrientationChange: "
				+ allowOrientationChange + ", forceOrientation: "
				+ forceOrientation + " }";

	}

}
