package com.telriza.bollywoodactressalbum.zoomable;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Pinch to zoom and drag to pan. While the fingers are down the scale stays between MIN_PINCH and
 * MAX_SCALE and the image keeps covering the view (or stays centred where it is smaller). When the
 * last finger lifts, a scale below 1 glides back to 1, so the image rests at scale 1 or larger.
 */
public class AnimatedZoomableController implements ZoomableController {

    private static final float MAX_SCALE = 4f;
    private static final float MIN_PINCH = 0.75f;
    private static final long SETTLE_MILLIS = 200;

    private final Matrix transform = new Matrix();
    private final RectF viewBounds = new RectF();
    private final RectF imageBounds = new RectF();
    private final RectF mapped = new RectF();
    private final float[] values = new float[9];
    private Listener listener;
    private ValueAnimator settle;

    // focus point and finger spread of the previous event, for the pointers then down
    private float lastFocusX;
    private float lastFocusY;
    private float lastSpan;

    public static AnimatedZoomableController newInstance() {
        return new AnimatedZoomableController();
    }

    @Override
    public float getScaleFactor() {
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public Matrix getTransform() {
        return transform;
    }

    @Override
    public void setBounds(RectF viewBounds, RectF imageBounds) {
        this.viewBounds.set(viewBounds);
        this.imageBounds.set(imageBounds.isEmpty() ? viewBounds : imageBounds);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (settle != null) {
                    settle.cancel();
                }
                remember(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                remember(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the lifted pointer no longer counts for the focus and the spread
                remember(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE: {
                float focusX = lastFocusX;
                float focusY = lastFocusY;
                float span = lastSpan;
                remember(event, -1);
                if (event.getPointerCount() > 1 && span > 0f) {
                    float scale = getScaleFactor();
                    float wanted = Math.max(MIN_PINCH, Math.min(MAX_SCALE, scale * lastSpan / span));
                    transform.postScale(wanted / scale, wanted / scale, lastFocusX, lastFocusY);
                }
                transform.postTranslate(lastFocusX - focusX, lastFocusY - focusY);
                keepInView(transform);
                changed();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settleToRest();
                break;
            default:
                break;
        }
        return true;
    }

    /** Stores the mean position of the pointers (skipping one index, or none for -1) and their mean distance from it. */
    private void remember(MotionEvent event, int skipIndex) {
        int count = 0;
        float sumX = 0f;
        float sumY = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        lastFocusX = sumX / count;
        lastFocusY = sumY / count;
        float distance = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                distance += (float) Math.hypot(event.getX(i) - lastFocusX, event.getY(i) - lastFocusY);
            }
        }
        lastSpan = distance / count;
    }

    /** Moves the image so it fills the view on each axis where it is larger, and centres it where it is smaller. */
    private void keepInView(Matrix matrix) {
        matrix.mapRect(mapped, imageBounds);
        matrix.postTranslate(shift(mapped.left, mapped.right, viewBounds.left, viewBounds.right),
                shift(mapped.top, mapped.bottom, viewBounds.top, viewBounds.bottom));
    }

    private static float shift(float start, float end, float viewStart, float viewEnd) {
        if (end - start <= viewEnd - viewStart) {
            return (viewStart + viewEnd) / 2f - (start + end) / 2f;
        }
        if (start > viewStart) {
            return viewStart - start;
        }
        if (end < viewEnd) {
            return viewEnd - end;
        }
        return 0f;
    }

    private void settleToRest() {
        float scale = getScaleFactor();
        if (scale >= 1f) {
            return;
        }
        final Matrix target = new Matrix(transform);
        target.postScale(1f / scale, 1f / scale, viewBounds.centerX(), viewBounds.centerY());
        keepInView(target);
        // the scale itself lands on exactly 1, which callers compare against
        target.getValues(values);
        values[Matrix.MSCALE_X] = 1f;
        values[Matrix.MSCALE_Y] = 1f;
        target.setValues(values);

        final float[] from = new float[9];
        final float[] to = new float[9];
        transform.getValues(from);
        target.getValues(to);
        settle = ValueAnimator.ofFloat(0f, 1f);
        settle.setDuration(SETTLE_MILLIS);
        settle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                if (fraction >= 1f) {
                    transform.set(target);
                } else {
                    float[] now = new float[9];
                    for (int i = 0; i < 9; i++) {
                        now[i] = from[i] + (to[i] - from[i]) * fraction;
                    }
                    transform.setValues(now);
                }
                changed();
            }
        });
        settle.start();
    }

    private void changed() {
        if (listener != null) {
            listener.onTransformChanged();
        }
    }
}
