/*
 * A ViewPager whose swiping can be turned off. When swipeable is false, both touch hooks return
 * false, so the pager neither intercepts nor consumes touches and pages stay put. When it is true,
 * the stock handling runs, but an IllegalArgumentException thrown inside it is swallowed and the
 * event is treated as unhandled.
 */
package com.quavitec.intelligent.privacy.sentinel.pagers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ProgressiveViewPager extends ViewPager {
    /**
     * Boxed and public, so it can be set directly or through setSwipeable. A null value would fail
     * on unboxing in both touch handlers.
     */
    public Boolean swipeable = true;
    public ProgressiveViewPager(Context context) {
        super(context);
    }

    public ProgressiveViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeable) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException ignored) {
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(swipeable){
            try {
                // Runs once per gesture, on the up event that reaches the pager while swipeable,
                // before the pager handles it.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return super.onTouchEvent(ev);
            } catch (IllegalArgumentException ignored) {
            }
            return false;
        }
        return false;
    }

    /**
     * Delegates unchanged. onTouchEvent calls it on each up event, so click listeners and
     * accessibility click actions still fire.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setSwipeable(Boolean swipeable) {
        this.swipeable = swipeable;
    }
}
