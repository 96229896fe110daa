/*
 * Writes one totals row per day for an inclusive range of day indexes, between beginTotals and end
 * calls on the ReportBuilder, and reports progress before each day.
 */
package com.rarepebble.dietdiary.share;

import android.content.Context;

import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.model.Diary;

import java.io.IOException;
import java.io.Writer;

public class TotalsReportLoader extends ReportLoaderBase {

    private final Diary diary;
    private final ReportBuilder builder;
    private final int firstDayIndex;
    private final int lastDayIndex;

    public TotalsReportLoader(Context context, Diary diary, ReportBuilder builder, int firstDayIndex, int lastDayIndex) {
        super(context, R.string.share_name_totals, builder.getExtension());
        this.diary = diary;
        this.builder = builder;
        // Reversed bounds are swapped: 99 and 93 become first 93 and last 99.
        this.firstDayIndex = Math.min(firstDayIndex, lastDayIndex);
        this.lastDayIndex = Math.max(firstDayIndex, lastDayIndex);
    }

    public void buildReport(Writer outputWriter) throws IOException {
        builder.beginTotals(outputWriter, diary.getAllFieldsInUse(), subtitle);
        // The count is inclusive: 93 to 99 gives 7 days, with progress passed as 0 to 6.
        int total = lastDayIndex - firstDayIndex + 1;
        for (int day = firstDayIndex; day <= lastDayIndex; day++) {
            // A true result stops the loop early, but end is still written.
            if (updateProgress(day - firstDayIndex, total)) break;
            builder.addDayTotals(outputWriter, diary.getDay(day));
        }
        builder.end(outputWriter);
    }
}
