/*
 * Deferred task that, when run, reports a fixed width and height to the ad's script as a
 * size-change event through the controller.
 */
package com.dorvero.android.ads.api;

public final class ExpandRunnable implements Runnable {

	final MraidController controller;

	final float width;

	final float height;

	public ExpandRunnable(MraidController controller, float width, float height) {
		this.controller = controller;
		this.width = width;
		this.height = height;
	}

	@Override
	public void run() {
		controller.fireChangeEvent(SizeChangeProperty.of(width, height));
	}

}
