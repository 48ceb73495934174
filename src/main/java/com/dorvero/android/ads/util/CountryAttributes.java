package com.dorvero.android.ads.util;

/**
 * Whether a country list names the countries to show ads in or to leave out.
 */
public enum CountryAttributes {
	INCLUDE, EXCLUDE
}
