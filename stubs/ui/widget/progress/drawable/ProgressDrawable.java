// Stand-in for the progress-drawable library class ui.widget.progress.drawable.ProgressDrawable (no registry
// serves it under this name): an indeterminate spinner drawable that draws a turning arc.
package ui.widget.progress.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class ProgressDrawable extends Drawable implements Animatable {
    /** Degrees per second at speed 1. */
    private static final float DEGREES_PER_SECOND = 360f;
    private static final float SWEEP = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final float speed;
    private final float strokeWidth;
    private boolean running;
    private long startTime;

    private ProgressDrawable(int color, float strokeWidth, float speed) {
        this.speed = speed;
        this.strokeWidth = strokeWidth;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        float angle = 0;
        if (running) {
            angle = (SystemClock.uptimeMillis() - startTime) / 1000f * DEGREES_PER_SECOND * speed % 360f;
        }
        canvas.drawArc(arcBounds, angle, SWEEP, false, paint);
        if (running) {
            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        float inset = strokeWidth / 2f + 0.5f;
        arcBounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public static class Builder {
        /** Cyan, the colour the game tints its spinner with. */
        private final int color = 0xFF00FFFF;
        private float speed = 1f;
        private float strokeWidth;

        public Builder(Context context) {
            // 4dp by default
            strokeWidth = 4f * context.getResources().getDisplayMetrics().density;
        }

        public Builder setSpeed(float speed) {
            this.speed = speed;
            return this;
        }

        public Builder setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public ProgressDrawable build() {
            return new ProgressDrawable(color, strokeWidth, speed);
        }
    }
}
