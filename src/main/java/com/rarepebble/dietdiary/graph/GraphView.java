/*
 * Draws a horizontally scrollable bar chart of one field's daily totals, with a moving-average
 * line, day and month labels, target lines, and curtains that hide partial columns at the edges.
 * XTransform maps day indices to x pixels from a scroll position, and YTransform maps values to y
 * pixels from the view height and the history's range. Both are built in onSizeChanged; until then
 * the graph is not drawn and touches go to the base View. Drags and flings move an OverScroller
 * whose position is published to the shared ScrollState, and changes made elsewhere rebuild
 * XTransform here. Taps report the day to DateTapListener and toggle a value readout on the y
 * axis.
 */
package com.rarepebble.dietdiary.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import com.rarepebble.dietdiary.Dates;
import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.model.FieldHistory;
import com.rarepebble.dietdiary.util.Resources;

import java.util.Observable;
import java.util.Observer;

public class GraphView extends View {

    static public final float daySpacingDip = 16;
    static public final float maxAveragingPeriod = 30;
    private static final float viewPaddingDip = 16;
    /**
     * Upper bound of the scroll position. Positions run from minOffsetPx() (negative) up to 0, and
     * 0 shows the most recent days.
     */
    private static final int maxOffsetPx = 0;
    private final float viewPaddingPx;
    private final float daySpacingPx;
    private final float barWidthPx;

    private final Resources.BarPaints barPaints;

    private final Paint axisPaint;
    private final Paint titleTextPaint;
    private final Paint xAxisTextPaint;
    private final Paint xAxisLeftTextPaint;
    private final Paint yAxisTextPaint;
    private final Paint curtainsPaint;
    private final Paint targetLinePaint;
    private final Paint touchHighlightPaint;
    private final Paint avgLinePaint;
    private final Paint avgLineShadowPaint;
    /**
     * Reused for every frame and rewound at the start of each drawGraph.
     */
    final Path avgLine = new Path();
    /**
     * Day index whose value is shown on the y axis, or -1 for none; toggled by showValueAt.
     */
    private int tappedDay = -1;
    /**
     * Column highlighted while a finger is down, or -1 for none.
     */
    private int touchedDayIndex = -1;

    private FieldHistory fieldHistory;
    private XTransform xTransform;
    private YTransform yTransform;
    private final ScrollState scrollState;
    private final DateTapListener dateTapListener;

    private GestureDetectorCompat gestureDetector;

    public GraphView(Context context, final FieldHistory fieldHistory, ScrollState scrollState, DateTapListener dateTapListener) {
        super(context);
        this.fieldHistory = fieldHistory;
        this.scrollState = scrollState;
        this.dateTapListener = dateTapListener;

        int backgroundColour = Resources.getColourForAttribute(context, android.R.attr.windowBackground);
        int primaryTextColour = Resources.getColourForAttribute(context, android.R.attr.textColorPrimary);
        int secondaryTextColour = Resources.getColourForAttribute(context, android.R.attr.textColorSecondary);

        barPaints = new Resources.BarPaints(context);

        avgLinePaint = new Paint();
        avgLinePaint.setColor(getResources().getColor(R.color.orange500));
        avgLinePaint.setStrokeWidth(Resources.dipToPixels(context, 2));
        avgLinePaint.setStrokeCap(Paint.Cap.ROUND);
        avgLinePaint.setAntiAlias(true);
        avgLinePaint.setStyle(Paint.Style.STROKE);

        // Wider, faint copy of the average line's paint, drawn under it as a shadow.
        avgLineShadowPaint = new Paint(avgLinePaint);
        avgLineShadowPaint.setColor(0x11000000);
        avgLineShadowPaint.setStrokeWidth(Resources.dipToPixels(context, 4));

        axisPaint = new Paint();
        axisPaint.setColor(0x80808080);
        axisPaint.setStrokeWidth(Resources.dipToPixels(context, 1));

        titleTextPaint = new Paint();
        titleTextPaint.setColor(primaryTextColour);
        titleTextPaint.setTextSize(Resources.dipToPixels(context, 24));
        titleTextPaint.setTextAlign(Paint.Align.CENTER);

        // Copies axisPaint, so target lines look like the axes.
        targetLinePaint = new Paint(axisPaint);

        xAxisTextPaint = new Paint();
        xAxisTextPaint.setColor(secondaryTextColour);
        xAxisTextPaint.setTextSize(Resources.dipToPixels(context, 12));
        xAxisTextPaint.setTextAlign(Paint.Align.CENTER);

        xAxisLeftTextPaint = new Paint(xAxisTextPaint);
        xAxisLeftTextPaint.setTextAlign(Paint.Align.LEFT);

        yAxisTextPaint = new Paint(xAxisTextPaint);
        yAxisTextPaint.setTextAlign(Paint.Align.RIGHT);

        viewPaddingPx = Resources.dipToPixels(context, viewPaddingDip);
        daySpacingPx = Resources.dipToPixels(context, daySpacingDip);
        barWidthPx = Resources.dipToPixels(context, 12);

        curtainsPaint = new Paint();
        curtainsPaint.setColor(backgroundColour);
        // Partly opaque background colour, so days under the curtains show faded rather than
        // hidden.
        curtainsPaint.setAlpha(0xd0);

        touchHighlightPaint = new Paint();
        touchHighlightPaint.setColor(getResources().getColor(R.color.graph_column_highlight));

        setupScrolling();
    }

