/*
 * Handles the back key for a controller's popup. A back key-down closes the popup if the close
 * button is showing. It also dismisses the ad unless keepOpen is set. Every back key-down is
 * consumed, and other keys pass through.
 */
package com.dorvero.android.ads.api;

import android.view.KeyEvent;
import android.view.View;

final class BackKeyListener implements View.OnKeyListener {

	final MraidController controller;

	BackKeyListener(MraidController controller) {
		this.controller = controller;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean eventConsumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (controller.closeButton.getVisibility() == View.VISIBLE) {
				if (!controller.keepOpen) {
					controller.adView.dismissAd();
				}
				controller.closePopup();
			}
		} else {
			eventConsumed = false;
		}
		return eventConsumed;
	}

}
