/*
 * Draws one field total as a horizontal bar with target markers. Both setTotal and onSizeChanged
 * call layout. layout recomputes a linear mapping from values to x positions and rebuilds the
 * background, bar and marker paths, so onDraw only paints the paths that are ready. The mapping
 * runs right to left when the field displays the remaining amount. The paints switch between the
 * good and bad sets depending on whether the total is on target.
 */
package com.rarepebble.dietdiary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.model.FieldTotal;
import com.rarepebble.dietdiary.util.Resources;

/**
 * Visualises a field total against its targets:
 * - minimum target (if applicable, drawn as a marker)
 * - maximum target (if applicable, drawn as a marker)
 * - current total as a bar starting at the max target when displaying the remaining amount.
 * Otherwise the bar starts at origin.
 */
public class TotalView extends View {
    private final Resources.BarPaints barPaints;
    private final float strokeWidth;
    private final float barChunkGap;
    private final Paint markerPaint;

    private final Path background = new Path();
    private final Path baseMarker = new Path();
    private final Path minMarker = new Path();
    private final Path maxMarker = new Path();
    private final Path barPath = new Path();

    private float viewWidth;
    private float markerWidth;
    private float viewHeight;

    /**
     * valueOffset and scale define mapPos: x = start + (value + valueOffset) * scale.
     */
    private float valueOffset;
    private float scale;
    private FieldTotal total;
    private Paint bgndPaint;
    private Paint barPaint;
    private boolean showDiscreteUnits;

    public TotalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaints = new Resources.BarPaints(context);
        bgndPaint = barPaints.bgndPaintGood;
        barPaint = barPaints.barPaintGood;
        strokeWidth = dipToPixels(context, 2);
        barChunkGap = dipToPixels(context, 2);

        markerPaint = new Paint();
        markerPaint.setColor(0xFF808080);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(strokeWidth);
    }

    private float dipToPixels(Context context, int dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    public void setTotal(FieldTotal total, boolean isAverage) {
        this.total = total;
        // An average is never drawn as discrete units, even when the total would otherwise use
        // them.
        this.showDiscreteUnits = !isAverage && total.shouldDisplayDiscreteUnits();
        layout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.viewWidth = w;
        // The marker width is a third of the view height, and the same line stores that height in
        // viewHeight.
        this.markerWidth = (viewHeight = h) / 3;
        layout();
    }

    private void layout() {
        // Until setTotal is called, nothing is computed and every path stays empty, so onDraw
        // paints nothing visible.
        if (total != null) {
            // Range to fit
            Field field = total.field;
            float value = (float) total.value;
            float maxTarget = (float) Math.max(field.targetMin, field.targetMax);
            float minTarget = (float) Math.min(field.targetMin, field.targetMax);
            float maxValue = Math.max(value, maxTarget);
            // The range always covers the value, both targets and zero. For example, value 80 with
            // targets 50 and 120 gives a range from 0 to 120.
            float minValue = Math.min(value, Math.min(0, minTarget));

            // Calculate x<->value transformation
            float maxMarkerShift = field.targetMax > 0 ? markerWidth : 0;
            float sign = field.displayRemaining ? -1 : 1;
            // For example, width 300, markerWidth 10, strokeWidth 5 and the range 0..120 give
            // scale (300-10-5)/120 = 2.375. The scale turns negative when the remaining amount is
            // displayed.
            scale = sign * (viewWidth - maxMarkerShift - strokeWidth) / (maxValue - minValue);
            valueOffset = -minValue;

            // Markers and bars
            baseMarker.rewind();
            // Direction 0 makes the base marker a straight vertical line at value zero.
            makeMarker(baseMarker, 0, 0);
            minMarker.rewind();
            // The min marker opens toward lower values and the max marker toward higher ones, so
            // the two chevrons face away from the target band. A target of zero gets no marker.
            if (field.targetMin != 0)
                makeMarker(minMarker, (float)field.targetMin, sign);
            maxMarker.rewind();
            if (field.targetMax != 0)
                makeMarker(maxMarker, (float)field.targetMax, -sign);
            // The value is passed in as makeBar's target parameter. The bar spans from zero to the
            // value, or from the max target to the value when the remaining amount is displayed.
            makeBar(barPath, field.displayRemaining, value, maxTarget);
            makeBackground(maxMarker, field.targetMax != 0);

            // Select colours
            bgndPaint = total.isOnTarget ? barPaints.bgndPaintGood : barPaints.bgndPaintBad;
            barPaint = total.isOnTarget ? barPaints.barPaintGood : barPaints.barPaintBad;
        }
    }

    private void makeBar(Path path, boolean displayRemaining, float target, float maxTarget) {
        float top = viewHeight / 4;
        float bottom = viewHeight * 3 / 4;
        if (!displayRemaining) {
            maxTarget = 0;
        }

        float left = Math.min(mapPos(maxTarget), mapPos(target));
        float right = Math.max(mapPos(maxTarget), mapPos(target));
        path.rewind();
        if (showDiscreteUnits) {
            // count is the whole number of units between the two ends, with any fraction cut off.
            // For example, a span of 3.7 gives 3 chunks, each a third of the width, each inset by
            // half the gap on each side. A count of 0 leaves the bar empty.
            int count = (int) Math.abs(target - maxTarget);
            for (int i=0; i<count; ++i) {
                float chunkWidth = (right - left) / count;
                float chunkLeft = left + barChunkGap / 2 + i * chunkWidth;
                float chunkRight = left - barChunkGap / 2 + (i+1) * chunkWidth;
                path.addRect(new RectF(chunkLeft, top, chunkRight, bottom), Path.Direction.CW);
            }
        } else {
            path.addRect(new RectF(left, top, right, bottom), Path.Direction.CW);
        }
    }

    /**
     * With a max target, the background starts from the max marker's chevron and runs lines back
     * to the zero position, so the shaded shape fills the region from zero to that marker. Without
     * one, it fills the whole view.
     */
    private void makeBackground(Path maxMarker, boolean hasMaxTarget) {
        background.rewind();
        if (hasMaxTarget) {
            background.addPath(maxMarker);
            float left = mapPos(0);
            background.lineTo(left, viewHeight);
            background.lineTo(left, 0);
        } else {
            background.addRect(0, 0, viewWidth, viewHeight, Path.Direction.CW);
        }
    }

    private void makeMarker(Path path, float value, float direction) {
        float bottom = viewHeight;
        float centre = viewHeight / 2;
        float offset = mapPos(value);
        path.moveTo(offset - direction * (markerWidth + strokeWidth / 2), 0);
        path.lineTo(offset - direction * strokeWidth / 2, centre);
        path.lineTo(offset - direction * (markerWidth + strokeWidth / 2), bottom);
    }

    private float mapPos(double val) {
        // With a positive scale, x starts half a stroke from the left edge; with a negative scale,
        // it starts half a stroke from the right edge and moves left. Continuing the example:
        // value 0 maps to 2.5 and value 120 maps to 287.5.
        return (scale < 0 ? viewWidth - strokeWidth / 2 : strokeWidth / 2) + (float)(val + valueOffset) * scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paint order layers the bar over the background and the markers over both.
        canvas.drawPath(background, bgndPaint);
        canvas.drawPath(barPath, barPaint);
        canvas.drawPath(baseMarker, markerPaint);
        canvas.drawPath(minMarker, markerPaint);
        canvas.drawPath(maxMarker, markerPaint);
    }
}
