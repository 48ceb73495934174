package com.telriza.bollywoodactressalbum.zoomable;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Zoom state of a ZoomableDraweeView: it takes the view's touch events and keeps the matrix the
 * view draws its image with.
 */
public interface ZoomableController {

    /** 1 when the image is shown as laid out, larger when zoomed in. */
    float getScaleFactor();

    /** The matrix the view concatenates before drawing. */
    Matrix getTransform();

    boolean onTouchEvent(MotionEvent event);

    /** The view's own rectangle and where the image lies in it before any zoom. */
    void setBounds(RectF viewBounds, RectF imageBounds);

    void setListener(Listener listener);

    interface Listener {
        /** The transform changed, so the view has to redraw. */
        void onTransformChanged();
    }
}
