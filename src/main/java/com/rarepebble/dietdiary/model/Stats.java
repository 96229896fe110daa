/*
 * Builds per-field statistics from a FieldHistory, whose dailyTotals hold one total per day, most
 * recent last, with NaN for days without entries. Boxcar averages over the last 7, 30 and 365 days
 * and over all time skip NaN days through calcSum. The same data also gives current and best
 * on-target streaks. calcTargetAdjustment reuses calcSum to project how far recent days are from
 * the field's target.
 */
package com.rarepebble.dietdiary.model;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

public class Stats {
    public final Field field;
    public final double sevenDayAverage;
    public final double thirtyDayAverage;
    public final double yearAverage;
    public final double allTimeAverage;
    public final int currentDaysOnTarget;
    public final int bestDaysOnTarget;

    public Stats(FieldHistory history) {
        this.field = history.field;
        sevenDayAverage = calcBoxcarAverage(history.dailyTotals, 7);
        thirtyDayAverage = calcBoxcarAverage(history.dailyTotals, 30);
        yearAverage = calcBoxcarAverage(history.dailyTotals, 365);
        allTimeAverage = calcBoxcarAverage(history.dailyTotals, Integer.MAX_VALUE);
        // current counts the on-target run ending at the last day and best keeps the longest run,
        // e.g. on,on,off,on gives current 1 and best 2.
        int current = 0, best = 0, daysRun;
        for (double d : history.dailyTotals) {
            if (field.isOnTarget(d)) {
                daysRun = ++current;
                if (daysRun > best) {
                    best = daysRun;
                }
            } else {
                current = 0;
            }
        }
        this.currentDaysOnTarget = current;
        this.bestDaysOnTarget = best;
    }

    // Returns a truncated weighted average using cos^2 weights over the most recent days.
    static double calcWeightedAverage(double[] dailyTotals, int avgDays) {
        // Weight is cos² of j·π/(4·avgDays): 1 for the latest day, 0.5 at j = avgDays, falling
        // towards 0 at 2·avgDays. If every day is NaN, 0/0 returns NaN.
        final int Fo = 2 * avgDays;
        double sum = 0, sumWeight = 0, weight, scale;
        for (int j = 0; j < Fo; ++j) { // truncate window to 2 * avgDays days
            int day = dailyTotals.length - j - 1;
            if (day < 0) {
                break;
            }
            double value = dailyTotals[day];
            if (haveEntriesOnDay(value)) {
                double arg = 0.5 * j * Math.PI / Fo;
                scale = Math.cos(arg);
                weight = scale * scale;
                sum += weight * value;
                sumWeight += weight;
            }
        }
        return sum / sumWeight;
    }

    static double calcBoxcarAverage(double[] dailyTotals, int numDays) {
        SumCount sumCount = calcSum(dailyTotals, numDays);
        // With no days holding entries, count is 0 and the result is NaN.
        return sumCount.sum / sumCount.count;
    }

    private static class SumCount { public int count; public double sum; }

    static SumCount calcSum(double[] dailyTotals, int numDays) {
        SumCount sumCount = new SumCount();
        // Walks back from the last day and stops at the array start, so Integer.MAX_VALUE covers
        // the whole history.
        for (int j = 0; j < numDays; ++j) {
            int day = dailyTotals.length - j - 1;
            if(day < 0) break;
            double value = dailyTotals[day];
            if (haveEntriesOnDay(value)) {
                sumCount.sum += value;
                sumCount.count++;
            }
        }
        return sumCount;
    }


    /**
     * Days without entries are marked with NaN.
     */
    private static boolean haveEntriesOnDay(double value) {
        return !Double.isNaN(value);
    }

    public static List<Stats> fromHistories(List<FieldHistory> histories) {
        return Lists.transform(histories, new Function<FieldHistory, Stats>() {
            @Override
            public Stats apply(FieldHistory history) {
                return new Stats(history);
            }
        });
    }

    /**
     * Returns the worst-case amount, over the last one to six days, to add (positive) or remove
     * (negative) to meet the field's target. Returns zero if there is no target or no adjustment
     * is needed.
     */
    public static double calcTargetAdjustment(FieldHistory history) {
        double min = history.field.targetMin;
        double max = history.field.targetMax;
        // A zero limit means none is set, and a maximum takes priority over a minimum.
        if (max != 0.0) {
            return calcWorstCaseAdjustment(history.dailyTotals, max, -1);
        } else if(min != 0.0) {
            return calcWorstCaseAdjustment(history.dailyTotals, min, 1);
        } else {
            return 0.0;
        }
    }

    /**
     * Example with max 2000 and scale -1, where the last day totals 2500: i=1 gives sum 2500,
     * count 1 and newTotal 14500 against personalTarget 14000. diff is then 500, and the method
     * returns -500. NaN days are left out of both sum and count, so they cancel.
     */
    private static double calcWorstCaseAdjustment(double[] dailyTotals, double value, int scale) {
        double maxAdj = 0.0;
        for (int i = 1; i <= 6; ++i) {
            SumCount sumCount = calcSum(dailyTotals, i);
            int daysLeft = 7 - i; // That remain to be logged
            double daysLeftValue = daysLeft * value;
            double newTotal = sumCount.sum + daysLeftValue;
            double personalTarget = (sumCount.count + daysLeft) * value;
            double diff = scale * (personalTarget - newTotal);
            maxAdj = Math.max(maxAdj, diff);
        }
        return maxAdj * scale;
    }
}
