package com.dorvero.android.ads.nativeads;

import android.widget.ImageView;

/**
 * One image of a native ad: its url, size and the view it is shown in.
 */
public class VmaxImage {

	private String url;
	private int width;
	private int height;
	private ImageView imageView;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
}
