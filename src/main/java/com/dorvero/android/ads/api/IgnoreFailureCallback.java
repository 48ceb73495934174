/*
 * HTTP status callback whose failure handler does nothing, so a failed request produces no
 * reaction at all.
 */
package com.dorvero.android.ads.api;

import com.dorvero.android.ads.tracking.HttpHelper;

public final class IgnoreFailureCallback implements HttpHelper.StatusCallback {

  final MraidController controller;

  public IgnoreFailureCallback(MraidController controller) {
    this.controller = controller;
  }

  @Override
  public void onFailure(Object object) {
    // no-op
  }

}
