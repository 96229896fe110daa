/*
 * Fills a container with one inflated row per field total. Each row has an icon, the field name,
 * the value text and, for fields with a target, a TotalView bar. Hidden fields are skipped unless
 * showHiddenFields is set. The container is hidden when no rows are added.
 */
package com.rarepebble.dietdiary;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rarepebble.dietdiary.model.FieldTotal;

import java.util.List;

public class TotalsView {
    public static void updateTotals(List<FieldTotal> totals, ViewGroup container, LayoutInflater inflater,
                                    boolean inverseIfOnTarget, boolean showHiddenFields) {
        // Old rows are removed first, so each call replaces the rows instead of appending to them.
        container.removeAllViews();
        for (FieldTotal value : totals) {
            if (showHiddenFields || value.field.show)
                addTotalView(value, container, inflater, inverseIfOnTarget);
        }
        container.setVisibility(container.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    public static void updateTotalsForTest(ViewGroup container, LayoutInflater inflater, boolean inverseIfOnTarget) {
    }

    private static void addTotalView(FieldTotal total, ViewGroup panel, LayoutInflater inflater, boolean useInverse) {
        // onTarget here is true only when the inverse display is requested and the field has a
        // target. It then selects the inverse icons and swaps the total for its inverse form.
        boolean onTarget = useInverse && total.field.hasTarget();
        if (onTarget)
            total = total.displayingInverse();
        int iconId;
        if (total.field.displayRemaining)
            iconId = onTarget ? R.drawable.ic_remaining_inverse : R.drawable.ic_remaining;
        else
            iconId = onTarget ? R.drawable.ic_total_inverse : R.drawable.ic_total;
        View rowLayout = inflater.inflate(R.layout.totals_item, panel, false);
        ((ImageView)rowLayout.findViewById(R.id.totalIcon)).setImageResource(iconId);
        ((TextView)rowLayout.findViewById(R.id.fieldName)).setText(total.field.name);
        ((TextView)rowLayout.findViewById(R.id.fieldValue)).setText(total.displayString());
        View totalBar = rowLayout.findViewById(R.id.totalBar);
        if (total.field.hasTarget()) {
            ((TotalView)totalBar).setTotal(total, false);
        } else {
            // INVISIBLE rather than GONE keeps the bar's space, so rows without a target stay
            // aligned with the others.
            totalBar.setVisibility(View.INVISIBLE);
        }
        panel.addView(rowLayout);
    }
}
