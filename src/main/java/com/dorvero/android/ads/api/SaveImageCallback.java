/*
 * Data callback that stores a downloaded bitmap in the device's image gallery under the given
 * title, with an empty description, through the ad view's content resolver.
 */
package com.dorvero.android.ads.api;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.dorvero.android.ads.tracking.HttpHelper;

import java.util.Map;

public final class SaveImageCallback  implements HttpHelper.DataCallback {

    final String title;

    final MraidController controller;

    public SaveImageCallback(MraidController controller, String fileName) {
        this.controller = controller;
        this.title = fileName;
    }

    @Override
    public void onDataLoaded(Object object, Map headerFields) {
        // The loaded object is cast to Bitmap, so any other type throws ClassCastException here.
        MediaStore.Images.Media.insertImage(
                controller.adView.getContext().getContentResolver(),
                (Bitmap) object,
                title, "");
    }

}
