/*
 * Renders the ad's placement type as a lower-cased, single-quoted placementType entry for the
 * script bridge.
 */
package com.dorvero.android.ads.api;

final class PlacementTypeProperty extends ApiProperty {

	private final VmaxAdView.PlacementType placementType;

	PlacementTypeProperty(VmaxAdView.PlacementType type) {
		this.placementType = type;
	}

	@Override
	public String describe() {
		return "placementType: '" + placementType.toString().toLowerCase()
				+ "'";
	}
}
