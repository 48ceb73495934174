/*
 * Holds five capability flags, all false until code in the package sets them, and renders them as
 * one text fragment of the form "supports: {sms: false, tel: false, ...}" in a fixed order.
 */
package com.dorvero.android.ads.api;

final class SupportedFeaturesProperty extends ApiProperty {
	boolean sms;
	boolean tel;
	boolean calendar;
	boolean storePicture;
	boolean inlineVideo;

	@Override
	public final String describe() {
		final StringBuilder sb = new StringBuilder();
		sb.append("supports: {");
		sb.append("sms: ").append(String.valueOf(this.sms)).append(", ");
		sb.append("tel: ").append(String.valueOf(this.tel)).append(", ");
		sb.append("calendar: ").append(String.valueOf(this.calendar)).append(", ");
		sb.append("storePicture: ").append(String.valueOf(this.storePicture)).append(", ");
		sb.append("inlineVideo: ").append(String.valueOf(this.inlineVideo));
		sb.append("}");
		return sb.toString();
	}

}
