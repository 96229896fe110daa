/*
 * Builds the entries report for an inclusive range of days. It opens the report through the given
 * builder, passes each day in ascending order, and then closes the report, publishing progress per
 * day and stopping early if the loader is reset.
 */
package com.rarepebble.dietdiary.share;

import android.content.Context;

import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.model.Day;
import com.rarepebble.dietdiary.model.Diary;

import java.io.IOException;
import java.io.Writer;

public class EntriesReportLoader extends ReportLoaderBase {
    private final Diary diary;
    private final ReportBuilder builder;
    private final int firstDayIndex;
    private final int lastDayIndex;

    public EntriesReportLoader(Context context, Diary diary, ReportBuilder builder, int fromDayIndex, int toDayIndex) {
        super(context, R.string.share_name_entries, builder.getExtension());
        this.diary = diary;
        this.builder = builder;
        // The range is normalized so either order works; from 10 to 7 gives days 7 through 10.
        firstDayIndex = Math.min(fromDayIndex, toDayIndex);
        lastDayIndex = Math.max(fromDayIndex, toDayIndex);
    }

    @Override
    public void buildReport(Writer writer) throws IOException {
        builder.beginEntries(writer, diary.getAllFieldsInUse(), subtitle);
        // Inclusive count, so days 7 through 10 give 4.
        final int days = (lastDayIndex - firstDayIndex + 1);
        for (int dayIdx = firstDayIndex; dayIdx <= lastDayIndex; dayIdx++) {
            if (updateProgress(dayIdx - firstDayIndex, days)) {
                // On cancellation the loop stops but end still runs, so the output is a complete
                // report that covers fewer days.
                break;
            }
            Day day = diary.getDay(dayIdx);
            builder.addDayEntries(writer, day);
        }
        builder.end(writer);
    }
}
