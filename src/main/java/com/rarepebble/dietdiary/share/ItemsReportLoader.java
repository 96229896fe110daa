/*
 * Builds the items report: every item in alphabetical order, with the number of entries that use
 * it and its field values, passed to the builder one row at a time between beginItems and end.
 * Progress is published per item, and a reset of the loader stops the loop early.
 */
package com.rarepebble.dietdiary.share;

import android.content.Context;
import android.database.Cursor;

import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.Item;
import com.rarepebble.dietdiary.model.ItemInfo;

import java.io.IOException;
import java.io.Writer;

public class ItemsReportLoader extends ReportLoaderBase {
    private final Diary diary;
    private final ReportBuilder builder;

    public ItemsReportLoader(Context context, Diary diary, ReportBuilder builder) {
        super(context, R.string.share_name_items, builder.getExtension());
        this.diary = diary;
        this.builder = builder;
    }

    @Override
    public void buildReport(Writer writer) throws IOException {
        builder.beginItems(writer, diary.getAllFieldsInUse(), subtitle);
        //noinspection TryFinallyCanBeTryWithResources
        final Cursor cursor = diary.getItemListCursor("", Diary.ITEM_SORT_ALPHA, false);
        try {
            final int totalItems = cursor.getCount();
            int currentItemIdx = 0;
            while (cursor.moveToNext()) {
                // The total is one more than the item count, so it is never zero; with 3 items,
                // progress goes 0, 1, 2 of 4.
                if (updateProgress(currentItemIdx++, 1 + totalItems)) {
                    break;
                }
                final ItemInfo autocompleteInfo = Diary.getAutocompleteItem(cursor);
                // Only the id and the entry count come from the cursor row; the item whose field
                // values fill the row is loaded by that id.
                final Item item = diary.getItem(autocompleteInfo.item.id);
                final ItemInfo info = new ItemInfo(item, autocompleteInfo.entryCount);
                builder.addItem(writer, info);
            }
            // Also runs after a cancel break, so the output is always closed off.
            builder.end(writer);
        } finally {
            cursor.close();
        }
    }
}
