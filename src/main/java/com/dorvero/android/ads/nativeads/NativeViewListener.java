/*
 * Result of attaching a native ad to its view.
 */
package com.dorvero.android.ads.nativeads;

import android.view.ViewGroup;

public interface NativeViewListener {

	void onAttachSuccess(ViewGroup adView);

	void onAttachFailed(String error);
}
