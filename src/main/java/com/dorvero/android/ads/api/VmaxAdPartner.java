package com.dorvero.android.ads.api;

/**
 * The partner that served the current ad.
 */
public class VmaxAdPartner {

	String partnerName;
	String partnerSDKVersion;

	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	public void setPartnerSDKVersion(String partnerSDKVersion) {
		this.partnerSDKVersion = partnerSDKVersion;
	}
}
