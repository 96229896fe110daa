/*
 * Small static helpers that turn resource ids, theme attributes and density-independent sizes into
 * pixel and colour values, and a holder that builds the solid fill paints the total bars are drawn
 * with.
 */
package com.rarepebble.dietdiary.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.rarepebble.dietdiary.R;

public class Resources {
    public static float getPixelsForDimension(Context context, int dimenId) {
        return context.getResources().getDimension(dimenId);
    }

    /**
     * The colour that a theme attribute gives, or the default colour of its colour state list.
     */
    public static int getColourForAttribute(Context context, int attr) {
        // A one-element attribute array, so the value sits at index 0; an unset attribute yields
        // the default 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            // Recycled in finally, so the TypedArray goes back even when getColor throws.
            a.recycle();
        }
    }

    public static float dipToPixels(Context context, float dip) {
        // At a display density of 2.0, 16 dip gives 32 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Fill paints for total bars: good and bad (on and off target) bars and their backgrounds.
     */
    public static class BarPaints {
        public final Paint bgndPaintGood;
        public final Paint bgndPaintBad;
        public final Paint barPaintGood;
        public final Paint barPaintBad;
        public final Paint barPaintNoTarget;

        public BarPaints(Context context) {
            bgndPaintGood = fill(context, R.color.bar_good_background);
            bgndPaintBad = fill(context, R.color.bar_bad_background);
            barPaintGood = fill(context, R.color.bar_good);
            barPaintBad = fill(context, R.color.bar_bad);
            barPaintNoTarget = fill(context, R.color.bar_no_target);
        }

        private static Paint fill(Context context, int colourId) {
            // Anti-aliasing smooths the bar edges; all five paints are built the same way and
            // differ only in colour.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(ContextCompat.getColor(context, colourId));
            paint.setStyle(Paint.Style.FILL);
            return paint;
        }
    }
}
