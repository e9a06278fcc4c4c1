// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.components.Legend (library not served by any
// registry): a colour square and the label of each slice, placed by alignment, orientation and direction.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out and draws the legend of one pie data set. Each entry becomes a coloured square plus its
 * label, and entries are grouped into lines: one per entry when vertical, or wrapped to the area
 * width when word wrap is on. The block is placed by the alignments, and draw returns the area
 * minus the legend's band. In the library a LegendRenderer draws the legend and the chart computes
 * the offsets; this stub does both itself.
 */
public class Legend {

    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    public enum LegendDirection { LEFT_TO_RIGHT, RIGHT_TO_LEFT }

    private static final float FORM_SIZE = 8f, FORM_TO_TEXT = 4f, OFFSET = 5f;

    private boolean enabled = true;
    private boolean wordWrap = false;
    private LegendHorizontalAlignment horizontal = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment vertical = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private LegendDirection direction = LegendDirection.LEFT_TO_RIGHT;
    private float xEntrySpace = 6f, yEntrySpace = 0f, textSize = 10f;
    private int textColor = Color.BLACK;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setWordWrapEnabled(boolean enabled) { wordWrap = enabled; }

    public void setHorizontalAlignment(LegendHorizontalAlignment a) { horizontal = a; }

    public void setVerticalAlignment(LegendVerticalAlignment a) { vertical = a; }

    public void setOrientation(LegendOrientation o) { orientation = o; }

    public void setDirection(LegendDirection d) { direction = d; }

    /** Spaces and text size in dp. */
    public void setXEntrySpace(float space) { xEntrySpace = space; }

    public void setYEntrySpace(float space) { yEntrySpace = space; }

    public void setTextSize(float size) { textSize = size; }

    public void setTextColor(int color) { textColor = color; }

    /**
     * Draws the legend of the slices inside area (when enabled) and returns the part of area left
     * for the chart.
     */
    public RectF draw(Canvas canvas, PieDataSet set, RectF area) {
        RectF rest = new RectF(area);
        if (!enabled || set == null || set.getEntries().isEmpty()) return rest;
        float form = Utils.convertDpToPixel(FORM_SIZE), gap = Utils.convertDpToPixel(FORM_TO_TEXT);
        float xSpace = Utils.convertDpToPixel(xEntrySpace), ySpace = Utils.convertDpToPixel(yEntrySpace);
        float offset = Utils.convertDpToPixel(OFFSET);
        paint.setTextSize(Utils.convertDpToPixel(textSize));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = Math.max(form, fm.descent - fm.ascent);

        // Split the entries into lines: one per entry when vertical, wrapped to the width when asked.
        List<PieEntry> entries = set.getEntries();
        List<List<Integer>> lines = new ArrayList<>();
        List<Float> lineWidths = new ArrayList<>();
        float maxLine = area.width() - 2 * offset;
        for (int i = 0; i < entries.size(); i++) {
            float w = entryWidth(entries.get(i), form, gap);
            int last = lines.size() - 1;
            boolean newLine = last < 0 || orientation == LegendOrientation.VERTICAL
                    || (wordWrap && lineWidths.get(last) + xSpace + w > maxLine);
            if (newLine) {
                lines.add(new ArrayList<Integer>());
                lineWidths.add(w);
            } else {
                lineWidths.set(last, lineWidths.get(last) + xSpace + w);
            }
            lines.get(lines.size() - 1).add(i);
        }
        float blockWidth = 0f;
        for (float w : lineWidths) blockWidth = Math.max(blockWidth, w);
        float blockHeight = lines.size() * lineHeight + (lines.size() - 1) * ySpace;

        float top = vertical == LegendVerticalAlignment.TOP ? area.top + offset
                : vertical == LegendVerticalAlignment.BOTTOM ? area.bottom - offset - blockHeight
                : area.centerY() - blockHeight / 2;
        boolean rtl = direction == LegendDirection.RIGHT_TO_LEFT;
        paint.setTextAlign(Paint.Align.LEFT);
        for (int l = 0; l < lines.size(); l++) {
            float lineWidth = orientation == LegendOrientation.VERTICAL ? blockWidth : lineWidths.get(l);
            float x = horizontal == LegendHorizontalAlignment.LEFT ? area.left + offset
                    : horizontal == LegendHorizontalAlignment.RIGHT ? area.right - offset - lineWidth
                    : area.centerX() - lineWidth / 2;
            float y = top + l * (lineHeight + ySpace);
            List<Integer> line = lines.get(l);
            for (int k = 0; k < line.size(); k++) {
                // Right to left: the entries run from the right end, each with its square after the text.
                int i = line.get(rtl ? line.size() - 1 - k : k);
                PieEntry e = entries.get(i);
                float w = entryWidth(e, form, gap);
                float formX = rtl ? x + w - form : x;
                float textX = rtl ? x : x + form + gap;
                paint.setColor(set.getColor(i));
                // Every form here is a filled square, whereas the library's Legend also offers
                // other form shapes, with square as its default.
                canvas.drawRect(formX, y + (lineHeight - form) / 2, formX + form, y + (lineHeight + form) / 2, paint);
                if (e.getLabel() != null) {
                    paint.setColor(textColor);
                    canvas.drawText(e.getLabel(), textX, y + (lineHeight - fm.descent - fm.ascent) / 2, paint);
                }
                x += w + xSpace;
            }
        }

        // What the legend takes is no longer free for the chart.
        if (orientation == LegendOrientation.HORIZONTAL) {
            if (vertical == LegendVerticalAlignment.TOP) rest.top += blockHeight + offset;
            if (vertical == LegendVerticalAlignment.BOTTOM) rest.bottom -= blockHeight + offset;
        } else {
            if (horizontal == LegendHorizontalAlignment.LEFT) rest.left += blockWidth + offset;
            if (horizontal == LegendHorizontalAlignment.RIGHT) rest.right -= blockWidth + offset;
        }
        return rest;
    }

    private float entryWidth(PieEntry e, float form, float gap) {
        return e.getLabel() == null ? form : form + gap + paint.measureText(e.getLabel());
    }
}
