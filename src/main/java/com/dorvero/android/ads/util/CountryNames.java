package com.dorvero.android.ads.util;

/**
 * A country, by its mobile country codes (MCC).
 */
public enum CountryNames {
	INDIA(404, 405, 406);

	private final int[] values;

	CountryNames(int... values) {
		this.values = values;
	}

	public int[] getAllValues() {
		return values;
	}
}
