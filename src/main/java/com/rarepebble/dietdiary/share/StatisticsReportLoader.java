/*
 * Writes a statistics report over every diary day up to lastDayIndex through the given
 * ReportBuilder, as one begin, add and end sequence. The field list passed to beginStats comes
 * from the same histories that feed Stats.fromHistories, so the columns and statistics line up.
 */
package com.rarepebble.dietdiary.share;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.model.FieldHistory;
import com.rarepebble.dietdiary.model.Stats;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class StatisticsReportLoader extends ReportLoaderBase {

    private final Diary diary;
    private final ReportBuilder builder;
    private final int lastDayIndex;

    public StatisticsReportLoader(Context context, Diary diary, ReportBuilder builder, int lastDayIndex) {
        super(context, R.string.share_name_statistics, builder.getExtension());
        this.diary = diary;
        this.builder = builder;
        this.lastDayIndex = lastDayIndex;
    }

    protected void buildReport(Writer outputWriter) throws IOException {
        // Integer.MIN_VALUE as the first index places no lower limit on the history.
        List<FieldHistory> fieldHistories = diary.getAllFieldsHistory(Integer.MIN_VALUE, lastDayIndex);
        // Passes a zero total because the report is written in one step, with no per-day loop to
        // count.
        updateProgress(0,0);
        builder.beginStats(outputWriter, fieldsInUse(fieldHistories), subtitle);
        builder.addStats(outputWriter, Stats.fromHistories(fieldHistories));
        builder.end(outputWriter);
    }

    private List<Field> fieldsInUse(List<FieldHistory> fieldHistories) {
        // Lists.transform returns a lazy view in history order, not a copy.
        return Lists.transform(fieldHistories, new Function<FieldHistory, Field>() {
            @Override
            public Field apply(FieldHistory fieldHistory) {
                return fieldHistory.field;
            }
        });
    }
}
