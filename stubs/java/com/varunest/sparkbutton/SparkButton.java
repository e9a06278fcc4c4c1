// Stand-in for sparkbutton 1.0.x com.varunest.sparkbutton.SparkButton (library not served by any registry):
// an image (android:src) that, on playAnimation() or a touch when pressOnTouch is on, pops and throws a ring
// of sparks outwards; clearAnimation() stops it.
package com.varunest.sparkbutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class SparkButton extends ImageView {
    private static final int SPARKS = 8;
    private static final int[] COLORS = {0xFFFFC107, 0xFFFF5722};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean pressOnTouch = true;
    private ValueAnimator animator;
    private float progress = -1f; // -1 while no animation runs

    public SparkButton(Context context) {
        this(context, null);
    }

    public SparkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    /** When on, releasing a touch on the button plays the animation. */
    public void pressOnTouch(boolean pressOnTouch) {
        this.pressOnTouch = pressOnTouch;
    }

    public void playAnimation() {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            // the icon swells and settles back
            float scale = 1f + 0.2f * (float) Math.sin(Math.PI * progress);
            setScaleX(scale);
            setScaleY(scale);
            if (progress >= 1f) {
                reset();
            }
            invalidate();
        });
        animator.start();
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        reset();
    }

    private void reset() {
        progress = -1f;
        setScaleX(1f);
        setScaleY(1f);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pressOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) {
            playAnimation();
        }
        return super.onTouchEvent(event) || pressOnTouch;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress < 0f) return;
        // sparks fly from the middle to the edge, shrinking as they go
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float reach = Math.min(cx, cy) * (0.3f + 0.7f * progress);
        float size = Math.min(cx, cy) * 0.12f * (1f - progress);
        for (int i = 0; i < SPARKS; i++) {
            double a = 2 * Math.PI * i / SPARKS;
            paint.setColor(COLORS[i % COLORS.length]);
            canvas.drawCircle(cx + (float) Math.cos(a) * reach, cy + (float) Math.sin(a) * reach, size, paint);
        }
    }
}
