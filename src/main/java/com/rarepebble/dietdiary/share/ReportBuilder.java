/*
 * Sets the contract that the report loaders write through, with one implementation per output
 * format. A report starts with the begin method for its kind, which fixes the fields shown as
 * columns. It then takes the matching add calls and finishes with end, while getExtension gives
 * the file suffix for the format.
 */
package com.rarepebble.dietdiary.share;

import com.rarepebble.dietdiary.model.Day;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.model.ItemInfo;
import com.rarepebble.dietdiary.model.Stats;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public interface ReportBuilder {
    void beginEntries(Writer writer, List<Field> allFieldsInUse, String subtitle) throws IOException;

    void beginTotals(Writer writer, List<Field> allFieldsInUse, String subtitle) throws IOException;

    void beginItems(Writer writer, List<Field> allFieldsInUse, String subtitle) throws IOException;

    void beginStats(Writer writer, List<Field> allFieldsInUse, String subtitle) throws IOException;

    void addDayEntries(Writer writer, Day day) throws IOException;

    void addDayTotals(Writer writer, Day day) throws IOException;

    void addItem(Writer writer, ItemInfo itemInfo) throws IOException;

    void addStats(Writer writer, List<Stats> allStats) throws IOException;

    void end(Writer writer) throws IOException;

    String getExtension();
}
