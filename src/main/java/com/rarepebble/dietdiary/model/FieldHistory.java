/*
 * Read-only bundle of a field's totals across days, counted from firstEntryDayIndex, with their
 * min and max. The arrays are stored as passed, not copied, so later changes by the caller show
 * through.
 */
package com.rarepebble.dietdiary.model;

public class FieldHistory {
    public final Field field;
    public final int firstEntryDayIndex;
    public final double[] dailyTotals;
    public final double[] smoothedTotals;
    public final double minTotal;
    public final double maxTotal;

    public FieldHistory(Field field, int firstEntryDayIndex, double[] dailyTotals, double[] smoothedTotals, double minTotal, double maxTotal){
        this.field = field;
        this.firstEntryDayIndex = firstEntryDayIndex;
        this.dailyTotals = dailyTotals;
        this.smoothedTotals = smoothedTotals;
        this.minTotal = minTotal;
        this.maxTotal = maxTotal;
    }

    public boolean hasData() {
        // Empty arrays, or totals whose min and max are both 0, count as no data.
        return dailyTotals.length > 0 && (minTotal != 0 || maxTotal != 0);
    }
}
