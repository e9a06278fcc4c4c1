// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.charts.PieChart (library not served by any
// registry): a view that draws the slices of its PieData (hole, transparent ring, centre text, labels, legend),
// animates them in, turns by drag with deceleration, selects a slice on tap and reports gestures.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class PieChart extends View {
    private PieData data;
    private final Legend legend = new Legend();
    /**
     * The description is stored but onDraw never draws it, unlike the library, which draws the
     * description text in a corner of the chart.
     */
    private final Description description = new Description();
    private String noDataText = "No chart data available.";
    private CharSequence centerText = "";
    private Typeface centerTextTypeface;
    private float centerTextSize = 12f; // dp
    private boolean drawCenterText = true, drawHole = true, drawEntryLabels = true, usePercentValues = false;
    private boolean rotationEnabled = true, highlightPerTap = true;
    private float holeRadius = 50f, transparentCircleRadius = 55f; // percent of the pie radius
    private int transparentCircleAlpha = 100, transparentCircleColor = Color.WHITE, holeColor = Color.WHITE;
    private float rotationAngle = 270f, frictionCoef = 0.9f, phaseY = 1f;
    private int highlighted = -1;
    private OnChartValueSelectedListener valueListener;
    private OnChartGestureListener gestureListener;

    private final RectF circleBox = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private GestureDetector detector;
    private ChartGesture lastGesture = ChartGesture.NONE;
    private boolean rotating;
    private float downX, downY, grabAngle, lastAngle, angularVelocity; // velocity in degrees per ms
    private long lastMoveTime;

    public PieChart(Context context) {
        super(context);
        init(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                lastGesture = ChartGesture.SINGLE_TAP;
                if (gestureListener != null) gestureListener.onChartSingleTapped(e);
                if (highlightPerTap) selectSlice(indexAt(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                lastGesture = ChartGesture.DOUBLE_TAP;
                if (gestureListener != null) gestureListener.onChartDoubleTapped(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                lastGesture = ChartGesture.LONG_PRESS;
                if (gestureListener != null) gestureListener.onChartLongPressed(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!rotating) lastGesture = ChartGesture.FLING; // releasing a turn stays a turn
                if (gestureListener != null) gestureListener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }
        });
    }

    public void setData(PieData data) {
        this.data = data;
        highlighted = -1;
        invalidate();
    }

    public Legend getLegend() { return legend; }

    public Description getDescription() { return description; }

    public void setNoDataText(String text) { noDataText = text; invalidate(); }

    public void setCenterText(CharSequence text) { centerText = text == null ? "" : text; invalidate(); }

    public void setCenterTextTypeface(Typeface typeface) { centerTextTypeface = typeface; }

    /** Size in dp. */
    public void setCenterTextSize(float size) { centerTextSize = size; }

    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }

    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }

    /** Radii in percent of the pie radius. */
    public void setHoleRadius(float percent) { holeRadius = percent; }

    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }

    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }

    public void setTransparentCircleColor(int color) { transparentCircleColor = color; }

    public void setDrawEntryLabels(boolean enabled) { drawEntryLabels = enabled; }

    /** Slice values are shown as their share of the total (in percent) instead of as given. */
    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }

    public void setRotationAngle(float angle) { rotationAngle = (angle % 360f + 360f) % 360f; invalidate(); }

    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }

    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTap = enabled; }

    /** How much of the turning speed is kept from one frame to the next after a drag, 0 to 0.999. */
    public void setDragDecelerationFrictionCoef(float coef) { frictionCoef = Math.max(0f, Math.min(0.999f, coef)); }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { valueListener = l; }

    public void setOnChartGestureListener(OnChartGestureListener l) { gestureListener = l; }

    /** Pulls out the slice at the first index given; null or empty clears the selection. */
    public void highlightValues(int[] indices) {
        // This takes slice indices and keeps only the first. The library's highlightValues takes
        // Highlight objects instead and can highlight several values.
        highlighted = indices == null || indices.length == 0 ? -1 : indices[0];
        invalidate();
    }

    /** Grows the slices from nothing to their full angles along the easing curve. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        PieDataSet set = data != null ? data.getDataSet() : null;
        if (set == null || set.getValueSum() <= 0f) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(null);
            textPaint.setColor(Color.GRAY);
            textPaint.setTextSize(Utils.convertDpToPixel(12f));
            canvas.drawText(noDataText == null ? "" : noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        RectF area = legend.draw(canvas, set, new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()));
        float shift = Utils.convertDpToPixel(set.getSelectionShift());
        float radius = Math.max(0f, Math.min(area.width(), area.height()) / 2f - shift);
        circleBox.set(area.centerX() - radius, area.centerY() - radius, area.centerX() + radius, area.centerY() + radius);
        List<PieEntry> entries = set.getEntries();
        float sum = set.getValueSum();
        int slices = 0;
        for (PieEntry e : entries) if (e.getValue() != 0f) slices++;
        float gapAngle = slices > 1 && radius > 0 ? (float) Math.toDegrees(Utils.convertDpToPixel(set.getSliceSpace()) / radius) : 0f;

        paint.setStyle(Paint.Style.FILL);
        float angle = rotationAngle;
        RectF box = new RectF();
        for (int i = 0; i < entries.size(); i++) {
            float sweep = Math.abs(entries.get(i).getValue()) / sum * 360f * phaseY;
            if (sweep > gapAngle) {
                box.set(circleBox);
                if (i == highlighted) {
                    double mid = Math.toRadians(angle + sweep / 2f);
                    box.offset((float) Math.cos(mid) * shift, (float) Math.sin(mid) * shift);
                }
                paint.setColor(set.getColor(i));
                canvas.drawArc(box, angle + gapAngle / 2f, sweep - gapAngle, true, paint);
            }
            angle += sweep;
        }
        float cx = circleBox.centerX(), cy = circleBox.centerY();
        if (drawHole) {
            if (transparentCircleRadius > holeRadius && transparentCircleAlpha > 0) {
                paint.setColor(transparentCircleColor);
                paint.setAlpha(transparentCircleAlpha);
                canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
            }
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }
        drawSliceTexts(canvas, set, sum, radius);
        if (drawCenterText && centerText.length() > 0) {
            int width = (int) ((drawHole ? radius * holeRadius / 100f : radius) * 2f * 0.8f);
            if (width <= 0) return;
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.BLACK);
            textPaint.setTypeface(centerTextTypeface);
            textPaint.setTextSize(Utils.convertDpToPixel(centerTextSize));
            StaticLayout layout = StaticLayout.Builder.obtain(centerText, 0, centerText.length(), textPaint, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            canvas.save();
            canvas.translate(cx - width / 2f, cy - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /** Value (when the data set draws values) and label (when entry labels are on) in the middle of each slice. */
    private void drawSliceTexts(Canvas canvas, PieDataSet set, float sum, float radius) {
        boolean drawValues = set.isDrawValuesEnabled();
        if (!drawValues && !drawEntryLabels) return;
        float textRadius = drawHole ? radius * (1f + holeRadius / 100f) / 2f : radius * 0.7f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        float angle = rotationAngle;
        List<PieEntry> entries = set.getEntries();
        for (PieEntry e : entries) {
            float sweep = Math.abs(e.getValue()) / sum * 360f * phaseY;
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = circleBox.centerX() + (float) Math.cos(mid) * textRadius;
            float y = circleBox.centerY() + (float) Math.sin(mid) * textRadius;
            angle += sweep;
            if (sweep == 0f) continue;
            // Here the label is drawn above the value. The library draws the value at the slice's
            // text point and the label one line below it.
            if (drawEntryLabels && e.getLabel() != null) {
                textPaint.setColor(Color.WHITE);
                textPaint.setTypeface(null);
                textPaint.setTextSize(Utils.convertDpToPixel(13f));
                canvas.drawText(e.getLabel(), x, y, textPaint);
                y += textPaint.getFontSpacing();
            }
            if (drawValues) {
                textPaint.setColor(data.getValueTextColor());
                textPaint.setTypeface(data.getValueTypeface());
                textPaint.setTextSize(Utils.convertDpToPixel(data.getValueTextSize()));
                float value = usePercentValues ? e.getValue() / sum * 100f : e.getValue();
                canvas.drawText(data.formatValue(value), x, y, textPaint);
            }
        }
    }

    /** Index of the slice under the point, or -1 (outside the ring, in the hole, or no data). */
    private int indexAt(float x, float y) {
        if (data == null || circleBox.isEmpty()) return -1;
        float radius = circleBox.width() / 2f;
        double distance = Math.hypot(x - circleBox.centerX(), y - circleBox.centerY());
        if (distance > radius || (drawHole && distance < radius * holeRadius / 100f)) return -1;
        float a = ((angleAt(x, y) - rotationAngle) % 360f + 360f) % 360f;
        PieDataSet set = data.getDataSet();
        float sum = set.getValueSum(), end = 0f;
        for (int i = 0; i < set.getEntries().size(); i++) {
            end += Math.abs(set.getEntries().get(i).getValue()) / sum * 360f * phaseY;
            if (a < end) return i;
        }
        return -1;
    }

    /** A tap on the selected slice or outside the pie clears the selection; a tap on another slice selects it. */
    private void selectSlice(int index) {
        if (index < 0 || index == highlighted) {
            highlighted = -1;
            if (valueListener != null) valueListener.onNothingSelected();
        } else {
            highlighted = index;
            // The second argument passed here is the slice index, whereas the library's
            // onValueSelected receives a Highlight object as its second argument.
            if (valueListener != null) valueListener.onValueSelected(data.getDataSet().getEntries().get(index), index);
        }
        invalidate();
    }

    /** Angle of the point around the pie centre, clockwise from 3 o'clock as the canvas draws arcs. */
    private float angleAt(float x, float y) {
        return (float) ((Math.toDegrees(Math.atan2(y - circleBox.centerY(), x - circleBox.centerX())) + 360.0) % 360.0);
    }

    private final Runnable decelerate = new Runnable() {
        @Override
        public void run() {
            angularVelocity *= frictionCoef;
            if (Math.abs(angularVelocity) < 0.001f) return;
            setRotationAngle(rotationAngle + angularVelocity * 16f);
            postOnAnimation(this);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (data == null) return super.onTouchEvent(e);
        detector.onTouchEvent(e);
        float angle = angleAt(e.getX(), e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(decelerate);
                angularVelocity = 0f;
                rotating = false;
                lastGesture = ChartGesture.NONE;
                downX = e.getX();
                downY = e.getY();
                grabAngle = angle - rotationAngle;
                lastAngle = angle;
                lastMoveTime = e.getEventTime();
                if (gestureListener != null) gestureListener.onChartGestureStart(e, lastGesture);
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotationEnabled && (rotating || Math.hypot(e.getX() - downX, e.getY() - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    rotating = true;
                    lastGesture = ChartGesture.ROTATE;
                    long dt = e.getEventTime() - lastMoveTime;
                    if (dt > 0) angularVelocity = ((angle - lastAngle + 540f) % 360f - 180f) / dt;
                    lastAngle = angle;
                    lastMoveTime = e.getEventTime();
                    setRotationAngle(angle - grabAngle);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (rotating) postOnAnimation(decelerate);
                if (gestureListener != null) gestureListener.onChartGestureEnd(e, lastGesture);
                break;
        }
        return true;
    }
}