    private void setupScrolling() {
        edgeEffectLeft = new EdgeEffect(getContext());
        edgeEffectRight = new EdgeEffect(getContext());

        final OverScroller scroller = new OverScroller(getContext());
        // A zero-length scroll followed by abort moves the scroller's current x to the shared
        // position without animating, so getCurrX starts from there.
        scroller.startScroll(scrollState.getScrollPos(), 0, 0, 0, 0);
        scroller.abortAnimation();

        scrollState.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // flingUpdate passes this view as the source to setScrollPos, and notifications
                // whose argument is this view are skipped here.
                if (arg != GraphView.this) {
                    scroller.startScroll(scrollState.getScrollPos(), 0, 0, 0, 0);
                    scroller.abortAnimation();
                    // Without data or before its first size the view has no transform yet, and
                    // onSizeChanged makes one at the shared position.
                    if (xTransform != null)
                        xTransform = new XTransform(xTransform.viewWidth, scrollState.getScrollPos());
                    invalidate();
                }
            }
        });

        // Runs once per animation frame. It advances the scroller, feeds the edge glows, publishes
        // the position, rebuilds XTransform and reposts itself while the scroller is still moving.
        // It is only posted from gestures, which onTouchEvent routes only once xTransform exists.
        final Runnable flingUpdate = new Runnable() {
            @Override
            public void run() {
                boolean keepGoing = scroller.computeScrollOffset();

                absorbAtEdges(scroller);

                int currX = scroller.getCurrX();
                // Whole days scrolled back from the latest; the cast truncates toward zero. For
                // example, with 16 px per day, -48 px gives 3 and -40 px gives 2.
                int daysOffset = -(int) (currX / daySpacingPx);
                scrollState.setScrollPos(currX, GraphView.this, daysOffset);
                xTransform = new XTransform(xTransform.viewWidth, scrollState.getScrollPos());
                invalidate();
                if (keepGoing) {
                    ViewCompat.postOnAnimation(GraphView.this, this);
                }
            }
        };

        gestureDetector = new GestureDetectorCompat(
                getContext(),
                new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent motionEvent) {
                        // Reports the column's centre x along with the day, then clears the press
                        // highlight and toggles the value readout for that day.
                        final int dayIndex = getDayIndex(motionEvent);
                        float touchedX = xTransform.transformDayIndex(dayIndex);
                        dateTapListener.onTap(dayIndex, touchedX);
                        endTapHighlight();
                        showValueAt(dayIndex);
                        invalidate();
                        return true;
                    }

                    @Override
                    public void onShowPress(MotionEvent motionEvent) {
                    }

                    @Override
                    public boolean onDown(MotionEvent motionEvent) {
                        // Returning true claims the down event for onTouchEvent, so the rest of
                        // the gesture reaches this view.
                        beginTapHighlight(getDayIndex(motionEvent));
                        // A touch (down event) will stop any existing fling.
                        scroller.forceFinished(true);
                        // Releasing the edge effects lets any glow left from an earlier pull fade
                        // out.
                        edgeEffectLeft.onRelease();
                        edgeEffectRight.onRelease();
                        ViewCompat.postInvalidateOnAnimation(GraphView.this);
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        endTapHighlight();
                        dateTapListener.onSwipe();
                        if (Math.abs(distanceX) > Math.abs(distanceY)) {
                            scrollHorizontally(distanceX);
                            return true;
                        } else {
                            return false;
                        }
                    }

                    // Adds the drag to the current position and clamps it to [minOffsetPx(), 0].
                    // If clamping leaves the position unchanged, the drag is against an edge and
                    // pulls that glow instead. For example, at 0 a drag of +10 gives min(0, 10) =
                    // 0, so the right edge is pulled. The zero-length scroll sets the position,
                    // and flingUpdate publishes it and redraws.
                    private void scrollHorizontally(float distanceX) {
                        int scrollX = scroller.getCurrX();
                        int newScrollX = Math.max(minOffsetPx(), Math.min(maxOffsetPx, (int) (scrollX + distanceX)));
                        if (newScrollX == scrollX) {
                            pullAtEdges(distanceX);
                        }
                        scroller.startScroll(newScrollX, 0, 0, 0, 0);
                        ViewCompat.postOnAnimation(GraphView.this, flingUpdate);
                    }

                    @Override
                    public void onLongPress(MotionEvent motionEvent) {
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        endTapHighlight();
                        // Only scroll horizontally.
                        if (Math.abs(velocityX) > Math.abs(velocityY)) {
                            // Velocity is negated because the scroll position moves opposite to
                            // the finger. The fling is bounded by the same range as drags.
                            scroller.fling(scroller.getCurrX(), 0, -(int) velocityX, 0, minOffsetPx(), maxOffsetPx, 0, 0);
                            ViewCompat.postOnAnimation(GraphView.this, flingUpdate);
                            return true;
                        } else {
                            // Leave it for bubbling up
                            return false;
                        }
                    }

                    private void beginTapHighlight(int dayIndex) {
                        touchedDayIndex = dayIndex;
                    }

                    private void endTapHighlight() {
                        touchedDayIndex = -1;
                        invalidate();
                    }

                    private int getDayIndex(MotionEvent motionEvent) {
                        final float touchedX = motionEvent.getAxisValue(MotionEvent.AXIS_X);
                        return xTransform.dayIndexFromX(touchedX);
                    }});

        // With long press off, a press held in place still ends in onSingleTapUp.
        gestureDetector.setIsLongpressEnabled(false);
    }

    private void showValueAt(int dayIndex) {
        // Tapping the day already shown clears the readout, and tapping any other day moves it
        // there.
        tappedDay = tappedDay == dayIndex ? -1 : dayIndex;
    }


    /**
     * Most negative scroll position, where the first history day sits at the left. For example,
     * 100 days with 20 bars at 16 px gives -(80 * 16) = -1280.
     */
    private int minOffsetPx() {
        return -(int) ((fieldHistory.dailyTotals.length - xTransform.maxBars) * daySpacingPx);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // With nothing drawn there is no day to touch or scroll, as in drawGraph.
        if (xTransform == null)
            return super.onTouchEvent(motionEvent);
        // Both the gesture detector and the base View get every event, and the event counts as
        // handled if either handles it.
        boolean handledByGestureDetector = gestureDetector.onTouchEvent(motionEvent);
        boolean handledBySuper = super.onTouchEvent(motionEvent);
        return handledByGestureDetector || handledBySuper;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Without data the transforms are not built, so drawGraph and onTouchEvent do nothing of
        // their own.
        if (fieldHistory != null && fieldHistory.hasData()) {
            xTransform = new XTransform(width, scrollState.getScrollPos());
            yTransform = new YTransform(height, fieldHistory);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: the press highlight is drawn over the bars, and the edge glows over
        // everything.
        drawGraph(canvas);
        drawTouchHighlight(canvas);
        drawEdgeEffects(canvas);
    }

    private void drawGraph(Canvas canvas) {
        if (fieldHistory == null
                || !fieldHistory.hasData()
                || xTransform == null || yTransform == null) {
            return;
        }

        final Field field = fieldHistory.field;
        final double[] dailyTotals = fieldHistory.dailyTotals;

        // X-axis numbers are just below y0. Allow room for 3 lines of text.
        float xAxisLeft = transformAxisX(0);
        // Zero line in pixels; bars grow from it, and the three label rows sit under it.
        float y0 = transformY(0);
        float firstLineY = y0 + xAxisTextPaint.getTextSize();
        float secondLineY = y0 + xAxisTextPaint.getTextSize() + xAxisTextPaint.getFontSpacing();
        float thirdLineY = y0 + xAxisTextPaint.getTextSize() + xAxisTextPaint.getFontSpacing() * 2;

        // NB the history may not start on the first displayed day.
        int firstDayOnLeftCurtain = xTransform.getFirstVisibleDayIndex();
        // Negative i covers the days under the left curtain, and days past maxBars fall under the
        // right curtain. These are drawn so scrolling shows partial columns sliding under the
        // curtains.
        int start = -(xTransform.leftCurtainNumDaysVisible);
        int end = xTransform.maxBars + xTransform.rightCurtainNumDaysVisible;

        avgLine.rewind();
        for (int i = start; i < end; ++i) {
            int dayIndex = firstDayOnLeftCurtain + i;
            // Offset into dailyTotals and smoothedTotals. Days outside the history still get
            // labels but no bar.
            int dayNumberInHistory = dayIndex - fieldHistory.firstEntryDayIndex;
            float columnXCenter = transformDayX(dayIndex);
            float columnXLeft = columnXCenter - barWidthPx / 2;
            float columnXRight = columnXCenter + barWidthPx / 2;

            // Draw the bars
            if (dayNumberInHistory >= 0 && dayNumberInHistory < dailyTotals.length) {
                double total = dailyTotals[dayNumberInHistory];
                if (!Double.isNaN(total)) {
                    Paint barPaint = barPaints.barPaintNoTarget;
                    if (field.hasTarget()) {
                        // With a target, a bar is coloured by whether that day's total meets it.
                        barPaint = field.isOnTarget(total) ? barPaints.barPaintGood : barPaints.barPaintBad;
                    }
                    float totalY = transformY(total);
                    // min and max let negative totals draw downward from the zero line.
                    canvas.drawRect(columnXLeft, Math.min(totalY, y0), columnXRight, Math.max(totalY, y0), barPaint);
                }
            }

            // Draw the moving average lines
            if (dayNumberInHistory - 1 >= 0 && dayNumberInHistory < dailyTotals.length) {
                double prevTotal = fieldHistory.smoothedTotals[dayNumberInHistory - 1];
                double total = fieldHistory.smoothedTotals[dayNumberInHistory];
                if (!Double.isNaN(prevTotal) && !Double.isNaN(total)) {
                    float prevTotalY = transformY(prevTotal);
                    float totalY = transformY(total);
                    avgLine.moveTo(columnXCenter - daySpacingPx, prevTotalY);
                    avgLine.lineTo(columnXCenter, totalY);
                }
            }

            // Draw the x axis labels. Day letters every time, day numbers on Mondays and the 1st of the
            // month, and month names on the 1st of the month unless it falls within the first few visible days.
            canvas.drawText(Dates.dayLetterForDayIndex(dayIndex),
                    columnXCenter, firstLineY, xAxisTextPaint);

            boolean firstOfMonth = Dates.isFirstOfMonth(dayIndex);
            if (Dates.isMonday(dayIndex) || firstOfMonth) {
                canvas.drawText(Dates.dayOfMonthForDayIndex(dayIndex),
                        columnXCenter, secondLineY, xAxisTextPaint);
            }
            // Month names close to the left edge are skipped because the month-and-year label
            // below already occupies that spot.
            if (firstOfMonth && dayIndex > firstDayOnLeftCurtain + 4) {
                canvas.drawText(Dates.monthForDayIndex(dayIndex),
                        columnXCenter, thirdLineY, xAxisTextPaint);
            }
        }

        canvas.drawPath(avgLine, avgLineShadowPaint);
        canvas.drawPath(avgLine, avgLinePaint);

        // Uses the fourth day after the first visible one, which is roughly the first column past
        // the left curtain.
        int monthAndYearDayIndex = firstDayOnLeftCurtain + 4;
        canvas.drawText(
                Dates.monthAndYearForDayIndex(monthAndYearDayIndex),
                xAxisLeft, thirdLineY, xAxisLeftTextPaint);

        // Left curtain & text labels, right curtain
        canvas.drawRect(0, 0, xAxisLeft, yTransform.viewHeight, curtainsPaint);
        canvas.drawRect(
                transformAxisX(xTransform.maxBars), 0, xTransform.viewWidth, yTransform.viewHeight,
                curtainsPaint
        );
        // Title
        canvas.drawText(
                field.name, xTransform.viewWidth / 2, viewPaddingPx + titleTextPaint.getTextSize(),
                titleTextPaint
        );
        // Line at 0
        canvas.drawLine(xAxisLeft, y0, transformAxisX(xTransform.maxBars), y0, axisPaint);
        // Y axis
        float maxY = transformY(yTransform.maxVal);
        float minY = transformY(yTransform.minVal);
        canvas.drawLine(xAxisLeft, minY, xAxisLeft, maxY, axisPaint);

        // Optional value of the day the user tapped. NaN if none.
        double valueInTappedDay = Double.NaN;
        if (tappedDay > -1) {
            int dayNumberInHistory = tappedDay - fieldHistory.firstEntryDayIndex;
            if (dayNumberInHistory >= 0 && dayNumberInHistory < dailyTotals.length) {
                valueInTappedDay = dailyTotals[dayNumberInHistory];
            }
        }

        float textLeft = xAxisLeft - yAxisTextPaint.getTextSize() / 4;
        float textUp = yAxisTextPaint.getTextSize() / 2;

        // Labels on Y axis. Basic labels are skipped where they would collide with the selected value.
        if (!isClose(valueInTappedDay, 0)) {
            canvas.drawText(field.valueString(0), textLeft, y0, yAxisTextPaint);
        }
        // A target of 0 counts as unset, so no line is drawn for it.
        if (field.targetMin != 0) {
            drawLabelledLine(canvas, field.targetMin, valueInTappedDay, xAxisLeft, textLeft, textUp);
        }
        if (field.targetMax != 0) {
            drawLabelledLine(canvas, field.targetMax, valueInTappedDay, xAxisLeft, textLeft, textUp);
        }
        if (yTransform.maxVal != 0 && !isClose(valueInTappedDay, yTransform.maxVal)) {
            canvas.drawText(field.valueString(yTransform.maxVal), textLeft, maxY + textUp, yAxisTextPaint);
        }
        if (yTransform.minVal != 0 && !isClose(valueInTappedDay, yTransform.minVal)) {
            canvas.drawText(field.valueString(yTransform.minVal), textLeft, minY + textUp, yAxisTextPaint);
        }
        // Drawn last, with NaN as the value to avoid, so the tapped value's label is never
        // skipped.
        if (!Double.isNaN(valueInTappedDay)) {
            drawLabelledLine(canvas, valueInTappedDay, Double.NaN, xAxisLeft, textLeft, textUp);
        }
    }

    /**
     * Two values are close when their y pixels are less than one text height apart. A NaN first
     * value is never close, so basic labels are always drawn when nothing is tapped.
     */
    private boolean isClose(double d1, double d2) {
        return !Double.isNaN(d1) && Math.abs(transformY(d1) - transformY(d2)) < yAxisTextPaint.getTextSize();
    }

    /**
     * The line is always drawn, and only its label is skipped near notIfCloseTo.
     */
    private void drawLabelledLine(Canvas canvas, double lineValue, double notIfCloseTo, float xAxisLeft, float textLeft, float textUp) {
        if (!isClose(notIfCloseTo, lineValue)) {
            canvas.drawText(fieldHistory.field.valueString(lineValue), textLeft, transformY(lineValue) + textUp, yAxisTextPaint);
        }
        canvas.drawLine(
                xAxisLeft, transformY(lineValue), transformAxisX(xTransform.maxBars), transformY(lineValue),
                targetLinePaint);
    }

    private float transformAxisX(float x) {
        return xTransform.transformAxis(x);
    }

    private float transformDayX(int dayIndex) {
        return xTransform.transformDayIndex(dayIndex);
    }

    private float transformY(double y) {
        return yTransform.transform(y);
    }

    private void drawTouchHighlight(Canvas canvas) {
        // A full day-spacing-wide band spanning the y axis range. touchedDayIndex is set only by
        // gestures, which need the transforms, so yTransform is non-null here.
        if (touchedDayIndex > -1) {
            float left = transformDayX(touchedDayIndex);
            float top = transformY(yTransform.minVal);
            float bottom = transformY(yTransform.maxVal);
            canvas.drawRect(
                    left - daySpacingPx / 2, bottom,
                    left + daySpacingPx / 2, top,
                    touchHighlightPaint
            );
        }
    }

    EdgeEffect edgeEffectLeft;
    EdgeEffect edgeEffectRight;

    /**
     * EdgeEffect draws along the top edge from the origin. The left glow is moved to the
     * bottom-left and rotated -90 degrees so it runs up the left side. The right glow is moved to
     * the top-right and rotated 90 degrees. Width and height are swapped in setSize because of the
     * rotation. The view redraws while either glow is still animating.
     */
    private void drawEdgeEffects(Canvas canvas) {
        boolean invalidate = false;
        if (!edgeEffectLeft.isFinished()) {
            int restoreCount = canvas.save();
            canvas.translate(0, getMeasuredHeight());
            canvas.rotate(-90, 0, 0);
            edgeEffectLeft.setSize(getMeasuredHeight(), getMeasuredWidth());
            if (edgeEffectLeft.draw(canvas)) {
                invalidate = true;
            }
            canvas.restoreToCount(restoreCount);
        }
        if (!edgeEffectRight.isFinished()) {
            int restoreCount = canvas.save();
            canvas.translate(getMeasuredWidth(), 0);
            canvas.rotate(90, 0, 0);
            edgeEffectRight.setSize(getMeasuredHeight(), getMeasuredWidth());
            if (edgeEffectRight.draw(canvas)) {
                invalidate = true;
            }
            canvas.restoreToCount(restoreCount);
        }
        if (invalidate) {
            invalidate();
        }
    }

    private void pullAtEdges(float distanceX) {
        if (distanceX > 0) {
            // The pull is given as a fraction of the view width. A positive distance pushes past
            // the latest day, which is the right edge.
            edgeEffectRight.onPull(distanceX / getMeasuredWidth());
        } else {
            edgeEffectLeft.onPull(-distanceX / getMeasuredWidth());
        }
    }

    private void absorbAtEdges(OverScroller scroller) {
        // When a fling reaches either bound and that glow is idle, the glow takes the scroller's
        // current velocity.
        if (scroller.getCurrX() <= minOffsetPx() && edgeEffectLeft.isFinished()) {
            edgeEffectLeft.onAbsorb((int) scroller.getCurrVelocity());
        }
        if (scroller.getCurrX() >= maxOffsetPx && edgeEffectRight.isFinished()) {
            edgeEffectRight.onAbsorb((int) scroller.getCurrVelocity());
        }
    }

    /**
     * Maps values to y pixels. The range always includes zero, and minVal maps to the bottom of
     * the plot area.
     */
    class YTransform {
        final double minVal;
        final double maxVal;
        private final int viewHeight;
        private double scale;
        private float zeroY;

        YTransform(int viewHeight, FieldHistory history) {
            this.viewHeight = viewHeight;
            // The plot starts below the title, and room for the padding and three label rows is
            // reserved at the bottom.
            float top = viewPaddingPx + titleTextPaint.getFontSpacing();
            float xAxisAreaHeight = viewPaddingPx + xAxisTextPaint.getFontSpacing() * 3;
            float availableHeight = viewHeight - (top + xAxisAreaHeight);
            // Rounded to two significant digits. For example, a maximum of 1234 rounds up to 1300,
            // and a minimum of -37 rounds down to -40.
            double maxActual = roundUp(Math.max(0, history.maxTotal));
            this.minVal = roundDown(Math.min(0, history.minTotal));
            // When all totals are 0, using 1 as the maximum keeps the range nonzero for the
            // division below.
            this.maxVal = maxActual == 0 && minVal == 0 ? 1 : maxActual;
            scale = availableHeight / (maxVal - minVal);
            // This places the zero line so that maxVal maps to top and minVal maps to top +
            // availableHeight.
            zeroY = (float) (top + maxVal * availableHeight / (maxVal - minVal));
        }

        private double roundUp(double d) {
            if (d == 0) return 0;
            // The interval is 10 to the power round(log10|d| - 1). For 1234 this is round(2.09) =
            // 2, giving an interval of 100.
            double intervalLog = Math.round(Math.log10(Math.abs(d)) - 1);
            double intervalSize = Math.pow(10, intervalLog);
            return Math.ceil(d / intervalSize) * intervalSize;
        }

        private double roundDown(double d) {
            if (d == 0) return 0;
            double intervalLog = Math.round(Math.log10(Math.abs(d)) - 1);
            double intervalSize = Math.pow(10, intervalLog);
            return Math.floor(d / intervalSize) * intervalSize;
        }

        float transform(double yVal) {
            float valAsPixels = (float) (yVal * scale);
            return zeroY - valAsPixels;
        }

    }

    /**
     * Maps day indices to x pixels for one width and scroll position. It is rebuilt, not updated,
     * whenever either changes.
     */
    class XTransform {
        public final int viewWidth;
        public final int leftCurtainNumDaysVisible;
        public final int rightCurtainNumDaysVisible;
        public final int maxBars;
        private final float scrollPosPx;
        private float left;
        private double scale;

        XTransform(int viewWidth, float scrollPosPx) {
            this.viewWidth = viewWidth;
            this.scrollPosPx = scrollPosPx;

            // The extra two day widths on the left leave room for the y axis labels.
            left = viewPaddingPx + daySpacingPx * 2;
            float right = viewPaddingPx;

            // The curtain is placed over the days to the left & right of the graph area.
            leftCurtainNumDaysVisible = (int) Math.ceil(left / daySpacingPx);
            // For example, with a 16 dip padding and 16 dip spacing, the left curtain gives
            // ceil(48/16) = 3 days and the right gives ceil(1) + 1 = 2.
            rightCurtainNumDaysVisible = (int) Math.ceil(right / daySpacingPx) + 1;

            // floor() leaves partial columns at the edges; the 'curtains' hide them
            maxBars = (int) Math.floor((viewWidth - left - right) / daySpacingPx);
            scale = daySpacingPx;
        }

        /**
         * Returns the centre of the day's column. The fractional first visible index lets columns
         * move smoothly between whole days while scrolling.
         */
        float transformDayIndex(int dayIndex) {
            float scaledIndex = (float) ((dayIndex - getFirstVisibleDayIndexF()) * scale);
            return left + scaledIndex + daySpacingPx / 2;
        }

        int dayIndexFromX(float x) {
            // Inverse of transformDayIndex, rounded to the day whose centre is nearest.
            return (int) Math.round((x - left - daySpacingPx / 2) / scale + getFirstVisibleDayIndexF());
        }

        float transformAxis(float x) {
            float scaledX = (float) (x * scale);
            return left + scaledX;
        }

        float getFirstVisibleDayIndexF() {
            // At scroll 0 the last maxBars days are shown, and scrolling back moves the window
            // earlier. The max keeps the first entry at the left when the history is shorter. For
            // example, with the first entry at 1000, 100 days, 20 bars and a scroll of -160 px,
            // the result is 1000 + 100 - 20 - 10 = 1070.
            float scrolledDays = -scrollPosPx / daySpacingPx;
            return Math.max(
                    fieldHistory.firstEntryDayIndex,
                    fieldHistory.firstEntryDayIndex + fieldHistory.dailyTotals.length - maxBars - scrolledDays
            );
        }

        int getFirstVisibleDayIndex() {
            // Ceil picks the first whole day at or after the fractional left edge.
            return (int) Math.ceil(getFirstVisibleDayIndexF());
        }
    }
}
