/*
 * Writes the diary's reports as comma-separated rows through opencsv, with a few fixed leading
 * columns followed by one column per field in use. Each begin method sizes a single reusable row
 * array for its report and writes the heading row. The add methods then fill that same array cell
 * by cell with newRow and addColumn and hand it to the writer, so a begin call must come before
 * any add call. Statistics work differently: beginStats writes nothing, and addStats builds and
 * writes the whole block at once.
 */
package com.rarepebble.dietdiary.share;

import android.content.Context;

import com.opencsv.CSVWriter;
import com.rarepebble.dietdiary.Dates;
import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.model.Day;
import com.rarepebble.dietdiary.model.Entry;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.model.FieldTotal;
import com.rarepebble.dietdiary.model.FieldValue;
import com.rarepebble.dietdiary.model.Item;
import com.rarepebble.dietdiary.model.ItemInfo;
import com.rarepebble.dietdiary.model.Stats;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

class CsvReportBuilder implements ReportBuilder {
    private final Context context;
    private CSVWriter csv;
    /**
     * Shared row buffer, sized by init to the fixed columns plus one cell per header field; each
     * row is built here and written out before the next row overwrites it.
     */
    private String[] rowStrings;
    private List<Field> headerFields;
    /**
     * Index of the next cell addColumn fills; newRow walks it back to zero.
     */
    private int nextColumn = 0;

    public CsvReportBuilder(Context context) {
        this.context = context;
    }

    /**
     * Sets up the writer and the row width for one report; for example, 3 fixed columns with 5
     * fields gives 8 cells per row, and addColumn throws ArrayIndexOutOfBoundsException if a row
     * gets more cells than that.
     */
    private void init(Writer writer, List<Field> headerFields, int fixedColumns) {
        this.headerFields = headerFields;
        csv = new CSVWriter(writer);
        final int columnCount = fixedColumns + headerFields.size();
        rowStrings = new String[columnCount];
    }

    @Override
    public void beginEntries(Writer writer, List<Field> allFieldsInUse, String subtitle) {
        init(writer, allFieldsInUse, 3);
        newRow();
        addColumn(context.getString(R.string.date));
        addColumn(context.getString(R.string.time));
        addColumn(context.getString(R.string.name));
        for (Field f : allFieldsInUse) {
            addColumn(f.nameWithUnits());
        }
        // Passing false turns off quoting of every cell, so opencsv quotes only the values that
        // need it.
        csv.writeNext(rowStrings, false);
    }

    @Override
    public void beginTotals(Writer writer, List<Field> allFieldsInUse, String subtitle) throws IOException {
        init(writer, allFieldsInUse, 1);
        newRow();
        addColumn(context.getString(R.string.date));
        for (Field f : allFieldsInUse) {
            addColumn(f.nameWithUnits());
        }
        csv.writeNext(rowStrings, false);
    }

    @Override
    public void beginItems(Writer writer, List<Field> allFieldsInUse, String subtitle) {
        init(writer, allFieldsInUse, 2);
        newRow();
        addColumn(context.getString(R.string.name));
        addColumn(context.getString(R.string.count));
        for (Field f : allFieldsInUse) {
            addColumn(f.nameWithUnits());
        }
        csv.writeNext(rowStrings, false);
    }

    @Override
    public void beginStats(Writer writer, List<Field> allFieldsInUse, String subtitle) {
        init(writer, allFieldsInUse, 1);
    }

    @Override
    public void addDayEntries(Writer writer, Day day) {
        for (Entry entry : day.entries) {
            newRow();
            // Each entry row carries its own date and time text, so rows from different days can
            // be told apart without any heading row.
            final String dateText = Dates.longTextForDayIndex(context, entry.dayIndex);
            final String timeText = Dates.formatTimeOfDayMins(context, entry.timeOfDayMins);
            addColumn(dateText);
            addColumn(timeText);
            addColumn(entry.item.name);
            for (Field f : headerFields) {
                final FieldValue fvalue = ShareHelpers.findFieldValue(f, entry.item.fieldValues);
                // A field the item has no value for becomes an empty cell, which keeps later
                // columns aligned with the heading.
                addColumn(fvalue == null ? "" : fvalue.valueString());
            }
            csv.writeNext(rowStrings, false);
        }
    }

