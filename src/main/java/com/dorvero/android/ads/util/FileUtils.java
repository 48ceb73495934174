package com.dorvero.android.ads.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps the universal header value the server sends, in the app's external files folder.
 */
public class FileUtils {

	public static void storeFile(Context context, String content) {
		try {
			File dir = context.getExternalFilesDir(null);
			FileOutputStream out = new FileOutputStream(new File(dir, "vmax_universal"));
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
		}
	}
}
