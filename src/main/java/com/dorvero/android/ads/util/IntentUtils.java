/*
 * Checks whether an intent resolves to an activity on the device. Each check builds an intent and
 * asks the package manager, except the picture check, which tests a permission.
 */
package com.dorvero.android.ads.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Whether the device has an activity for a link, an intent or an MRAID feature.
 */
public class IntentUtils {

	public static boolean deviceCanHandleIntent(Context context, Intent intent) {
		try {
			// A failing lookup reads as unavailable rather than throwing.
			return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isIntentActivityAvailable(Context context, String url) {
		// A null url is unavailable without building an intent.
		if (url == null) {
			return false;
		}
		return deviceCanHandleIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static boolean isTelAvailable(Context context) {
		return deviceCanHandleIntent(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
	}

	public static boolean isSmsAvailable(Context context) {
		return deviceCanHandleIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse("sms:")));
	}

	public static boolean isCalendarAvailable(Context context) {
		// Asks for an editor of calendar event items, not a viewer.
		return deviceCanHandleIntent(context, new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event"));
	}

	public static boolean isStorePictureSupported(Context context) {
		// Checks the storage write permission, not an activity.
		return context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
	}
}
