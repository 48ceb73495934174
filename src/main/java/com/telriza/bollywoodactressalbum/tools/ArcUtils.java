package com.telriza.bollywoodactressalbum.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Arcs of a circle given by its centre and radius, angles in degrees (0 = three o'clock, clockwise).
 */
public final class ArcUtils {

    private ArcUtils() {
    }

    public static void drawArc(Canvas canvas, PointF circleCenter, float circleRadius, float startAngle, float sweepAngle, Paint paint) {
        RectF oval = new RectF(circleCenter.x - circleRadius, circleCenter.y - circleRadius,
                circleCenter.x + circleRadius, circleCenter.y + circleRadius);
        canvas.drawArc(oval, startAngle, sweepAngle, false, paint);
    }
}