    @Override
    public void addDayTotals(Writer writer, Day day) {
        newRow();
        addColumn(Dates.longTextForDayIndex(context, day.dayIndex));
        // A day with no entries gets only its date cell; newRow has already blanked the field
        // cells, so they are written empty.
        if (!day.entries.isEmpty()) {
            for (Field f : headerFields) {
                final FieldTotal total = ShareHelpers.findFieldTotal(f, day.totals);
                addColumn(total.valueString());
            }
        }
        csv.writeNext(rowStrings, false);
    }

    @Override
    public void addItem(Writer writer, ItemInfo itemInfo) {
        newRow();
        final Item item = itemInfo.item;
        // Items not marked suggest are wrapped in brackets, so an item named Toast with suggest
        // false is written as (Toast).
        final String itemNameOrSuggest = item.suggest ? item.name : "(" + item.name + ")";
        addColumn(itemNameOrSuggest);
        addColumn(Integer.toString(itemInfo.entryCount));
        for (Field f : headerFields) {
            final FieldValue fvalue = ShareHelpers.findFieldValue(f, itemInfo.item.fieldValues);
            addColumn(fvalue == null ? "" : fvalue.valueString());
        }
        csv.writeNext(rowStrings, false);
    }

    @Override
    public void addStats(Writer writer, List<Stats> allStats) {
        // Stats are laid out with one column per field, so all ten rows are created first and then
        // filled field by field.
        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(new String[rowStrings.length]);  // for field names
        addLabelledRow(rows, R.string.consecutive_days_on_target);
        addLabelledRow(rows, R.string.current);
        addLabelledRow(rows, R.string.best);
        rows.add(new String[rowStrings.length]);  // spacer row
        addLabelledRow(rows, R.string.averages);
        addLabelledRow(rows, R.string.last_7_days);
        addLabelledRow(rows, R.string.last_30_days);
        addLabelledRow(rows, R.string.last_365_days);
        addLabelledRow(rows, R.string.all_time);

        // Row indices follow the order of the adds above: 0 holds field names, 2 current, 3 best,
        // and 6 to 9 the four averages; rows 1 and 5 keep only their labels, and 4 is a spacer.
        // Field i goes in column 1 + i because column 0 holds the labels, so allStats can have at
        // most as many entries as the fields given to beginStats.
        for (int i = 0; i < allStats.size(); i++) {
            Stats stats = allStats.get(i);
            rows.get(0)[1 + i] = stats.field.nameWithUnits();
            rows.get(2)[1 + i] = Integer.toString(stats.currentDaysOnTarget);
            rows.get(3)[1 + i] = Integer.toString(stats.bestDaysOnTarget);
            rows.get(6)[1 + i] = stats.field.valueStringForAverage(stats.sevenDayAverage);
            rows.get(7)[1 + i] = stats.field.valueStringForAverage(stats.thirtyDayAverage);
            rows.get(8)[1 + i] = stats.field.valueStringForAverage(stats.yearAverage);
            rows.get(9)[1 + i] = stats.field.valueStringForAverage(stats.allTimeAverage);
        }
        csv.writeAll(rows, false);
    }

    /**
     * Adds a row as wide as the shared buffer, with only its label cell set.
     */
    private void addLabelledRow(ArrayList<String[]> rows, int labelId)  {
        String[] row = new String[rowStrings.length];
        row[0] = context.getString(labelId);
        rows.add(row);
    }

    /**
     * Nothing follows the last row; ReportLoaderBase closes the underlying writer after
     * buildReport returns.
     */
    @Override
    public void end(Writer writer) {
    }

    @Override
    public String getExtension() {
        return "csv";
    }

    private void addColumn(String s) {
        rowStrings[nextColumn++] = s;
    }

    /**
     * Blanks the cells the previous row used and leaves nextColumn at zero, so a shorter row never
     * keeps values from the row before it.
     */
    private void newRow() {
        while (nextColumn > 0) {
            rowStrings[--nextColumn] = "";
        }
    }
}
