/*
 * Draws a circular loading indicator for images. It paints a full ring in the background color,
 * then an arc in the foreground color whose sweep follows the drawable's level.
 */
package com.telriza.bollywoodactressalbum.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.facebook.drawee.drawable.ProgressBarDrawable;

public class CircleProgressBarDrawable extends ProgressBarDrawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mLevel = 0;
    private int maxLevel = 10000;

    @Override
    protected boolean onLevelChange(int level) {//0-10000
        mLevel = level;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (getHideWhenZero() && mLevel == 0) {
            return;
        }
        drawBar(canvas, maxLevel, getBackgroundColor());
        drawBar(canvas, mLevel, getColor());
    }

    private void drawBar(Canvas canvas, int level, int color) {
        Rect bounds = getBounds();
        // The ring fits the middle fifth of the bounds: with bounds right and bottom of 500, it
        // spans 200 to 300 on each axis.
        RectF rect = new RectF(
                (float) (bounds.right * 0.4),
                (float) (bounds.bottom * 0.4),
                (float) (bounds.right * 0.6),
                (float) (bounds.bottom * 0.6)
        );

        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(6);
        if (level != 0) {
            // The sweep is in degrees, measured clockwise from the 3 o'clock position; level 2500
            // gives 2500 * 360 / 10000 = 90.
            canvas.drawArc(rect, 0, level * 360 / maxLevel, false, mPaint);
        }
    }
}
