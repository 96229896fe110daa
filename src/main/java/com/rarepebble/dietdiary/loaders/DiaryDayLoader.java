/*
 * Loads one Day from the Diary on a background thread. Each start of the loader calls getDay with
 * the day index and the target-adjustment flag fixed at construction, so showing another day needs
 * a new loader.
 */
package com.rarepebble.dietdiary.loaders;

import android.content.Context;

import com.rarepebble.dietdiary.model.Day;
import com.rarepebble.dietdiary.model.Diary;

public class DiaryDayLoader extends MinimalLoaderBase<Day> {
    private final Diary diary;
    private final int dayIndex;
    private final boolean withAdjustedTargets;

    public DiaryDayLoader(final Context context, final Diary diary, int dayIndex, boolean withAdjustedTargets) {
        super(context);
        this.diary = diary;
        this.dayIndex = dayIndex;
        this.withAdjustedTargets = withAdjustedTargets;
    }

    @Override
    public Day loadInBackground() {
        return diary.getDay(dayIndex, withAdjustedTargets);
    }
}
