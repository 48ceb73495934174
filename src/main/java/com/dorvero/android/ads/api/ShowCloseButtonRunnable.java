/*
 * Deferred task that makes the controller the close button's click handler and then shows the
 * button; closeButton must already be set.
 */
package com.dorvero.android.ads.api;

import android.view.View;

final class ShowCloseButtonRunnable implements Runnable {

	final MraidController controller;

	ShowCloseButtonRunnable(MraidController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {

		controller.closeButton.setOnClickListener(controller);

		controller.closeButton.setVisibility(View.VISIBLE);
	}

}
