package com.dorvero.android.ads.util;

/**
 * Shared SDK values and the key groups the SDK classes implement.
 */
public class Constants {

	/** Package name of the Facebook app once it has been found installed. */
	public static String fBPackage;

	public interface VastTrackingEvents {
	}

	public interface ResponseHeaderKeys {
	}

	public interface ResponseHeaderValues {
	}

	public interface DebugTags {
	}

	public interface QueryParameterKeys {
	}

	public interface MraidCommands {
	}

	public interface MraidJsonKeys {
	}

	public interface VideoAdParameters {
	}

	/**
	 * Mediation partners whose SDK classes may be present: each row holds class names, then the
	 * partner code. No partner SDK is bundled, so the list is empty.
	 */
	public static class MediationList {
		public static String[][] partnersList = new String[0][];
	}
}
