// Stand-in for RadioRealButton 2.x co.ceryle.radiorealbutton.RadioRealButtonGroup (library not served by any
// registry): a row of RadioRealButton children sharing the width, one of them selected. It draws a border and a
// selector behind the selected button (sliding when animated), moves the selection on a click and tells its
// listener.
package co.ceryle.radiorealbutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RadioRealButtonGroup extends LinearLayout {

    public interface OnClickedButtonListener {
        void onClickedButton(RadioRealButton button, int position);
    }

    private final List<RadioRealButton> buttons = new ArrayList<>();
    private OnClickedButtonListener listener;
    private int position = 0;
    private int selections = 0;
    private float selectorPosition = 0f; // in buttons, may be between two while sliding
    private ValueAnimator slide;
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float corner;

    public RadioRealButtonGroup(Context context) {
        this(context, null);
    }

    public RadioRealButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        corner = 4 * density;
        selectorPaint.setColor(Color.GRAY);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (!(child instanceof RadioRealButton)) return;
        final RadioRealButton button = (RadioRealButton) child;
        buttons.add(button);
        button.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        button.setOnClickListener(v -> makeSelection(buttons.indexOf(button), true, true));
    }

    public List<RadioRealButton> getButtons() {
        return buttons;
    }

    public int getPosition() {
        return position;
    }

    public void setOnClickedButtonListener(OnClickedButtonListener listener) {
        this.listener = listener;
    }

    /** Selects the button at position without telling the listener. */
    public void setPosition(int position, boolean hasAnimation) {
        makeSelection(position, false, hasAnimation);
    }

    /**
     * Selects the button at position. A touch tells the listener first, while getPosition() still
     * gives the old selection; if the listener makes a selection of its own, that one stays.
     */
    public void makeSelection(int position, boolean isToggledByTouch, boolean hasAnimation) {
        if (position < 0 || position >= buttons.size()) return;
        if (isToggledByTouch && listener != null) {
            int before = selections;
            listener.onClickedButton(buttons.get(position), position);
            if (selections != before) return;
        }
        selections++;
        this.position = position;
        if (slide != null) slide.cancel();
        if (hasAnimation && isAttachedToWindow()) {
            slide = ValueAnimator.ofFloat(selectorPosition, position);
            slide.setDuration(300);
            slide.addUpdateListener(a -> {
                selectorPosition = (float) a.getAnimatedValue();
                invalidate();
            });
            slide.start();
        } else {
            selectorPosition = position;
            invalidate();
        }
    }

    public void setSelectorColor(int color) {
        selectorPaint.setColor(color);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // selector and border under the buttons, whose text and icons are drawn on top
        if (!buttons.isEmpty()) {
            float inset = borderPaint.getStrokeWidth() / 2f;
            float width = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) buttons.size();
            float left = getPaddingLeft() + selectorPosition * width;
            canvas.drawRoundRect(new RectF(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom()),
                    corner, corner, selectorPaint);
            canvas.drawRoundRect(new RectF(inset, inset, getWidth() - inset, getHeight() - inset), corner, corner, borderPaint);
        }
        super.dispatchDraw(canvas);
    }
}
