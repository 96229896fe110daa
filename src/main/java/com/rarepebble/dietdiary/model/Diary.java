/*
 * Stores a food-style diary in the app's SQLite database. The data has three parts: fields
 * (tracked quantities with targets, units and a display precision), items (named sets of field
 * values) and dated diary entries that each point at one item. Public write methods start a
 * transaction on db(), run their SQL, commit, and then call notifyDataChanged so Android backup
 * sees the change; private helpers run inside the caller's transaction. Items are shared between
 * entries, so adding or editing an entry goes through ensureCreated. It reuses an identical item,
 * rewrites one in place or inserts a new one, and then re-derives field precisions from the
 * precisions of the item values. Read methods build immutable Field, Item and Entry objects from
 * cursors, and the autocomplete and field-history queries feed suggestion lists and graphs.
 */
package com.rarepebble.dietdiary.model;

import android.app.backup.BackupManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.util.SparseArray;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.primitives.Longs;
import com.rarepebble.dietdiary.util.LazyCursorList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Diary {

    /**
     * Static, so the flag is shared by every Diary instance in the process rather than held per
     * object; TEST_enableNewFeature is the only code here that changes it.
     */
    private static boolean usePositionTimeInsertion =true;

    /**
     * Sets the shared flag and returns its previous value, so a caller can restore it afterwards,
     * e.g. old = TEST_enableNewFeature(false), then TEST_enableNewFeature(old).
     */
    public boolean TEST_enableNewFeature(boolean on) {
        boolean old = usePositionTimeInsertion;
        usePositionTimeInsertion = on;
        return old;
    }


    /**
     * These order-by clauses are pasted verbatim into the item list query, so the column names
     * must match that query's select list (name, entryCount).
     */
    public static final String ITEM_SORT_ALPHA = "name asc";
    public static final String ITEM_SORT_USAGE_ASC = "entryCount asc";

    // Tab-separated name, precision and value for each field value of the
    // item, one per line.
    private static final String itemValuesQuery = " (select group_concat(fields.name||'\t'||fields.precision||'\t'||fieldValue, '\n') "
            + " \tfrom fieldValues inner join fields on fields._id=fieldId "
            + " \twhere itemId=items._id) as itemValues ";

    private final Context context;
    private final DatabaseHelper dbHelper;
    /**
     * Exactly one of dbHelper and givenDb is non-null, fixed by the constructor that ran; db()
     * picks whichever is set.
     */
    private final SQLiteDatabase givenDb;

    /**
     * The helper opens the database when first asked for it; close, backup and restore work
     * through dbHelper, so they need this constructor.
     */
    public Diary(Context context) {
        this.context = context;
        dbHelper = new DatabaseHelper(context);
        this.givenDb = null;
    }

    /**
     * Wraps a database that is already open, with no helper, so every statement goes straight to
     * db.
     */
    public Diary(Context context, SQLiteDatabase db) {
        this.context = context;
        this.dbHelper = null;
        this.givenDb = db;
    }

    /**
     * Called for every statement rather than cached, so after backup or restore closes the helper,
     * the next call gets the reopened database.
     */
    private SQLiteDatabase db() {
        return dbHelper != null ? dbHelper.getWritableDatabase() : givenDb;

    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Writes a byte-for-byte copy of the database file to dest and closes the stream even when the
     * copy throws.
     */
    public void backup(File dest) throws IOException {
        FileOutputStream fos = new FileOutputStream(dest);
        try {
            backup(fos);
        } finally {
            fos.close();
        }
    }

    /**
     * The helper is closed first so the file on disk is complete while it is copied, and the
     * finally reopens it so later db() calls work even if the copy fails. The caller owns dest and
     * must close it.
     */
    public void backup(OutputStream dest) throws IOException {
        dbHelper.close();
        try {
            File source = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
            Files.copy(source, dest);
            dest.flush();
        } finally {
            dbHelper.getWritableDatabase();
        }
    }

    /**
     * Opens the file, restores from it and closes the stream whether or not the restore succeeds.
     */
    public void restore(File source) throws IOException {
        FileInputStream fis = new FileInputStream(source);
        try {
            restore(fis);
        } finally {
            fis.close();
        }
    }

    /**
     * The stream is first copied into a separate temporary database file, so a read error during
     * the copy leaves the live file in place. Only after a full copy is the live file deleted and
     * the temporary file renamed over it. The database is reopened and backup notified in either
     * case.
     */
    public void restore(InputStream source) throws IOException {
        dbHelper.close();
        try {
            File tempFile = context.getDatabasePath("diary_temp");
            OutputStream os = new FileOutputStream(tempFile);
            try {
                ByteStreams.copy(source, os);
            } finally {
                os.close();
            }
            File dbFile = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
            dbFile.delete();
            tempFile.renameTo(dbFile);
        } finally {
            dbHelper.getWritableDatabase();
            notifyDataChanged();
        }
    }

    /**
     * Tells Android's BackupManager that this package's data changed so that a backup is
     * scheduled; every public write calls it in its finally block.
     */
    private void notifyDataChanged() {
        BackupManager.dataChanged(context.getPackageName());
    }

    /**
     * Looks only at items, so a diary with items but no entries is not empty.
     */
    public boolean isEmpty() {
        return 0 == DatabaseUtils.longForQuery(db(),
                "select count(*) from items", null);

    }

    /**
     * min() over an empty table yields NULL, which longForQuery reads as 0, so a diary with no
     * entries reports day 0 here and in getLastEntryDayIndex.
     */
    public int getFirstEntryDayIndex() {
        return (int) DatabaseUtils.longForQuery(db(),
                "select min(dayIndex) from diaryEntries", null);
    }

    public int getLastEntryDayIndex() {
        return (int) DatabaseUtils.longForQuery(db(),
                "select max(dayIndex) from diaryEntries", null);

    }

    /**
     * True when the day has one or more entries.
     */
    public boolean hasEntriesOn(int dayIndex) {
        return 0L < DatabaseUtils.longForQuery(db(),
                "select count(*) from diaryEntries where dayIndex=" + dayIndex,
                null);
    }

    /**
     * Gives the rowid of the last insert on this connection; each caller reads it right after its
     * own insert, inside the same transaction, so no other insert comes between them.
     */
    private long getLastInsertId() {
        return DatabaseUtils.longForQuery(db(), "SELECT last_insert_rowid()",
                null);
    }

    /*
     * Fields
     */

    public long addField(Field field) {
        // The new field is placed at max(position)+1, or 0 when the table is empty because ifnull
        // turns the NULL max into 0; e.g. positions 0 to 4 give 5. The insert and the id lookup
        // share the transaction.
        db().beginTransaction();
        try {
            String query = "insert into fields (position, name, targetMin, targetMax, maxTargetAdjustment, units, displayRemaining, show, precision)"
                    + " values (ifnull((select max(position) from fields)+1,0), ?, ?, ?, ?, ?, ?, ?, ?)";
            db().execSQL(
                    query,
                    new Object[] { field.name, field.targetMin,
                            field.targetMax, field.maxTargetAdjustment,
                            field.units, field.displayRemaining, field.show,
                            field.precision });
            long id = getLastInsertId();
            db().setTransactionSuccessful();
            return id;
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    public void updateField(Field field) {
        // Overwrites every editable column of the row with field.id, including nutrNo, which
        // addField never sets; position is left alone because moveField handles it.
        db().execSQL(
                "update fields " + " set name=?, "
                        + "targetMin=?, targetMax=?, "
                        + "maxTargetAdjustment=?, "
                        + "displayRemaining=?, " + "show=?, " + "precision=?, "
                        + "units=?, nutrNo=? " + " where _id = " + field.id,
                new Object[] { field.name, field.targetMin, field.targetMax,
                        field.maxTargetAdjustment, field.displayRemaining,
                        field.show, field.precision, field.units, field.nutrNo });
        notifyDataChanged();
    }

    public void deleteField(long fieldId) {
        // Removes only the fields row; this statement does not touch the fieldValues rows that
        // refer to it.
        db().delete("fields", "_id = " + fieldId, null);
        notifyDataChanged();
    }

    public Field getField(long id) {
        // The cursor is closed in the finally, so fieldFromCursor must copy every value out before
        // returning.
        Cursor cursor = db().rawQuery(
                "select * from fields where _id = " + id, null);
        try {
            cursor.moveToFirst();
            return fieldFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    public List<Field> getAllFields() {
        return getAllFieldsExcept(null);
    }

    /**
     * With null, every field comes back in display position order; otherwise the ids are joined
     * into a not-in list, e.g. [3, 7] gives "where _id not in (3, 7)".
     */
    public List<Field> getAllFieldsExcept(Iterable<Long> excludedIds) {
        String query = "select * from fields ";
        if (excludedIds != null) {
            query += " where _id not in (" + commaJoiner.join(excludedIds) + ")";
        }
        query += " order by position";
        Cursor cursor = db().rawQuery(query, null);
        return cursorToFields(cursor);
    }

    /**
     * A field counts as in use when it is shown or when at least one item has a value for it, so
     * hidden fields with data still reach days and histories.
     */
    public List<Field> getAllFieldsInUse() {
        String query = "select * from fields ";
        query += " where show or _id in (select distinct fieldId from fieldValues)";
        query += " order by position";
        Cursor cursor = db().rawQuery(query, null);
        return cursorToFields(cursor);
    }

    /**
     * Takes over the cursor: rows are copied into the list in cursor order, and nothing may read
     * the cursor after this returns.
     */
    private List<Field> cursorToFields(Cursor cursor) {
        // cursor is closed
        try {
            ImmutableList.Builder<Field> builder = ImmutableList.builder();
            while (cursor.moveToNext()) {
                builder.add(fieldFromCursor(cursor));
            }
            return builder.build();
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads only the current row and leaves the cursor open and in place. Columns are found by
     * name, so this works both for "select * from fields" and for the getFieldValues join, whose
     * extra columns are ignored; integer flags become booleans through != 0.
     */
    private Field fieldFromCursor(Cursor cursor) {
        // cursor is not closed
        int idCol = cursor.getColumnIndexOrThrow("_id");
        int posCol = cursor.getColumnIndexOrThrow("position");
        int nameCol = cursor.getColumnIndexOrThrow("name");
        int targetMinCol = cursor.getColumnIndexOrThrow("targetMin");
        int targetMaxCol = cursor.getColumnIndexOrThrow("targetMax");
        int maxTargetAdjustmentCol = cursor
                .getColumnIndexOrThrow("maxTargetAdjustment");
        int displayRemainingCol = cursor
                .getColumnIndexOrThrow("displayRemaining");
        int showCol = cursor.getColumnIndexOrThrow("show");
        int precisionCol = cursor.getColumnIndexOrThrow("precision");
        int unitsCol = cursor.getColumnIndexOrThrow("units");
        int nutrNoCol = cursor.getColumnIndexOrThrow("nutrNo");

        return new Field(cursor.getLong(idCol), cursor.getInt(posCol),
                cursor.getString(nameCol), cursor.getDouble(targetMinCol),
                cursor.getDouble(targetMaxCol),
                cursor.getDouble(maxTargetAdjustmentCol),
                cursor.getInt(displayRemainingCol) != 0,
                cursor.getInt(showCol) != 0, cursor.getInt(precisionCol),
                cursor.getString(unitsCol), cursor.getInt(nutrNoCol));
    }

    /**
     * Returns shown fields plus any field that has a value on the item of the most recent entry,
     * which is the one with the highest dayIndex and then the highest position. With no entries
     * the subquery is empty and only shown fields come back.
     */
    public List<Field> getSuggestedFields() {
        String query = "select * from fields ";
        query += " where show  or _id in (select fieldId from fieldValues "
                + "    inner join (select itemId as iid from diaryEntries order by dayIndex desc, position desc limit 1) on fieldValues.itemId = iid)";
        // note the similarity with autocomplete query
        query += " order by position";
        Cursor cursor = db().rawQuery(query, null);
        return cursorToFields(cursor);
    }

    /**
     * Positions in diaryEntries run across all days rather than per day, because insertEntry
     * appends at the table-wide max(position)+1.
     */
    public void moveEntry(int pos1, int pos2) {
        moveItemInTable("diaryEntries", pos1, pos2);
    }

    public void moveField(int pos1, int pos2) {
        moveItemInTable("fields", pos1, pos2);
    }

    private void moveItemInTable(String table, int pos1, int pos2) {
        // The moved row is parked at position -1 while the others shift.
        db().beginTransaction();
        try {
            // All three updates share one transaction, so a failure part-way leaves positions
            // unchanged. This needs positions to be unique and no row to already use -1.
            db().execSQL(
                    "update " + table + " set position = -1 where position = ?",
                    new Object[] { pos1 });
            // Moving up shifts rows in [pos2, pos1) one slot later; e.g. moving 5 to 2 turns 2, 3,
            // 4 into 3, 4, 5, and then the parked row takes 2.
            if (pos2 < pos1) {
                db().execSQL(
                        "update " + table
                                + " set position = position + 1 where ? <= position and position < ?",
                        new Object[] { pos2, pos1 });
            } else {
                // Moving down shifts rows in (pos1, pos2] one slot earlier; e.g. moving 2 to 5
                // turns 3, 4, 5 into 2, 3, 4. When pos1 equals pos2 the range is empty and the row
                // returns to where it was.
                db().execSQL(
                        "update " + table
                                + " set position = position - 1 where ? < position and position <= ?",
                        new Object[] { pos1, pos2 });
            }
            db().execSQL(
                    "update " + table
                            + " set position = ? where position = -1",
                    new Object[] { pos2 });
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    /**
     * Restores time order within a day after one entry's time changes, by moving only that entry.
     * Entries with an equal time are never treated as out of order.
     */
    public void repositionEntryByTime(long id) {
        Entry entry = getEntry(id);
        // Check if a later-timed entry on the same day comes before this one
        if (DatabaseUtils.longForQuery(db(),
                "select count(*) from diaryEntries "
                        + " where dayIndex = " + entry.dayIndex
                        + " and timeOfDayMins > " + entry.timeOfDayMins
                        + " and position < " + entry.position, null) > 0) {
            // Move to the position of the earliest later-timed entry.
            long pos = DatabaseUtils.longForQuery(db(),
                    "select position from diaryEntries "
                            + " where dayIndex = " + entry.dayIndex
                            + " and timeOfDayMins > " + entry.timeOfDayMins
                            + " order by timeOfDayMins asc, position asc limit 1",
                    null);
            // Example: positions 10, 11 and 12 at 480, 720 and 540 minutes, where 12 was changed.
            // The entry at 720 sits before it, and the earliest later-timed entry is at 11, so 12
            // moves to 11, giving 480, 540, 720.
            moveItemInTable("diaryEntries", entry.position, (int) pos);
        } else if (DatabaseUtils.longForQuery(db(),
                "select count(*) from diaryEntries "
                        + " where dayIndex = " + entry.dayIndex
                        + " and timeOfDayMins < " + entry.timeOfDayMins
                        + " and position > " + entry.position, null) > 0) {
            // Move to the position of the latest earlier-timed entry.
            long pos = DatabaseUtils.longForQuery(db(),
                    "select position from diaryEntries "
                            + " where dayIndex = " + entry.dayIndex
                            + " and timeOfDayMins < " + entry.timeOfDayMins
                            + " order by timeOfDayMins desc, position desc limit 1",
                    null);
            // Example: positions 10, 11 and 12 at 700, 540 and 720, where 10 was changed. The
            // entry at 540 comes after it, and the latest earlier-timed entry is at 11, so 10
            // moves to 11, giving 540, 700, 720.
            moveItemInTable("diaryEntries", entry.position, (int) pos);
        }
        // If no movement required, then do nothing.
    }

    public Day getDay(int dayIndex) {
        return getDay(dayIndex, false);
    }

    /**
     * Only fields in use take part; with includeTargetAdjustments, each adjusting field also gets
     * a value drawn from its history over the seven days before dayIndex.
     */
    public Day getDay(int dayIndex, boolean includeTargetAdjustments) {
        List<Field> fields = getAllFieldsInUse();
        if (includeTargetAdjustments) {
            return new Day(dayIndex, getEntriesOnDate(dayIndex), fields,
                    getTargetAdjustments(fields, dayIndex));
        } else {
            return new Day(dayIndex, getEntriesOnDate(dayIndex), fields);
        }
    }

    /**
     * The window is dayIndex-7 to dayIndex-1, so day 100 looks at days 93 to 99. Fields whose
     * shouldAdjustTargets is false get no key, and keys are field ids cast to int.
     */
    private SparseArray<Double> getTargetAdjustments(List<Field> fields,
            int dayIndex) {
        SparseArray<Double> array = new SparseArray<Double>();
        for (Field field : fields) {
            if (field.shouldAdjustTargets()) {
                FieldHistory history = getFieldHistory(field, dayIndex - 7,
                        dayIndex - 1);
                array.put((int) field.id,
                        Stats.calcTargetAdjustment(history));
            }
        }
        return array;
    }

    /*
     * Entries
     */

    private static final Joiner commaJoiner = Joiner.on(", ");

    /**
     * Item ids are read before the delete because afterwards no entry links to them; entryIds is
     * iterated twice, so it must be an Iterable that can be walked again.
     */
    public void deleteEntries(Iterable<Long> entryIds) {
        db().beginTransaction();
        try {
            List<Long> itemIds = getItemIdsForEntries(entryIds);
            db().execSQL(
                    "delete from diaryEntries where _id in ("
                            + commaJoiner.join(entryIds) + ")");
            deleteEmptyOrphanItems(itemIds);
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    /**
     * Of the given items, only those with no remaining entries and no field values are deleted;
     * items that carry values are kept even with no entries, and repeated ids in the list do not
     * matter.
     */
    private void deleteEmptyOrphanItems(List<Long> itemIds) {
        String ids = commaJoiner.join(itemIds);
        db().execSQL(
                "delete from items where "
                        + " _id in ("
                        + ids
                        + ")"
                        + " and (select count(*) from diaryEntries where diaryEntries.itemId = items._id) = 0"
                        + " and items._id not in (select itemId from fieldValues)");
    }

    /**
     * Removes entries dated strictly before dayIndex; the items they used are kept.
     */
    public void deleteEntriesBefore(int dayIndex) {
        db().beginTransaction();
        try {
            db().execSQL(
                    "delete from diaryEntries where dayIndex < " + dayIndex);
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    /**
     * Removes entries dated strictly after dayIndex; the items they used are kept.
     */
    public void deleteEntriesAfter(int dayIndex) {
        db().beginTransaction();
        try {
            db().execSQL(
                    "delete from diaryEntries where dayIndex > " + dayIndex);
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    public long addEntry(Entry entry) {
        db().beginTransaction();
        try {
            // hasOnlyOneEntry is false here, so an edited stored item is rewritten in place only
            // when it merely gained fields; otherwise a new item is created and the entry points
            // at that one.
            long itemId = ensureCreated(entry.item, false);
            long newId = insertEntry(entry, itemId);
            db().setTransactionSuccessful();
            return newId;
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    /**
     * Ids come back in entry position order, and an item used by several of the given entries
     * appears once per entry.
     */
    public List<Long> getItemIdsForEntries(Iterable<Long> entryIds) {
        Cursor cursor = db()
                .rawQuery(
                        "select itemId from diaryEntries where _id in ("
                                + commaJoiner.join(entryIds)
                                + ") order by position", null);
        try {
            ImmutableList.Builder<Long> builder = new ImmutableList.Builder<Long>();
            while (cursor.moveToNext()) {
                builder.add(cursor.getLong(0));
            }
            return builder.build();
        } finally {
            cursor.close();
        }
    }

    /**
     * Each id becomes its own entry with the same day and time, appended in iteration order at
     * increasing positions.
     */
    public void addItemsToDay(int dayIndex, int timeOfDayMins,
            Collection<Long> itemIds) {
        db().beginTransaction();
        try {
            for (long itemId : itemIds) {
                // Only the day and time of this Entry are used, because insertEntry ignores its
                // id, position and item.
                insertEntry(new Entry(0, 0, dayIndex, timeOfDayMins, null),
                        itemId);
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    private long insertEntry(Entry e, long itemId) {
        // New entries are appended after the last position in the diary.
        String query = "insert into diaryEntries (itemId, dayIndex, timeOfDayMins, position)"
                + " values (?, ?, ?, ifnull((select max(position) from diaryEntries)+1,0))";
        // The position is max over the whole table plus one, e.g. a max of 41 gives 42, and an
        // empty table gives 0 through ifnull. The id, position and item of e are not read.
        db().execSQL(query, new Object[] { itemId, e.dayIndex, e.timeOfDayMins });
        return getLastInsertId();
    }

    /**
     * If the entry differs from the stored one, ensureCreated resolves its item and the day, time
     * and item id are rewritten. Position is not changed here, so time order needs
     * repositionEntryByTime. If the entries compare equal, only value precisions may be trimmed.
     */
    public void updateEntry(Entry entry) {
        if (entry.id == 0)
            throw new IllegalArgumentException("Expected entry.id != 0");
        Entry oldEntry = getEntry(entry.id);

        if (!entry.equals(oldEntry)) {
            try {
                db().beginTransaction();
                // Worked out before the update, while the old entry still refers to its item; a
                // true result lets ensureCreated edit that item in place.
                boolean onlyEntry = isOnlyEntryForExistingItem(oldEntry);
                long newItemId = ensureCreated(entry.item, onlyEntry);
                String query = "update diaryEntries "
                        + " set "
                        + " itemId=?, dayIndex=?, timeOfDayMins=?"
                        + " where _id = "
                        + entry.id;
                db().execSQL(
                        query,
                        new Object[] {
                                newItemId, entry.dayIndex, entry.timeOfDayMins
                        });
                db().setTransactionSuccessful();
            } finally {
                db().endTransaction();
                notifyDataChanged();
            }
        } else if (entry.item.hasDifferentPrecisions(oldEntry.item)) {
            try {
                db().beginTransaction();
                // just minimise the item's precision
                minimiseItemPrecision(oldEntry.item);
                db().setTransactionSuccessful();
            } finally {
                db().endTransaction();
                notifyDataChanged();
            }
        }
    }

    /**
     * True only for a stored item (id not 0) that exactly one entry uses.
     */
    boolean isOnlyEntryForExistingItem(Entry entry) {
        long itemId = entry.item.id;
        return itemId != 0
                && (1 == DatabaseUtils.longForQuery(db(),
                        "select count(*) from diaryEntries where itemId = "
                                + itemId, null));
    }

    /**
     * Ensures that the given item is stored in the database. If another item
     * has the same name and values, then that item is used instead (item
     * consolidation). If an item has changed, then either the same item is used
     * and updated (if hasOnlyOneEntry is true, or it differs only by extra
     * fields), or a new item is created.
     */
    private long ensureCreated(Item item, boolean hasOnlyOneEntry) {
        // A new item (id 0) is matched against stored items by name and equals, so entering the
        // same item twice shares one row, with precisions trimmed where they differ.
        if (item.id == 0) {
            Item existingItem = findIdenticalItem(item);
            if (existingItem != null) {
                if (item.hasDifferentPrecisions(existingItem)) {
                    minimiseItemPrecision(existingItem);
                }
                return existingItem.id;
            } else {
                return doAddItem(item);
            }
        } else {
            Item oldItem = getItem(item.id);
            // The item is unchanged, so only its precisions are trimmed.
            if (item.equals(oldItem)) {
                minimiseItemPrecision(item);
                return item.id;
            } else if (hasOnlyOneEntry || item.differsByExtraFieldsOnly(oldItem)) {
                return doUpdateItem(item);
            } else {
                return doAddItem(item);
            }
        }
    }

    /**
     * For each value, lowers the stored precision to the number of decimals its value string needs
     * and never raises it; e.g. a stored 2 for a value that needs 1 becomes 1. Every field's
     * precision is then recomputed.
     */
    private void minimiseItemPrecision(Item item) {
        for (FieldValue fieldValue : item.fieldValues) {
            int minimalPrecision = requiredPrecision(fieldValue);
            if (minimalPrecision < fieldValue.precision) {
                db().execSQL(
                        "update fieldValues set precision = "
                                + minimalPrecision + " where _id = "
                                + fieldValue.id);
            }
        }
        minimiseAllFieldPrecisions();
    }

    private int requiredPrecision(FieldValue fieldValue) {
        return FieldValue.parseStringPrecision(fieldValue.valueString());
    }

    /**
     * Applies the same per-value trimming as minimiseItemPrecision, but to every item including
     * hidden ones, since the constraint is empty and unhiddenOnly is false. It recomputes fields
     * once at the end, all in one transaction.
     */
    void bulkFixPrecisions() {
        db().beginTransaction();
        try {
            Cursor items = getItemListCursor("", ITEM_SORT_ALPHA, false);
            while (items.moveToNext()) {
                // Column 0 of the item list cursor is items._id.
                Item item = getItem(items.getLong(0));
                for (FieldValue fieldValue : item.fieldValues) {
                    int minimalPrecision = requiredPrecision(fieldValue);
                    if (minimalPrecision < fieldValue.precision) {
                        db().execSQL(
                                "update fieldValues set precision = "
                                        + minimalPrecision + " where _id = "
                                        + fieldValue.id);
                    }
                }
            }
            items.close();
            minimiseAllFieldPrecisions();
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    /**
     * Find an exact duplicate of the given item, and return it. If not
     * existing, return null.
     */
    private Item findIdenticalItem(Item item) {
        if (item.id != 0)
            throw new IllegalArgumentException("Expected item.id == 0");
        // Names are compared exactly with =, then the full equals check runs on each candidate,
        // and the first match wins.
        Cursor itemNames = db().rawQuery(
                "select _id from items where name = ?",
                new String[] { item.name });
        try {
            while (itemNames.moveToNext()) {
                Item existing = getItem(itemNames.getLong(0));
                if (existing.equals(item))
                    return existing;
                // loop around to try next item with the same name
            }
            return null;
        } finally {
            itemNames.close();
        }
    }

    /**
     * Inserts the item row, then its values, then raises a field's precision wherever a value is
     * more precise; adding values cannot lower a maximum, so no minimising is done.
     */
    private long doAddItem(Item item) {
        db().execSQL(
                "insert into items (name, suggest) values (?, ?)",
                new Object[] { item.name, item.suggest });

        long itemId = getLastInsertId();
        addFieldValues(itemId, item);
        updateFieldPrecisions(item.fieldValues, true);
        return itemId;
    }

    /**
     * Replaces all of the item's values by deleting and reinserting them, so fieldValues ids
     * change; isNewItem false lets a field's precision drop when this item held its maximum.
     */
    private long doUpdateItem(Item item) {
        long itemId = item.id;
        db().execSQL("delete from fieldValues where itemId = " + itemId);
        addFieldValues(itemId, item);
        updateFieldPrecisions(item.fieldValues, false);
        db().execSQL("update items set name=?, suggest=? where _id=?",
                new Object[] { item.name, item.suggest, item.id });
        return item.id;
    }

    /**
     * Any ids already on item.fieldValues are ignored; the inserted rows get new ids.
     */
    private void addFieldValues(long itemId, Item item) {
        for (FieldValue fieldValue : item.fieldValues) {
            db().execSQL(
                    "insert into fieldValues (itemId, fieldId, fieldValue, precision) values (?,?,?,?)",
                    new Object[] { itemId, fieldValue.field.id,
                            fieldValue.value, fieldValue.precision });
        }
    }

    /**
     * Compares against the precision stored in each value's Field object as loaded, not a fresh
     * read; e.g. field 1 with value 2 saves 2, and value 0 on an edited item rechecks the field
     * through minimiseFieldPrecision.
     */
    private void updateFieldPrecisions(ImmutableList<FieldValue> fieldValues,
            boolean isNewItem) {
        for (FieldValue fieldValue : fieldValues) {
            if (fieldValue.precision > fieldValue.field.precision) {
                saveFieldPrecision(fieldValue.field, fieldValue.precision);
            }
            if (!isNewItem && fieldValue.precision < fieldValue.field.precision) {
                minimiseFieldPrecision(fieldValue.field);
            }
        }
    }

    /**
     * Uses the max value precision over suggested items only, so hidden items do not hold a
     * field's precision up. Fields already at 0 are skipped because they cannot go lower.
     */
    private void minimiseFieldPrecision(Field field) {
        if (field.precision > 0) {
            // Check if the field can be minimised.
            int maxPrecision = (int) DatabaseUtils
                    .longForQuery(
                            db(),
                            "select max(precision) from fieldValues "
                                    + "inner join items "
                                    + " on items._id = itemId "
                                    // only suggested items.
                                    + " where items.suggest and fieldId="
                                    + field.id, null);
            if (maxPrecision < field.precision) {
                saveFieldPrecision(field, maxPrecision);
            }
        }
    }

    /**
     * Recomputes every field at once by the same suggested-only rule; ifnull gives 0 to fields
     * with no values on suggested items.
     */
    private void minimiseAllFieldPrecisions() {
        db().execSQL(
                "update fields set precision = "
                        + "ifnull( (select max(precision) from fieldValues"
                        + "         inner join items  on items._id=itemId where items.suggest and fieldId=fields._id), 0)");
    }

    private void saveFieldPrecision(Field field, int precision) {
        db().execSQL(
                "update fields set precision=" + precision + " where _id="
                        + field.id);
    }

    /**
     * Always inserts and never looks for an identical item, unlike ensureCreated.
     */
    public long addItem(Item item) {
        if (item.id != 0)
            throw new IllegalArgumentException("Expected item.id == 0");
        try {
            db().beginTransaction();
            long res = doAddItem(item);
            db().setTransactionSuccessful();
            return res;
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    /**
     * Rewrites the item in place, which changes every entry that uses it.
     */
    public void updateItem(Item item) {
        if (item.id == 0)
            throw new IllegalArgumentException("Expected item.id != 0");
        try {
            db().beginTransaction();
            doUpdateItem(item);
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    /**
     * Points every entry of the old item at the new one, then deletes the old items row; these
     * statements leave the old item's fieldValues rows alone.
     */
    public void replaceItem(long oldItemId, long newItemId) {
        if (oldItemId == 0 || newItemId == 0) {
            throw new IllegalArgumentException("Expected item.id != 0");
        }
        try {
            db().beginTransaction();
            db().execSQL(
                    "update diaryEntries set itemId = " + newItemId
                            + " where itemId = " + oldItemId);
            db().execSQL("delete from items where _id = " + oldItemId);
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    /**
     * Counts how many of the given ids are hidden (suggest=0); ids with no row are not counted.
     */
    public long countHiddenItems(Iterable<Long> itemIds) {
        String ids = commaJoiner.join(itemIds);
        return DatabaseUtils
                .longForQuery(db(),
                        "select count(*) from items where _id in (" + ids
                                + ") and suggest=0", null);
    }

    public void deleteOrHideItems(Iterable<Long> itemIds) {
        // Either delete items that have no entries, or else hide items with
        // entries. Minimise field precisions for hidden items.
        String ids = commaJoiner.join(itemIds);
        try {
            db().beginTransaction();
            // The delete and the update have complementary entry conditions, so each id is either
            // deleted or hidden, never both.
            db().execSQL(
                    "delete from items where _id in (" + ids + ") "
                            + " and _id not in (select distinct itemId from diaryEntries)");
            db().execSQL(
                    "update items set suggest=0 where _id in (" + ids + ") "
                            + " and _id in (select distinct itemId from diaryEntries)");
            minimiseAllFieldPrecisions();
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    /**
     * Sets suggest back to 1; no precision recompute runs here.
     */
    public void unhideItems(Iterable<Long> itemIds) {
        String ids = commaJoiner.join(itemIds);
        try {
            db().beginTransaction();
            db().execSQL("update items set suggest=1 where _id in (" + ids + ")");
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    public void deleteAllUnusedItems() {
        try {
            db().beginTransaction();
            // Deletes every item with no entries, including hidden ones and ones with values,
            // unlike deleteEmptyOrphanItems, which keeps items that have values.
            db().execSQL(
                    "delete from items where "
                    // no entries:
                            + " (select count(*) from diaryEntries where diaryEntries.itemId = items._id) = 0");
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
            notifyDataChanged();
        }
    }

    /**
     * For each day with entries, takes the day before, keeps those days that have no entries and
     * returns the highest. E.g. entries on 10, 11 and 14 give candidates 9, 10 and 13; 10 has
     * entries, so 13 is returned. The day before the earliest entry always qualifies, so -1 comes
     * only from an empty table.
     */
    public long getLastEmptyDayIndex() {
        try {
            return DatabaseUtils.longForQuery(db(),
                    "select dayIndex-1 as gapDay from " //
                            + " (select distinct dayIndex from diaryEntries) as t " //
                            + " where not exists (select null from diaryEntries "
                            + "where diaryEntries.dayIndex = gapDay) " //
                            + " order by gapDay desc "//
                            + " limit 1 ", null); // single value
        } catch (SQLiteDoneException e) {
            // SQLiteDoneException = empty cursor.
            return -1;
        }
    }

    /**
     * Counts the distinct days that have at least one entry.
     */
    public long getNonEmptyDayCount() {
        return DatabaseUtils.longForQuery(db(),
                "select count(*) from (select distinct dayIndex from diaryEntries)",
                null);
    }

    /**
     * Sorted by day, then position; the cursor goes to the lazy list and is not closed here.
     */
    LazyCursorList<Entry> getAllEntries() {
        Cursor c = db().rawQuery(
                "select * from diaryEntries order by dayIndex, position", null);
        return new LazyEntryList(c);
    }

    List<Entry> getEntriesOnDate(long dayIndex) {
        Cursor c = db().rawQuery(
                "select * from diaryEntries where dayIndex = " + dayIndex
                        + " order by position", null);
        try {
            // copyOf reads every entry before the finally closes the cursor.
            return ImmutableList.copyOf(new LazyEntryList(c));
        } finally {
            c.close();
        }
    }

    /**
     * entryFromCursor also loads the entry's item and its values, so one call runs several
     * queries.
     */
    public Entry getEntry(long id) {
        Cursor cursor = db().rawQuery(
                "select * from diaryEntries where _id = " + id, null);
        try {
            cursor.moveToFirst();
            return entryFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Merges the given entries into one unsaved entry with id 0. Each field that any of them has a
     * value for gets the sum, e.g. 100 and 250 give 350, while fields with no values are left out
     * rather than set to 0. Item names are joined with ", " in position order, and the day and
     * time come from the first entry by position, so at least one id must match an entry.
     */
    public Entry combineEntries(long[] entryIds) {
        List<Field> allFields = getAllFields();
        Cursor c = db().rawQuery(
                "select * from diaryEntries where _id in ("
                        + commaJoiner.join(Longs.asList(entryIds))
                        + ") order by position", null);
        ImmutableList<Entry> entries = ImmutableList
                .copyOf(new LazyEntryList(c));
        c.close();
        ImmutableList.Builder<FieldValue> valuesBuilder = ImmutableList
                .builder();
        for (Field field : allFields) {
            double sum = 0;
            boolean anyValues = false;
            for (Entry entry : entries) {
                for (FieldValue fieldValue : entry.item.fieldValues) {
                    if (fieldValue.field.id == field.id) {
                        anyValues = true;
                        sum += fieldValue.value;
                    }
                }
            }
            if (anyValues) {
                // The summed value takes the field's own precision, not the precisions of its
                // parts.
                valuesBuilder.add(new FieldValue(0, field, sum,
                        field.precision));
            }
        }
        ImmutableList.Builder<String> namesBuilder = ImmutableList.builder();
        for (Entry entry : entries) {
            namesBuilder.add(entry.item.name);
        }
        String name = commaJoiner.join(namesBuilder.build());
        Item item = new Item(0, name, true, valuesBuilder.build());
        return new Entry(0, 0, entries.get(0).dayIndex,
                entries.get(0).timeOfDayMins, item);
    }

    /**
     * Uses column indexes cached once per process, so every cursor passed here must have the
     * column layout of "select * from diaryEntries".
     */
    private Entry entryFromCursor(Cursor cursor) {
        // cursor is not closed
        EntriesColumns columns = EntriesColumns.instance(cursor);

        return new Entry(cursor.getLong(columns.idCol),
                cursor.getInt(columns.posCol), // pos
                cursor.getInt(columns.dayIndexCol),
                cursor.getInt(columns.timeOfDayCol),
                getItem(cursor.getLong(columns.itemIdCol)));
    }

    /**
     * Returns null when no row has the id; the values come from a second query.
     */
    public Item getItem(long id) {
        Cursor itemCursor = db().rawQuery(
                "select _id, name, suggest from items where _id =" + id, null);
        try {
            if (itemCursor.moveToFirst()) {
                return new Item(itemCursor.getLong(0),
                        itemCursor.getString(1), itemCursor.getInt(2) != 0,
                        getFieldValues(id));
            } else {
                return null;
            }
        } finally {
            itemCursor.close();
        }
    }

    private List<FieldValue> getFieldValues(long itemId) {
        String query;
        // fields.* lets fieldFromCursor build the whole Field from the same row. The value's id
        // and precision are aliased as fvId and valuePrecision because fields has its own _id and
        // precision columns. Rows are ordered by field position.
        query = "select fieldValues._id as fvId, fields.*, fieldValue, fieldValues.precision as valuePrecision"
                + " from fields inner join fieldValues"
                + " on fields._id = fieldValues.fieldId"
                + " where itemId = "
                + itemId + " order by fields.position";

        Cursor fieldCursor = db().rawQuery(query, null);
        try {
            int idCol = fieldCursor.getColumnIndexOrThrow("fvId");
            int fieldValueCol = fieldCursor.getColumnIndexOrThrow("fieldValue");
            int precisionCol = fieldCursor
                    .getColumnIndexOrThrow("valuePrecision");
            ImmutableList.Builder<FieldValue> valuesBuilder = ImmutableList
                    .builder();
            while (fieldCursor.moveToNext()) {
                Field field = fieldFromCursor(fieldCursor);
                valuesBuilder.add(new FieldValue(fieldCursor.getLong(idCol),
                        field, fieldCursor.getDouble(fieldValueCol),
                        fieldCursor.getInt(precisionCol)));
            }
            return valuesBuilder.build();
        } finally {
            fieldCursor.close();
        }
    }

    /**
     * With text, shows suggested items matching the word-prefix search: names that start with the
     * text come first, then the most recent day used, then the newest item. Items never used sort
     * last, because their NULL max(dayIndex) is lowest. With no text, it shows predictions for the
     * day instead. Both cursors have the column layout that getAutocompleteItem reads.
     */
    public Cursor getAutocompleteCursor(int dayIndex, CharSequence partialName) {
        if (partialName.length() > 0) {
            // orderByPrefix: Ensure that the matching items that start with the
            // name appear first.
            String orderByPrefix = sortPrefixMatchFirstExpression(partialName);
            return getFilteredItems(partialName, orderByPrefix
                    + ", max(dayIndex) desc,  items._id desc",
                    true);
        } else {
            return getAutocompleteCursorForPredictions(dayIndex);
        }
    }

    /*
     * Item list
     */

    public Cursor getItemListCursor(CharSequence constraint, String order,
            boolean unhiddenOnly) {
        // order must be an SQL order-by expression such as ITEM_SORT_ALPHA.
        return getFilteredItems(constraint, order, unhiddenOnly);
    }

    private Cursor getFilteredItems(CharSequence constraint, String order,
            boolean unhiddenOnly) {
        // The left join keeps items with no entries, whose count(itemId) is 0 because count skips
        // NULLs; grouping by item gives one row per item with its entry count and values string.
        String query = "select items._id, name, suggest, count(itemId) as entryCount, "
                + itemValuesQuery
                + " from items "
                + " left outer join "
                + " \tdiaryEntries "
                + "\ton diaryEntries.itemId= items._id"
                + " where "
                + wordMatchWhereExpression(constraint)
                + (unhiddenOnly ? " and suggest" : "") + " group by items._id"
                + " order by " + order;
        return db().rawQuery(query, null);
    }

    /**
     * Empty text matches every row through " 1 "; otherwise the name is matched in the full-text
     * table with a trailing * for prefix search, e.g. "app" becomes match 'app*', quoted by
     * sqlEscapeString. This relies on fullTextSearch rowids equalling items rowids.
     */
    public static String wordMatchWhereExpression(CharSequence constraint) {
        if (constraint.length() == 0) {
            return " 1 ";
        }
        return " items.rowid in (select rowid from fullTextSearch"
                + " where name match "
                + DatabaseUtils.sqlEscapeString(constraint + "*") + ")";
    }

    /**
     * Evaluates to 1 when the name starts with the text, ignoring case, and to 0 otherwise; sorted
     * descending, so with text "ch", "Cheese" comes before "Cottage cheese".
     */
    public static String sortPrefixMatchFirstExpression(CharSequence constraint) {
        String term = DatabaseUtils.sqlEscapeString(constraint.toString());
        return " (substr(name, 1, length(" + term
                + ")) COLLATE NOCASE=" + term + ") desc ";
    }

    private Cursor getAutocompleteCursorForPredictions(int dayIndex) {
        String lastItemQuery = "(select itemId from diaryEntries where dayIndex = "
                + dayIndex
                + " order by position desc "
                + "limit 1)";
        // Recency weight function - closer days weigh more.
        String recencyWeight = "(" + "15 + abs(" + dayIndex + " - dayIndex)"
                + ")";
        // Day of week boost
        String DOWBoost = "(case when dayIndex % 7 = " + dayIndex
                + " % 7 then 8 else 1 end)";

        // With nothing logged on the day, only the first entry of each day counts, which favours
        // items that usually start a day. Once the day has entries, only entries one position
        // after an entry of the day's last item count. Positions are global, so such a follower
        // may lie on the next day.
        String prevPositionQuery = " (select min(position) from diaryEntries group by dayIndex) ";
        if (DatabaseUtils.longForQuery(db(),
                "select count(*) from diaryEntries where dayIndex = "
                        + dayIndex, null) != 0) {
            // something logged already for the day, so suggest the entry after
            // the last one for the day.
            prevPositionQuery = " (select position+1 from diaryEntries where itemId = "
                    + lastItemQuery + ") ";
        }

        // Each counted entry adds 1/(15+|day gap|), so a use yesterday adds 1/16 and one 30 days
        // ago adds 1/45, and the sum is multiplied by a day-of-week factor of 8 or 1. Only items
        // with counted entries appear, and entryCount counts those entries, not all uses.
        String query = //
        "select items._id, items.name, suggest, entryCount, "
                + itemValuesQuery
// List entries with a "score" that increases more recent usage 
                // and existing usage after the last selected entry.
                + " from (" //
                + " select itemId, sum(1.0/" + recencyWeight + ") * "
                + DOWBoost + // Usage count, weighted by last used, boosted by
                             // day of week
                " as score, count(*) as entryCount"
                + " from diaryEntries " //
                // This puts the entry score higher for entries that are
                // typically used following the last entry.
                + " where position in " + prevPositionQuery + " " //
                + " 	group by itemId) as counts" //
                + " inner join items " //
                + " on counts.itemId = items._id"
                + " where suggest"
                + " order by score desc";
        return db().rawQuery(query, null);
    }

    /**
     * Reads columns by index: 0 is the id, 1 the name, 2 suggest, 3 entryCount and 4 the values
     * string, which is NULL for an item with no values. Each line splits on tabs into name,
     * precision and value, e.g. a line of name, 1 and 12.5.
     */
    public static ItemInfo getAutocompleteItem(Cursor cursor) {
        String itemValues = cursor.getString(4);

        ImmutableList.Builder<FieldValue> builder = ImmutableList.builder();
        if (itemValues != null) {
            for (String tuple : itemValues.split("\n")) {
                String[] bits = tuple.split("\t");
                String fieldName = bits[0];
                int precision = Integer.parseInt(bits[1]);
                double value = Double.parseDouble(bits[2]);
                // These Fields have id 0 and only a name, precision and show flag, so they do not
                // identify stored fields, and the values get precision 0.
                builder.add(new FieldValue(0, new Field(0, 0, fieldName, 0, 0,
                        0, false, true, precision, "", 0), value, 0));
            }
        }
        long itemId = cursor.getLong(0);
        String itemName = cursor.getString(1);
        boolean suggest = cursor.getInt(2) != 0;
        int entryCount = cursor.getInt(3);
        return new ItemInfo(new Item(itemId, itemName, suggest, builder.build()),
                entryCount);
    }

    // Resetting the whole thing
    public void factoryReset() {
        // Runs directly on the open database with no transaction here, first emptying it and then
        // loading the initial data.
        DatabaseHelper.createEmptyDb(db());
        DatabaseHelper.addInitialData(db(), context);
        notifyDataChanged();
    }

    /**
     * For every name shared by two or more items, merges the copies that match apart from suggest,
     * then recomputes field precisions once; each merge commits in its own replaceItem
     * transaction.
     */
    public void removeDuplicateItems() {
        Cursor duplicateNames = db().rawQuery(
                "select name from items " +
                        "group by name having count(*) > 1", null);
        try {
            while (duplicateNames.moveToNext()) {
                removeDuplicateItem(duplicateNames.getString(0));
            }
        } finally {
            duplicateNames.close();
        }
        minimiseAllFieldPrecisions();
    }

    private void removeDuplicateItem(String name) {
        List<Item> items = new ArrayList<Item>();
        Cursor itemCursor = db().rawQuery(
                "select _id from items where name = ?",
                new String[] { name });
        try {
            while (itemCursor.moveToNext()) {
                items.add(getItem(itemCursor.getLong(0)));
            }
        } finally {
            itemCursor.close();
        }
        // After sorting by descending total precision, in each pair the left item has at least the
        // precision of the right, and the left one is merged into the right.
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item left, Item right) {
                // Sort with most total precision first
                return totalPrecision(right) - totalPrecision(left);
            }
        });

        for (int i = 0; i < items.size(); i++) {
            for (int j = i + 1; j < items.size(); j++) {
                Item left = items.get(i);
                Item right = items.get(j);
                // Merged items stay in the list, so later pairs may name an item already deleted,
                // which then matches no rows. With three equal copies A, B and C, A's entries move
                // to B and then B's to C, so C, the least precise, is kept.
                if (left.id != right.id && left.equalsIgnoringSuggest(right)) {
                    replaceItem(left.id, right.id);
                    // If the removed copy was suggested and the kept one hidden, the kept one is
                    // made visible so that suggestions are not lost.
                    if (left.suggest && !right.suggest) {
                        updateItem(new Item(right.id, right.name,
                                true, right.fieldValues));
                    }
                }
            }
        }
    }

    private int totalPrecision(Item item) {
        int p = 0;
        for (FieldValue fv : item.fieldValues) {
            p += fv.precision;
        }
        return p;
    }

    /*
     * Field histories for graphs and deltas.
     */

    public long numValuesForField(long fieldId) {
        // Counts fieldValues rows for the field across all items, hidden or not.
        return DatabaseUtils.queryNumEntries(db(), "fieldValues", "fieldId = "
                + fieldId);
    }

    public FieldHistory getFieldHistory(Field field, int earliestDayIndex,
            int latestDayIndex) {
        // latestDayIndex sets the end of the arrays, so Integer.MAX_VALUE would make the size
        // Integer.MAX_VALUE + 1 - firstDayIndex.
        if (latestDayIndex == Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "latestDayIndex must be a sensible value");
        }
        // smoothing factor for the exponential moving average,
        // with a time constant of 30 days.
        final double alpha = 1 - Math.exp(-1.0 / 30);
        // Sums the field's values per day over entries in the inclusive day range. Entries whose
        // item lacks the field still produce a row for their day through the left join.
        String query = "select dayIndex, sum(fieldValue) "
                + " from diaryEntries "
                + " left outer join "
                +
                // Subquery to select only the relevant item values.
                " (select itemId, fieldValue from fieldValues where fieldId = "
                + field.id
                + ") as itemValues"
                + " on diaryEntries.itemId = itemValues.itemId"
                + " where "
                + earliestDayIndex
                + "<= dayIndex and dayIndex <= "
                + latestDayIndex
                + " group by dayIndex"
                + " order by dayIndex asc";
        Cursor cursor = db().rawQuery(query, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int firstDayIndex = cursor.getInt(0);
                // The average is seeded with the first day's value, so the first smoothed point
                // equals it. alpha is about 0.0328, so 2000 then 2500 gives about 2016.4.
                double smoothedVal = cursor.getDouble(1);

                cursor.moveToLast();
                int lastDayIndex = cursor.getInt(0);
                int extendedLastDayIndex = Math.max(lastDayIndex, latestDayIndex);

                // The arrays run from the first day with entries to the later of the last such day
                // and latestDayIndex; e.g. data on days 93 to 97 with latest 99 gives size 7, and
                // indexes 5 and 6 stay NaN.
                int size = extendedLastDayIndex + 1 - firstDayIndex;
                double[] values = new double[size];
                double[] smoothed = new double[size];
                Arrays.fill(values, Double.NaN);
                Arrays.fill(smoothed, Double.NaN);

                cursor.moveToPosition(-1);
                double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                while (cursor.moveToNext()) {
                    double val = cursor.getDouble(1);
                    int index = cursor.getInt(0) - firstDayIndex;
                    values[index] = val;
                    // Smoothing advances only on days with rows, so gaps are skipped rather than
                    // decayed; min and max likewise cover only those days.
                    smoothedVal = alpha * val + (1 - alpha) * smoothedVal;
                    smoothed[index] = smoothedVal;
                    min = Math.min(val, min);
                    max = Math.max(val, max);
                }
                return new FieldHistory(field, firstDayIndex, values, smoothed,
                        min, max);

            } else {
                // With no rows, the arrays are empty and the first day, min and max are all 0.
                return new FieldHistory(field, 0, new double[0], new double[0], 0, 0);
            }
        } finally {
            cursor.close();
        }
    }

    public List<FieldHistory> getAllFieldsHistory(int earliestDayIndex,
            int latestDayIndex) {
        List<Field> fields = getAllFields();
        ImmutableList.Builder<FieldHistory> builder = ImmutableList.builder();

        for (Field field : fields) {
            FieldHistory history = getFieldHistory(field, earliestDayIndex,
                    latestDayIndex);
            // Fields whose history has no data are left out.
            if (history.hasData()) {
                builder.add(history);
            }
        }
        return builder.build();
    }

    /*
     * inner classes
     */
    private static class EntriesColumns {
        final int idCol;
        final int posCol;
        final int itemIdCol;
        final int dayIndexCol;
        final int timeOfDayCol;

        EntriesColumns(Cursor c) {
            idCol = c.getColumnIndexOrThrow("_id");
            posCol = c.getColumnIndexOrThrow("position");
            itemIdCol = c.getColumnIndexOrThrow("itemId");
            dayIndexCol = c.getColumnIndexOrThrow("dayIndex");
            timeOfDayCol = c.getColumnIndexOrThrow("timeOfDayMins");
        }

        /**
         * Filled from the first cursor and never refreshed, so every later cursor must have the
         * same column order as "select * from diaryEntries".
         */
        private static EntriesColumns entriesColumns;

        static EntriesColumns instance(Cursor c) {
            if (entriesColumns == null) {
                entriesColumns = new EntriesColumns(c);
            }
            return entriesColumns;
        }
    };

    /**
     * Turns rows into Entry objects through entryFromCursor, each of which runs item queries; it
     * is a non-static inner class so that it can call this Diary's methods.
     */
    private class LazyEntryList extends LazyCursorList<Entry> {
        public LazyEntryList(Cursor c) {
            super(c);
        }

        @Override
        protected Entry objectFromCursor(Cursor c) {
            return entryFromCursor(c);
        }
    }
}
