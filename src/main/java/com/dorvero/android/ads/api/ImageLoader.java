/*
 * Downloads images off the main thread and hands the results back to it. The download thread
 * fetches each queued image one after another, in the set's iteration order. It collects the
 * decoded bitmaps and then posts a single task to the main looper. Only that task touches the
 * ImageViews and the listener, because views may only be changed on the main thread.
 */
package com.dorvero.android.ads.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Downloads the queued images on a background thread, sets each into its ImageView and then tells
 * the listener, on the main thread, whether all of them arrived.
 */
public class ImageLoader {

	private final HashSet<NativeImageDownload> downloads;
	private NativeImageDownloadListener listener;

	public ImageLoader(HashSet<NativeImageDownload> downloads) {
		this.downloads = downloads;
	}

	public void setNativeImageDownloadListener(NativeImageDownloadListener listener) {
		this.listener = listener;
	}

	public void execute() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final Map<NativeImageDownload, Bitmap> bitmaps = new HashMap<NativeImageDownload, Bitmap>();
				// Any failure marks the whole batch failed, but the loop goes on, so the images
				// that did arrive are still shown.
				boolean failed = false;
				for (NativeImageDownload download : downloads) {
					try {
						InputStream stream = new URL(download.url).openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(stream);
						stream.close();
						// decodeStream gives null for data it cannot decode, which counts as a
						// failure like a network exception.
						if (bitmap == null) {
							failed = true;
						} else {
							bitmaps.put(download, bitmap);
						}
					} catch (Exception e) {
						failed = true;
					}
				}
				final boolean allLoaded = !failed;
				handler.post(new Runnable() {
					@Override
					public void run() {
						for (Map.Entry<NativeImageDownload, Bitmap> entry : bitmaps.entrySet()) {
							// A download with no view still counts toward success; there is just
							// nothing to set.
							if (entry.getKey().imageView != null) {
								entry.getKey().imageView.setImageBitmap(entry.getValue());
							}
						}
						if (listener != null) {
							if (allLoaded) {
								listener.onTaskDone();
							} else {
								listener.onTaskError();
							}
						}
					}
				});
			}
		}.start();
	}
}
