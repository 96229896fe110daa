/*
 * Copies a Simple Calorie Count diary and its calorie target into this app's Diary through two
 * content provider queries. The order is fixed: reset the diary, copy preferences onto the
 * calories field, then turn each diary row into an Item and an Entry. A map keyed by name and
 * exact calorie value lets repeated foods reuse an item already added. Progress and cancellation
 * pass through the caller's ProgressReporter once per row.
 */
package com.rarepebble.dietdiary.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.ImmutableList;
import com.rarepebble.dietdiary.Dates;
import com.rarepebble.dietdiary.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Imports data from the Simple Calorie Count content provider.
 */
public class SimpleCalorieCountImporter {

    public static final Uri SCC_DIARY_URI = Uri.parse("content://com.rarepebble.scc.provider/diary");
    public static final Uri SCC_PREFS_URI = Uri.parse("content://com.rarepebble.scc.provider/preferences");

    public static boolean importData(Context context, Diary diary, ProgressReporter reporter) {
        // The reset runs first, so any earlier diary contents are lost even if a later query fails
        // or the user cancels.
        diary.factoryReset();
        importPrefs(context, diary);
        // Returns false only when the reporter asks to cancel. A missing provider cursor throws
        // IllegalStateException with a localized message.
        return importEntries(context, diary, reporter);
    }

    private static boolean importEntries(Context context, Diary diary, ProgressReporter reporter) {
        Cursor cursor = context.getContentResolver()
                .query(SCC_DIARY_URI, null, null, null, null);
        if (cursor == null) {
            throw new IllegalStateException(context.getString(R.string.dialog_scc_data_not_found));
        }
        try {
            // Maps a key from makeKey to the item most recently stored for it, with its diary id.
            Map<String, Item> matchItems = new HashMap<>();
            Field caloriesField = diary.getCaloriesField();
            int dateColIdx = cursor.getColumnIndexOrThrow("date");
            int nameColIdx = cursor.getColumnIndexOrThrow("name");
            int valueColIdx = cursor.getColumnIndexOrThrow("value");
            while (cursor.moveToNext()) {
                // The position is 0-based, so the last call reports (count - 1, count).
                // Cancellation is checked right after each report, and entries added before that
                // point stay in the diary.
                reporter.onProgress(cursor.getPosition(), cursor.getCount());
                if (reporter.shouldCancel()) return false;
                String dateIso = cursor.getString(dateColIdx) + " 12:00:00.0";
                String name = cursor.getString(nameColIdx);
                double value = cursor.getDouble(valueColIdx);
                Item item = makeItem(name, caloriesField, value);
                String itemKey = makeKey(item.name, value);
                // When the fresh item doesn't equal the cached one, it is added to the diary, and
                // the cache entry is replaced by the copy carrying the new id.
                if (!item.equals(matchItems.get(itemKey))) {
                    long itemId = diary.addItem(item);
                    item = item.withId(itemId);
                    matchItems.put(itemKey, item);
                } else {
                    item = matchItems.get(itemKey);
                }
                int dayNumber = Dates.dayIndexFromSqliteTimestamp(dateIso);
                // Each row becomes one entry on its parsed day, at 12 * 60 = 720, referencing the
                // stored item.
                diary.addEntryForSccImport(new Entry(0, 0, dayNumber, 12 * 60, item));
            }
            return true;
        } finally {
            cursor.close();
        }
    }

    private static void importPrefs(Context context, Diary diary) {
        Cursor cursor = context.getContentResolver()
                .query(SCC_PREFS_URI, null, null, null, null);

        if (cursor == null) {
            throw new IllegalStateException(context.getString(R.string.dialog_scc_data_not_found));
        }
        try {

            Field caloriesField = diary.getCaloriesField();

            // Only the first preferences row is read. With no rows, the calories field is left as
            // the reset made it.
            if (cursor.moveToFirst()) {
                double target = cursor.getDouble(cursor.getColumnIndexOrThrow("target"));
                boolean targetIsMinimum = cursor.getInt(cursor.getColumnIndexOrThrow("targetIsMinimum")) != 0;
                boolean showRemaining = cursor.getInt(cursor.getColumnIndexOrThrow("showRemaining")) != 0;
                // The single target becomes either a minimum or a maximum, and the other bound is
                // 0. For example, target 2000 with targetIsMinimum set gives min 2000 and max 0;
                // otherwise min 0 and max 2000.
                double min = (targetIsMinimum ? target : 0);
                double max = (targetIsMinimum ? 0 : target);
                diary.updateField(new Field(caloriesField.id, caloriesField.position, caloriesField.name,
                        min, max, 0, showRemaining, true, 0,
                        caloriesField.units, caloriesField.nutrNo));
            }
        } finally {
            cursor.close();
        }
    }

    private static String makeKey(CharSequence name, double calories) {
        // The hex form keeps the exact double, so values that differ only in low bits still get
        // distinct keys. For example, ("Apple", 100.0) gives "Apple : 0x1.9p6".
        return name + " : " + Double.toHexString(calories);
    }

    private static Item makeItem(String name, Field caloriesField, double value) {
        boolean isDisplayed = true;
        // A name carrying this prefix loses it and becomes a hidden item. For example,
        // "//hidden//Snack" becomes "Snack" with isDisplayed false. Hidden and shown items with
        // the same name therefore share a cache key.
        String prefix = "//hidden//";
        if (name.startsWith(prefix)) {
            isDisplayed = false;
            name = name.substring(prefix.length());
        }
        return new Item(0, name, isDisplayed, ImmutableList.of(
                new FieldValue(0, caloriesField, value, 0)));
    }

    /**
     * The caller supplies this. onProgress receives (0-based row position, row count) before each
     * row, and shouldCancel returning true ends the import with false.
     */
    public static interface ProgressReporter {
        void onProgress(int n, int total);
        boolean shouldCancel();
    }
}
