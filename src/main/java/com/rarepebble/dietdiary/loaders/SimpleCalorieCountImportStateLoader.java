/*
 * Works out, in the background, what the app should do about importing Simple Calorie Count data.
 * It combines whether the diary already has entries with a query of the provider's diary URI. The
 * result is one of four ImportState outcomes: data found, no rows, no cursor, or no permission.
 */
package com.rarepebble.dietdiary.loaders;

import android.content.Context;
import android.database.Cursor;

import com.rarepebble.dietdiary.Dates;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.SimpleCalorieCountImporter;

public class SimpleCalorieCountImportStateLoader
        extends MinimalLoaderBase<SimpleCalorieCountImportStateLoader.ImportState> {

    /**
     * Used only to ask whether the diary is empty, which decides importWouldOverwrite.
     */
    private final Diary diary;

    public SimpleCalorieCountImportStateLoader(Context context, Diary diary) {
        super(context);
        this.diary = diary;
    }

    /**
     * An immutable snapshot of the four decisions. importWouldOverwrite always equals "the diary
     * is not empty".
     */
    public static class ImportState {
        public final boolean allowedAccess;
        public final boolean haveDataToImport;
        public final boolean shouldOfferImportAtStartup;
        public final boolean importWouldOverwrite;

        public ImportState(boolean allowedAccess,
                           boolean haveDataToImport,
                           boolean shouldOfferImportAtStartup,
                           boolean importWouldOverwrite) {
            this.allowedAccess = allowedAccess;
            this.haveDataToImport = haveDataToImport;
            this.shouldOfferImportAtStartup = shouldOfferImportAtStartup;
            this.importWouldOverwrite = importWouldOverwrite;
        }
    }

    @Override
    public ImportState loadInBackground() {
        // This is checked before the query, so the value is available in every branch, including
        // the SecurityException path.
        boolean haveExistingDiaryEntries = !diary.isEmpty();
        try {

            Cursor cursor = getContext().getContentResolver()
                    .query(SimpleCalorieCountImporter.SCC_DIARY_URI, null, null, null, null);

            if (cursor != null) {
                try {
                    // Only the row count matters here. For example, 5 rows and a non-empty diary
                    // give (true, true, false, true): the import is not offered at startup, and
                    // importing would overwrite.
                    if (cursor.getCount() > 0) {
                        boolean importWouldOverwrite = haveExistingDiaryEntries;
                        boolean shouldOfferAtStartup = !importWouldOverwrite;
                        return new ImportState(true, true, shouldOfferAtStartup, importWouldOverwrite);
                    } else {
                        return new ImportState(true, false, false, haveExistingDiaryEntries);
                    }
                } finally {
                    // The cursor is closed in finally because both branches return from inside the
                    // try.
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
            // We don't have permission to read the SCC database
            return new ImportState(false, true, false, haveExistingDiaryEntries);
        }

        // No cursor from the provider, so there is nothing to import.
        return new ImportState(true, false, false, haveExistingDiaryEntries);
    }

    /**
     * Noon is appended to the provider's date-only column to give the full timestamp form that
     * Dates.dayIndexFromSqliteTimestamp parses.
     */
    private static int getSccDateFromCursor(Cursor cursor) {
        String date = cursor.getString(cursor.getColumnIndexOrThrow("date")) + " 12:00:00.0";
        return Dates.dayIndexFromSqliteTimestamp(date);
    }
}
