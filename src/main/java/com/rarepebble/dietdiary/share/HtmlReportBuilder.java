/*
 * Writes the diary's reports as one HTML page holding a single table. Each begin method writes the
 * page head, titled with the app name and the subtitle, remembers the fields in use and builds a
 * reused string of field heading cells. The add methods append table rows, and end closes the
 * table and the page, so it must come after the rows. The entries report gives every day its own
 * heading row and totals row, and statistics are written as one vertical block per field.
 */
package com.rarepebble.dietdiary.share;

import android.content.Context;
import android.text.TextUtils;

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
import java.util.List;

class HtmlReportBuilder implements ReportBuilder {
    private final Context context;
    /**
     * When true, entries get an extra leading time column, and each day heading spans two columns
     * to cover it.
     */
    private final boolean shouldShowTime;
    /**
     * %1$s appears twice, so one format argument fills both the page title and the h1 heading; the
     * table opened here stays open for the rows until end.
     */
    private final String htmlHead = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head>\n" +
            "<meta http-equiv=\"Content-type\" content=\"text/html;charset=UTF-8\">\n" +
            "<title>%1$s</title>\n" +
            "<style>td, th {padding: 0.25em 0.5em; text-align: left;} .r {text-align: right;} body {font-family: sans-serif;}</style>\n" +
            "</head>\n" +
            "<body>\n" +
            "<h1>%1$s</h1>\n" +
            "<table>\n";

    /**
     * Heading cells for every field, built once in init and repeated on each day heading in the
     * entries report.
     */
    private String fieldHeaders;
    /**
     * %s receives the localized footer text in end.
     */
    private final String htmlFoot = "\n</table>\n" +
            "<address>%s</address>\n" +
            "</body>\n" +
            "</html>";
    private List<Field> fields;

    public HtmlReportBuilder(Context context, boolean shouldShowTime) {
        this.context = context;
        this.shouldShowTime = shouldShowTime;
    }

    @Override
    public void beginEntries(Writer writer, List<Field> allFieldsInUse, String subtitle) throws IOException {
        // No heading row is written here; addDayEntries writes one for each day instead.
        init(writer, allFieldsInUse, subtitle);
    }

    @Override
    public void beginStats(Writer writer, List<Field> allFieldsInUse, String subtitle) throws IOException {
        // Today's date is added to the title, so a stats page shows the day it was made.
        final String todayString = Dates.longTextForDayIndex(context, Dates.todayIndex());
        init(writer, allFieldsInUse, subtitle + " - " + todayString);
    }

    @Override
    public void beginTotals(Writer writer, List<Field> allFieldsInUse, String subtitle) throws IOException {
        init(writer, allFieldsInUse, subtitle);
        final String dateString = context.getString(R.string.date);
        writer.append("<tr><th>").append(dateString).append("</th>").append(fieldHeaders).append("</tr>\n");
    }


    @Override
    public void beginItems(Writer writer, List<Field> allFieldsInUse, String subtitle) throws IOException {
        init(writer, allFieldsInUse, subtitle);
        final String nameString = context.getString(R.string.name);
        final String countString = context.getString(R.string.count);
        writer.append("<tr><th>").append(nameString).append("</th><th class='r'>").append(countString).append("</th>").append(fieldHeaders).append("</tr>\n");
    }

    /**
     * Must run before any add method because it sets fields and fieldHeaders; fieldHeaders is
     * reset first, so a second report from the same builder does not keep the previous report's
     * headings.
     */
    private void init(Writer writer, List<Field> fields, String subtitle) throws IOException {
        final String appTitle = context.getString(R.string.share_title);
        writer.append(String.format(htmlHead, appTitle + " - " + subtitle));
        this.fields = fields;
        fieldHeaders = "";
        for (Field f : fields) {
            final String fieldHeaderText = f.nameWithUnits();
            fieldHeaders += "<th class='r'>" + fieldHeaderText + "</th>";
        }
    }

