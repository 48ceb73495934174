/*
 * Fresco progress drawable that draws a red arc over a background ring at the center of its
 * bounds. Until a positive level arrives, a handler spins the arc by adding 1000 to the level
 * every 100 ms while it is visible and attached. onLevelChange then stops the spin, and the arc
 * follows the real level out of maxLevel 10000. setVisible stops the spin and restarts it when the
 * drawable is shown again.
 */
package com.telriza.bollywoodactressalbum.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.telriza.bollywoodactressalbum.tools.ArcUtils;

public class ImageLoadProgressBar extends ProgressBarDrawable {

  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int mLevel = 0;
  private int maxLevel = 10000;
  private Handler handler;
  private Runnable runnable;

  public ImageLoadProgressBar() {
    // Handler() binds to the looper of the constructing thread, so the drawable must be built on a
    // thread that has one.
    handler = new Handler();
    // Spins the arc until the real loading level arrives
    runnable = new Runnable() {
      public void run() {
        if (mLevel > maxLevel) {
          // Wraps past maxLevel: 10000 becomes 11000, then 1 plus 1000 gives 1001.
          mLevel = 1;
        }
        mLevel = mLevel + 1000;
        invalidateSelf();

        // Spins only while shown in a hierarchy; setVisible starts it again.
        if (isVisible() && getCallback() != null) {
          handler.postDelayed(this, 100);
        }
      }
    };
    scheduleSpin();
  }

  private void scheduleSpin() {
    handler.postDelayed(runnable, 100);
  }

  @Override
  public boolean setVisible(boolean visible, boolean restart) {
    // A view that goes stops the spin; until a positive level arrives it resumes when shown.
    handler.removeCallbacks(runnable);
    if (visible && getLevel() == 0) {
      scheduleSpin();
    }
    return super.setVisible(visible, restart);
  }

  @Override
  protected boolean onLevelChange(int level) {
    if (level > 0) {
      handler.removeCallbacks(runnable);
    }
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
    drawBar(canvas, mLevel, Color.RED);
  }

  private void drawBar(Canvas canvas, int level, int color) {
    final Rect bounds = getBounds();
    final RectF rect =
        new RectF(
            bounds.right * 0.4f,
            bounds.bottom * 0.4f,
            bounds.right * 0.6f,
            bounds.bottom * 0.6f);

    final float cx = (float) (bounds.right / 2);
    final float cy = (float) (bounds.bottom / 2);

    PointF c = new PointF(cx, cy);

    mPaint.setColor(color);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(10);

    if (level != 0) {
      // The sweep in degrees is level*360/maxLevel, so 2500 gives 90; the background pass with
      // maxLevel draws the full circle.
      ArcUtils.drawArc(canvas, c, 50, 0, level * 360 / maxLevel, mPaint);
    }
  }
}
