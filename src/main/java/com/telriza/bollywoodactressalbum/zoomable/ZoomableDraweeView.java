package com.telriza.bollywoodactressalbum.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;

/**
 * A DraweeView that draws its image through its ZoomableController's transform and hands the
 * controller its touch events. It tells an enclosing pager that it can scroll sideways only while
 * the zoomed image reaches past that edge, so at scale 1 a swipe pages.
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {

    private final RectF viewBounds = new RectF();
    private final RectF imageBounds = new RectF();
    private final RectF mapped = new RectF();
    private ZoomableController zoomableController;

    private final ZoomableController.Listener redraw = new ZoomableController.Listener() {
        @Override
        public void onTransformChanged() {
            invalidate();
        }
    };

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableController getZoomableController() {
        return zoomableController;
    }

    public void setZoomableController(ZoomableController zoomableController) {
        if (this.zoomableController != null) {
            this.zoomableController.setListener(null);
        }
        this.zoomableController = zoomableController;
        if (zoomableController != null) {
            zoomableController.setListener(redraw);
            updateBounds();
        }
        invalidate();
    }

    /** Passes the view's rectangle and the image's place in it (known once the image is laid out) to the controller. */
    private void updateBounds() {
        viewBounds.set(0f, 0f, getWidth(), getHeight());
        imageBounds.setEmpty();
        if (hasHierarchy()) {
            getHierarchy().getActualImageBounds(imageBounds);
        }
        zoomableController.setBounds(viewBounds, imageBounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (zoomableController == null) {
            super.onDraw(canvas);
            return;
        }
        updateBounds();
        int saved = canvas.save();
        canvas.concat(zoomableController.getTransform());
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomableController != null) {
            updateBounds();
            if (zoomableController.onTouchEvent(event)) {
                // a pinch belongs to this view, not to a pager around it
                ViewParent parent = getParent();
                if (event.getPointerCount() > 1 && parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (zoomableController == null) {
            return false;
        }
        updateBounds();
        zoomableController.getTransform().mapRect(mapped, imageBounds.isEmpty() ? viewBounds : imageBounds);
        return direction < 0 ? mapped.left < viewBounds.left - 0.5f : mapped.right > viewBounds.right + 0.5f;
    }
}
