// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart (the library is not
// served by any repository we reach). Only what NeX calls: a plain View that draws its data sets
// as lines, scaled into the axis ranges, with no touch gestures.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {

    // Same smoothing as the library's cubic mode.
    private static final float CUBIC_INTENSITY = 0.2f;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridBackgroundPaint = new Paint();
    private final Path path = new Path();
    private final RectF content = new RectF();

    private LineData data;
    private boolean customViewPortOffsets = false;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private boolean drawGridBackground = false;
    private final float density;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(10f * density);
        gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
    }

    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        customViewPortOffsets = true;
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * The stand-in chart has no touch gestures, so it never scales either way.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * Setting null data throws a NullPointerException here in notifyDataSetChanged, unlike the
     * library, which accepts null and shows its no-data text.
     */
    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineData getLineData() {
        return data;
    }

    /**
     * Takes in changes to the data sets' entries: recomputes the data range and the axes that
     * follow it. Call invalidate afterwards to redraw.
     */
    public void notifyDataSetChanged() {
        data.calcMinMax();
        xAxis.calculate(data.getXMin(), data.getXMax());
        // Both y axes take exactly the data's minimum and maximum in this stub, unlike the
        // library, whose YAxis adds 10% spacing above and below the data by default.
        axisLeft.calculate(data.getYMin(), data.getYMax());
        axisRight.calculate(data.getYMin(), data.getYMax());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (customViewPortOffsets) {
            content.set(offsetLeft, offsetTop, getWidth() - offsetRight, getHeight() - offsetBottom);
        } else {
            // The library's default: a 15dp margin all round.
            float margin = 15f * density;
            // The library grows these offsets to make room for axis labels and the legend; this
            // stub keeps the fixed margin whatever is drawn.
            content.set(margin, margin, getWidth() - margin, getHeight() - margin);
        }

        if (drawGridBackground) {
            canvas.drawRect(content, gridBackgroundPaint);
        }

        if (data == null) {
            return;
        }

        // No x axis is ever drawn in this stub, unlike the library, which draws x labels along the
        // top by default.
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);

        for (ILineDataSet set : data.getDataSets()) {
            // As in the library, data sets follow the left axis's range by default.
            drawDataSet(canvas, set, axisLeft);
        }

        if (legend.isEnabled()) {
            drawLegend(canvas);
        }

        if (description.isEnabled()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - 5f * density, getHeight() - 5f * density, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private float toX(float x) {
        float range = xAxis.mAxisMaximum - xAxis.mAxisMinimum;
        if (range == 0f) {
            return content.left;
        }
        return content.left + (x - xAxis.mAxisMinimum) / range * content.width();
    }

    private float toY(float y, YAxis yAxis) {
        float range = yAxis.mAxisMaximum - yAxis.mAxisMinimum;
        if (range == 0f) {
            return content.centerY();
        }
        return content.bottom - (y - yAxis.mAxisMinimum) / range * content.height();
    }

    private void drawYAxis(Canvas canvas, YAxis yAxis, boolean left) {
        if (!yAxis.isEnabled()) {
            return;
        }

        if (yAxis.isDrawZeroLineEnabled()) {
            linePaint.setColor(Color.GRAY);
            linePaint.setStrokeWidth(density);
            float zero = toY(0f, yAxis);
            canvas.drawLine(content.left, zero, content.right, zero, linePaint);
        }

        // Only the axis maximum and minimum are labelled here, with no grid or axis lines, unlike
        // the library's evenly spaced labels and grid.
        if (yAxis.isDrawLabelsEnabled()) {
            textPaint.setTextAlign(left ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float x = left ? content.left : content.right;
            canvas.drawText(String.valueOf(yAxis.mAxisMaximum), x, content.top - textPaint.ascent(), textPaint);
            canvas.drawText(String.valueOf(yAxis.mAxisMinimum), x, content.bottom - textPaint.descent(), textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, YAxis yAxis) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }

        path.reset();
        Entry prev = set.getEntryForIndex(0);
        path.moveTo(toX(prev.getX()), toY(prev.getY(), yAxis));
        for (int i = 1; i < count; i++) {
            Entry cur = set.getEntryForIndex(i);
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                // Control points follow the slope through the neighbouring entries.
                Entry prevPrev = set.getEntryForIndex(Math.max(i - 2, 0));
                Entry next = set.getEntryForIndex(Math.min(i + 1, count - 1));
                float prevDx = (toX(cur.getX()) - toX(prevPrev.getX())) * CUBIC_INTENSITY;
                float prevDy = (toY(cur.getY(), yAxis) - toY(prevPrev.getY(), yAxis)) * CUBIC_INTENSITY;
                float curDx = (toX(next.getX()) - toX(prev.getX())) * CUBIC_INTENSITY;
                float curDy = (toY(next.getY(), yAxis) - toY(prev.getY(), yAxis)) * CUBIC_INTENSITY;
                path.cubicTo(toX(prev.getX()) + prevDx, toY(prev.getY(), yAxis) + prevDy,
                        toX(cur.getX()) - curDx, toY(cur.getY(), yAxis) - curDy,
                        toX(cur.getX()), toY(cur.getY(), yAxis));
            } else {
                path.lineTo(toX(cur.getX()), toY(cur.getY(), yAxis));
            }
            prev = cur;
        }

        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(set.getLineWidth() * density);
        canvas.save();
        canvas.clipRect(content);
        canvas.drawPath(path, linePaint);
        canvas.restore();

        fillPaint.setColor(set.getColor());
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = toX(e.getX());
            float y = toY(e.getY(), yAxis);
            if (set.isDrawCirclesEnabled()) {
                canvas.drawCircle(x, y, 4f * density, fillPaint);
            }
            if (data.isDrawValuesEnabled()) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                // Values print with String.valueOf here, unlike the library, which formats them to
                // a fixed number of decimals.
                canvas.drawText(String.valueOf(e.getY()), x, y - 5f * density, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
        }
    }

    private void drawLegend(Canvas canvas) {
        float x = 5f * density;
        float y = getHeight() - 5f * density;
        float box = textPaint.getTextSize();
        for (ILineDataSet set : data.getDataSets()) {
            String label = set.getLabel();
            if (label == null || label.isEmpty()) {
                continue;
            }
            fillPaint.setColor(set.getColor());
            canvas.drawRect(x, y - box, x + box, y, fillPaint);
            x += box + 3f * density;
            canvas.drawText(label, x, y, textPaint);
            x += textPaint.measureText(label) + 8f * density;
        }
    }
}
