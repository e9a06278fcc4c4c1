// Stand-in for loading-dots 1.0.x com.eyalbira.loadingdots.LoadingDots (library not served by any registry):
// three dots in the theme's accent colour that jump one after the other while the view is attached, until
// stopAnimation(); startAnimation() starts them again.
package com.eyalbira.loadingdots;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LoadingDots extends View {
    private static final int DOTS = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize, jump;
    private ValueAnimator animator;
    private float phase; // 0..1 over one round of jumps

    public LoadingDots(Context context) {
        this(context, null);
    }

    /**
     * Only the base View reads attrs here. The library's own dot attributes (count, colour, size,
     * jump height, durations, auto play) are ignored, while the library applies them from the
     * layout; this stub always draws three 8dp dots in the accent colour and starts on attach.
     */
    public LoadingDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotSize = 8 * density;
        jump = 6 * density;
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        paint.setColor(a.getColor(0, Color.GRAY));
        a.recycle();
    }

    public void startAnimation() {
        if (animator != null) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        phase = 0f;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) (DOTS * dotSize * 2) + getPaddingLeft() + getPaddingRight();
        int h = (int) (dotSize + 2 * jump) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) DOTS;
        float baseY = getHeight() - getPaddingBottom() - jump - dotSize / 2f;
        for (int i = 0; i < DOTS; i++) {
            // dot i jumps during its own share of the round (an arc up and down)
            float t = phase * (DOTS + 1) - i;
            float lift = animator != null && t > 0f && t < 1f ? (float) Math.sin(Math.PI * t) * jump : 0f;
            canvas.drawCircle(getPaddingLeft() + step * (i + 0.5f), baseY - lift, dotSize / 2f, paint);
        }
    }
}
