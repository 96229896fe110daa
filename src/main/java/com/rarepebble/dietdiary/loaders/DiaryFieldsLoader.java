/*
 * Fetches the Diary's field list through getAllFields on a background thread, again on each start,
 * since MinimalLoaderBase reloads whenever the loader starts.
 */
package com.rarepebble.dietdiary.loaders;

import android.content.Context;

import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.Field;

import java.util.List;

public class DiaryFieldsLoader extends MinimalLoaderBase<List<Field>> {
    private Diary diary;

    public DiaryFieldsLoader(final Context context, Diary diary) {
        super(context);
        this.diary = diary;
    }

    @Override
    public List<Field> loadInBackground() {
        return diary.getAllFields();
    }
}
