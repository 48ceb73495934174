/*
 * Value holder that pairs an image url with the view to show it in, for ImageLoader.
 */
package com.dorvero.android.ads.api;

import android.widget.ImageView;

/**
 * One image to download into its view.
 */
public class NativeImageDownload {

	final String url;
	final ImageView imageView;
	final int width;
	final int height;

	/**
	 * ImageLoader reads only url and imageView.
	 */
	public NativeImageDownload(String url, ImageView imageView, int width, int height) {
		this.url = url;
		this.imageView = imageView;
		this.width = width;
		this.height = height;
	}
}
