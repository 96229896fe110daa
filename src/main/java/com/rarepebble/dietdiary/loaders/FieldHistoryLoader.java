/*
 * Builds per-field history for a range of day indexes on a background thread. The range is fixed
 * at construction and passed unchanged to the Diary's getAllFieldsHistory each time the loader
 * starts.
 */
package com.rarepebble.dietdiary.loaders;

import android.content.Context;

import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.FieldHistory;

import java.util.List;

public class FieldHistoryLoader extends MinimalLoaderBase<List<FieldHistory>> {
    private final Diary diary;
    private final int earliestDayIndex;
    private final int latestDayIndex;

    public FieldHistoryLoader(Context context, Diary diary, int earliestDayIndex, int latestDayIndex) {
        super(context);
        this.diary = diary;
        this.earliestDayIndex = earliestDayIndex;
        this.latestDayIndex = latestDayIndex;
    }

    @Override
    public List<FieldHistory> loadInBackground() {
        // Runs on the loader's worker thread, so a long range does not block the UI while the
        // diary sums it.
        return diary.getAllFieldsHistory(earliestDayIndex, latestDayIndex);
    }
}