    // Item names are user text, so they are escaped before going into the HTML.
    private static String escape(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    @Override
    public void addDayEntries(Writer writer, Day day) throws IOException {
        // Day heading row: when time is shown, the date cell spans the time and name columns, so
        // the field headings still sit above the value cells.
        writer.append("<tr><th").append(shouldShowTime ? " colspan='2'>" : ">").append(Dates.longTextForDayIndex(context, day.dayIndex)).append("</th>").append(fieldHeaders).append("</tr>\n");
        for (Entry entry : day.entries) {
            writer.append("<tr>");
            if (shouldShowTime) {
                final String timeText = Dates.formatTimeOfDayMins(context, entry.timeOfDayMins);
                writer.append("<td class='r'>").append(timeText).append("</td>");
            }
            writer.append("<td>").append(escape(entry.item.name)).append("</td>");
            for (Field f : fields) {
                writer.append("<td class='r'>");
                final FieldValue fvalue = ShareHelpers.findFieldValue(f, entry.item.fieldValues);
                // A missing value leaves the cell empty, but the cell is still written, which
                // keeps the columns aligned.
                if (fvalue != null) {
                    writer.append(fvalue.valueString());
                }
                writer.append("</td>");
            }
            writer.append("</tr>\n");
        }
        // Totals row: blank heading cells under the name column and, if shown, the time column,
        // then one total per field.
        writer.append("<tr><th></th>");
        writer.append(shouldShowTime ? "<th></th>" : "");
        for (Field f : fields) {
            final FieldTotal total = ShareHelpers.findFieldTotal(f, day.totals);
            writer.append("<th class='r'>").append(total.valueString()).append("</th>");
        }
        writer.append("</tr>\n");
        // Spacer row separating one day from the next.
        writer.append("<tr><td>&nbsp;</td></tr>\n");
    }

    @Override
    public void addDayTotals(Writer writer, Day day) throws IOException {
        writer.append("<tr><td>").append(Dates.longTextForDayIndex(context, day.dayIndex)).append("</td>");
        // Days without entries still get one empty cell per field, so the row matches the heading.
        if (!day.entries.isEmpty()) {
            for (Field f : fields) {
                final FieldTotal total = ShareHelpers.findFieldTotal(f, day.totals);
                writer.append("<td class='r'>").append(total.valueString()).append("</td>");
            }
        } else {
            for (Field f : fields) {
                writer.append("<td class='r'></td>");
            }
        }
        writer.append("</tr>\n");
    }

    @Override
    public void addItem(Writer writer, ItemInfo itemInfo) throws IOException {
        final Item item = itemInfo.item;
        // Items not marked suggest are struck through with del tags; the name is escaped in both
        // cases.
        writer.append("<tr><td>").
                append(item.suggest ? "" : "<del>").
                append(escape(item.name)).
                append(item.suggest ? "" : "</del>").
                append("</td>");

        writer.append("<td class='r'>").append(Integer.toString(itemInfo.entryCount)).append("</td>");
        for (Field f : fields) {
            final FieldValue fvalue = ShareHelpers.findFieldValue(f, item.fieldValues);
            writer.append("<td class='r'>").append(fvalue == null ? "" : fvalue.valueString()).append("</td>");
        }
        writer.append("</tr>\n");
    }

    @Override
    public void addStats(Writer writer, List<Stats> allStats) throws IOException {
        // Unlike the CSV layout, fields run down the page: each field gets a heading row, two
        // label rows with empty values, the current and best run lengths, the four averages and a
        // blank row of non-breaking spaces.
        for (Stats s : allStats) {
            writer.append("<tr><th>").append(s.field.nameWithUnits()).append("</th><th></th></tr>\n");
            writeRow(writer, R.string.consecutive_days_on_target, "");
            writeRow(writer, R.string.current, Integer.toString(s.currentDaysOnTarget));
            writeRow(writer, R.string.best, Integer.toString(s.bestDaysOnTarget));
            writeRow(writer, R.string.averages, "");
            writeRow(writer, R.string.last_7_days, s.field.valueStringForAverage(s.sevenDayAverage));
            writeRow(writer, R.string.last_30_days, s.field.valueStringForAverage(s.thirtyDayAverage));
            writeRow(writer, R.string.last_365_days, s.field.valueStringForAverage(s.yearAverage));
            writeRow(writer, R.string.all_time, s.field.valueStringForAverage(s.allTimeAverage));
            writeRow(writer, "&nbsp;", "&nbsp;");
        }
    }

    /**
     * Looks up the localized label, then writes it as a two-cell row.
     */
    private void writeRow(Writer writer, int titleResourceId, String value) throws IOException {
        writeRow(writer, context.getString(titleResourceId), value);
    }

    /**
     * Title and value are written without escaping, which the &nbsp; spacer row in addStats
     * depends on.
     */
    private void writeRow(Writer writer, String title, String value) throws IOException {
        writer.append("<tr><td>").append(title).append("</td>").append("<td class='r'>").append(value).append("</td></tr>\n");
    }

    @Override
    public void end(Writer writer) throws IOException {
        // Closes the table and the page opened by init and puts the localized footer text in the
        // address element.
        final String footer = context.getString(R.string.html_footer);
        writer.append(String.format(htmlFoot, footer));
    }

    @Override
    public String getExtension() {
        return "html";
    }
}
