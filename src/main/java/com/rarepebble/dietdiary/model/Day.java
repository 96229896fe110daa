/*
 * Holds one day's entries plus a total per field, computed once at construction. Each total can
 * have its field's targets shifted by a per-field adjustment. totalsForSelection reruns the same
 * summing over a chosen subset of entries.
 */
package com.rarepebble.dietdiary.model;

import android.util.SparseArray;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

public class Day {
    public final int dayIndex;
    public final List<Entry> entries;
    public final List<FieldTotal> totals;

    public Day(int dayIndex, List<Entry> entries, List<Field> fields) {
        this(dayIndex,entries,fields,null);
    }

    public Day(int dayIndex, List<Entry> entries, List<Field> fields, SparseArray<Double> targetAdjustments) {
        this.dayIndex = dayIndex;
        // Copied into an immutable list, so later changes to the caller's list do not reach this
        // Day.
        this.entries = ImmutableList.copyOf(entries);
        this.totals = sumTotals(entries, fields, targetAdjustments);
    }

    /**
     * Keeps the field order and the adjusted targets of totals, but sums only entries whose id is
     * in selection and switches each field to show the plain total. For example, entries of 100
     * and 50 kcal with only the second selected give 50.
     */
    public List<FieldTotal> totalsForSelection(Set<Long> selection) {
        ImmutableList.Builder<FieldTotal> builder = ImmutableList.builder();
        for (FieldTotal total : totals) {
            double selectionTotal = totalForField(this.entries, total.field, selection);
            Field displayTotal = total.field.displayingTotal();
            builder.add(new FieldTotal(displayTotal, selectionTotal));
        }
        return builder.build();
    }

    private static List<FieldTotal> sumTotals(List<Entry> entries, List<Field> fields, SparseArray<Double> targetAdjustments) {
        ImmutableList.Builder<FieldTotal> builder = ImmutableList.builder();
        for (Field field : fields) {
            double total = totalForField(entries, field, null);
            if (targetAdjustments != null) {
                // Adjustments are keyed by field id narrowed to int. A field with no key gets 0.0,
                // which leaves its targets unchanged.
                double adjustment = targetAdjustments.get((int) field.id, 0.0);
                field = field.withTargetAdjustment(adjustment);
            }
            builder.add(new FieldTotal(field, total));
        }
        return builder.build();
    }

    /**
     * A null selection counts every entry. Every value of the matching field on an entry's item is
     * added, so an item listing a field twice contributes both values.
     */
    private static double totalForField(List<Entry> entries, Field field, Set<Long> selection) {
        double total = 0;
        for (Entry entry : entries) {
            if (selection == null || selection.contains(entry.id)) {
                for (FieldValue fieldValue : entry.item.fieldValues) {
                    if (fieldValue.field.id == field.id) {
                        total += fieldValue.value;
                    }
                }
            }
        }
        return total;
    }
}
