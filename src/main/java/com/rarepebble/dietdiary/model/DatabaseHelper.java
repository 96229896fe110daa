/*
 * Creates and migrates the diary's SQLite schema through SQLiteOpenHelper. A fresh install runs
 * onCreate, which builds the four tables and the full-text index, then seeds the default nutrient
 * fields. An existing database at a lower version runs onUpgrade, whose steps are checked in
 * ascending order, so a version 1 database passes through every step up to 10. onOpen turns on
 * foreign keys for each connection, and the cascading deletes in fieldValues depend on that.
 * Several upgrade steps reuse the table builders that onCreate uses, and two hand the open
 * database to Diary for data fixes.
 */
package com.rarepebble.dietdiary.model;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rarepebble.dietdiary.R;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final Context context;
    public final static String DATABASE_NAME = "diary";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each increase
     * needs a matching oldVersion step below.
     */
    public final static int DATABASE_VERSION = 10;

    /**
     * Numeric codes stored in each field's nutrNo column to tag the built-in nutrients;
     * addInitialData and the upgrade steps both write them.
     */
    private static final int NUTR_NO_ENERGY_KJ = 268;
    public static final int NUTR_NO_CALORIES = 208;
    private static final int NUTR_NO_PROTEIN = 203;
    private static final int NUTR_NO_CARBOHYDRATE = 205;
    private static final int NUTR_NO_TOTAL_FAT = 204;
    private static final int NUTR_NO_SODIUM = 307;
    private static final int NUTR_NO_SUGARS = 269;
    private static final int NUTR_NO_STARCH = 209;
    private static final int NUTR_NO_FIBRE = 291;
    private static final int NUTR_NO_SAT_FAT = 606;
    private static final int NUTR_NO_CHOLESTEROL = 601;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Kept for the string resources used by addInitialData and for building Diary objects
        // during upgrades.
        this.context = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLite leaves foreign keys off by default and the setting applies per connection, so it
        // is reapplied on every open. Without it, the on delete cascade rules in fieldValues would
        // not run.
        super.onOpen(db);
        // Enable foreign key constraints
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are built before seeding because addField inserts into fields.
        DatabaseHelper.createEmptyDb(db);
        DatabaseHelper.addInitialData(db, context);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are separate ifs, not else-ifs, so every step newer than the stored version
        // runs, in order. For example, oldVersion 7 runs the 8, 9 and 10 steps.
        if (oldVersion < 2) {
            Log.i("DB", "upgrading to DB version 2...");
            // SQLite's ALTER TABLE cannot change an existing column's constraints. The table is
            // therefore renamed, created again to the current definition, refilled by copying the
            // five columns, and the old copy is dropped.
            db.execSQL("alter table diaryEntries rename to diaryEntries_old");
            createDiaryEntriesTable(db);
            db.execSQL("insert into diaryEntries (_id, itemId, dayIndex, timeOfDayMins, position) select _id, itemId, dayIndex, timeOfDayMins, position from diaryEntries_old");
            db.execSQL("drop table diaryEntries_old");
            Log.i("DB", "DB upgrade done.");
        }
        if (oldVersion < 3) {
            Log.i("DB", "upgrading to DB version 3...");
            // Existing rows take nutrNo 0 from the default. The updates below then tag fields
            // matched by name, where like ignores ASCII case, so 'Calories' matches.
            db.execSQL("alter table fields add column nutrNo integer not null default 0");
            // energy/calories
            db.execSQL("update fields set nutrNo=" + NUTR_NO_CALORIES + ", units='kcal' where name like 'calories' or name like 'energy'");
            // protein
            db.execSQL("update fields set nutrNo=" + NUTR_NO_PROTEIN + ", units='g' where name like 'protein'");
            // Adds any default field whose name is still missing. addField skips names already
            // present, so repeating this call in later steps adds no duplicates.
            addInitialData(db, context);
            Log.i("DB", "DB upgrade done.");
        }
        if (oldVersion < 4) {
            Log.i("DB", "upgrading to DB version 4...");
            // Moves energy fields whose units are kJ or empty to the kJ code and sets their units
            // to kJ. It then seeds again for any default names still missing.
            db.execSQL("update fields set nutrNo="+NUTR_NO_ENERGY_KJ+", units='kJ' where name like 'energy' and (units like 'kJ' or units='')");
            addInitialData(db, context);
            Log.i("DB", "DB upgrade done.");
        }
        if (oldVersion < 5) {
            Log.i("DB", "upgrading to DB version 5...");
            // Item de-duplication is delegated to Diary, which is given this same db handle.
            new Diary(context, db).removeDuplicateItems();
            Log.i("DB", "DB upgrade done.");
        }
        if (oldVersion < 6) {
            Log.i("DB", "upgrading to DB version 6...");
            // The version 2 step's rebuild already made the diaryEntries indexes.
            if (oldVersion >= 2) {
                // Creating an index whose name already exists would throw. These lines run only
                // for databases that did not run the version 2 step.
                db.execSQL("create index diaryEntriesDayIndexIndex on diaryEntries (dayIndex)");
                db.execSQL("create index diaryEntriesItemIdIndex on diaryEntries (itemId)");
            }
            // No earlier step rebuilt fieldValues, so its index is added for every database
            // reaching this step.
            db.execSQL("create index fieldValueItemIdIndex on fieldValues (itemId)");
            Log.i("DB", "DB upgrade done.");
        }
        if (oldVersion < 7) {
            Log.i("DB", "upgrading to DB version 7...");
            // Existing fields get 0, which Field.shouldAdjustTargets treats as no adjustment.
            db.execSQL("alter table fields add column maxTargetAdjustment real not null default 0");
            Log.i("DB", "DB upgrade done.");
        }
        if (oldVersion < 8) {
            Log.i("DB", "upgrading to DB version 8...");
            // Builds the FTS table and its sync triggers, then indexes the items already stored.
            createFullTextIndex(db);
            Log.i("DB", "DB upgrade done.");
        }
        // v9 adds the maxTargetAdjustment column only if it is missing.
        if (oldVersion < 9) {
            Log.i("DB", "upgrading to DB version 9...");
            // Looks for the column name inside the stored CREATE text of the fields table. A
            // database that already has the column, for example from the version 7 step, skips the
            // alter, which would otherwise fail with a duplicate column error.
            if (DatabaseUtils.longForQuery(db, "select count(*) from sqlite_master where tbl_name = 'fields' and sql like '%maxTargetAdjustment%'", null) < 1) {
                db.execSQL("alter table fields add column maxTargetAdjustment real not null default 0");
            }
            Log.i("DB", "DB upgrade done.");
        }
        // v10 bulk-fix item precisions.
        if (oldVersion < 10) {
            Log.i("DB", "upgrading to DB version 10...");
            // Delegates the precision rewrite to Diary, again on this db handle.
            new Diary(context, db).bulkFixPrecisions();
            Log.i("DB", "DB upgrade done.");
        }
    }

    /**
     * Each builder drops its table first, so calling this on an existing database discards all
     * diary data. diaryEntries can be created before items because SQLite resolves foreign key
     * targets only when rows are written.
     */
    public static void createEmptyDb(SQLiteDatabase db) {
        createDiaryEntriesTable(db);
        createItemsTable(db);
        createFieldsTable(db);
        createFieldValuesTable(db);
        createFullTextIndex(db);
    }

    private static void createDiaryEntriesTable(SQLiteDatabase db) {
        // Dropping the indexes by name first means the create index lines below cannot collide
        // with indexes of the same name.
        db.execSQL("drop index if exists diaryEntriesDayIndexIndex");
        db.execSQL("drop index if exists diaryEntriesItemIdIndex");
        db.execSQL("drop table if exists diaryEntries");
        // itemId has no on delete rule. With foreign keys on, deleting an item that still has
        // diary entries therefore fails instead of cascading.
        db.execSQL("create table diaryEntries ( "
                + "_id integer primary key, "
                + "itemId integer not null references items(_id), "
                + "dayIndex integer not null, "
                + "timeOfDayMins integer not null, "
                + "position integer not null);");
        db.execSQL("create index diaryEntriesDayIndexIndex on diaryEntries (dayIndex)");
        db.execSQL("create index diaryEntriesItemIdIndex on diaryEntries (itemId)");
    }

    private static void createItemsTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists items");
        db.execSQL("create table items ( "
                + "_id integer primary key, "
                + "name text, "
                + "suggest integer not null);");
    }

    private static void createFullTextIndex(SQLiteDatabase db) {
        db.execSQL("drop table if exists fullTextSearch");
        // This is an external-content FTS4 table. It stores only the search index, reads the name
        // text from items, and matches rows by docid equal to the items rowid.
        db.execSQL("CREATE VIRTUAL TABLE fullTextSearch USING fts4 (content='items', name)");
        // The delete triggers run before the change because an external-content index removes an
        // entry by reading the old values from items, which must still be there. The insert
        // triggers run after the change, so the new values are in place. An update is handled as a
        // delete followed by an insert.
        db.execSQL("CREATE TRIGGER items_bu BEFORE UPDATE ON items BEGIN" + "   DELETE FROM fullTextSearch WHERE docid=old.rowid; " + " END;");
        db.execSQL("CREATE TRIGGER items_bd BEFORE DELETE ON items BEGIN" + "   DELETE FROM fullTextSearch WHERE docid=old.rowid; " + " END;");
        db.execSQL("CREATE TRIGGER items_au AFTER UPDATE ON items BEGIN" + "   INSERT INTO fullTextSearch(docid, name) VALUES(new.rowid, new.name); " + " END;");
        db.execSQL("CREATE TRIGGER items_ai AFTER INSERT ON items BEGIN" + "   INSERT INTO fullTextSearch(docid, name) VALUES(new.rowid, new.name); " + " END;");
        // The 'rebuild' command repopulates the index from every existing items row, which matters
        // when items already holds data during an upgrade.
        db.execSQL("INSERT INTO fullTextSearch(fullTextSearch) VALUES('rebuild')");
    }

    private static void createFieldsTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists fields");
        // name is unique, and addField's not exists check depends on the same rule. A targetMin or
        // targetMax of 0 means no bound on that side, as Field.isOnTarget reads it.
        db.execSQL("create table fields ( "
                + "_id integer primary key, "
                + "position integer not null, "
                + "name text not null unique, "
                + "targetMin real not null, "
                + "targetMax real not null, "
                + "units text not null, "
                + "displayRemaining integer not null, "
                + "show integer not null, "
                + "precision integer not null, "
                + "nutrNo integer not null default 0, "
                + "maxTargetAdjustment real not null default 0"
                + ");");
    }

    private static void createFieldValuesTable(SQLiteDatabase db) {
        db.execSQL("drop index if exists fieldValueItemIdIndex");
        db.execSQL("drop table if exists fieldValues");
        // Both references cascade, so deleting an item or a field removes its values, provided
        // foreign keys are on as set in onOpen.
        db.execSQL("create table fieldValues ( "
                + "_id integer primary key, "
                + "itemId integer references items(_id) on delete cascade, "
                + "fieldId integer references fields(_id) on delete cascade, "
                + "fieldValue real not null, "
                + "precision integer not null);");
        db.execSQL("create index fieldValueItemIdIndex on fieldValues (itemId)");
    }

    public static void addInitialData(SQLiteDatabase db, Context context) {
        // Only calories is shown by default. Every seeded field starts with no targets and
        // precision 0.
        addField(db, context.getString(R.string.calories), "kcal", true, NUTR_NO_CALORIES);
        addField(db, context.getString(R.string.energy), "kJ", false, NUTR_NO_ENERGY_KJ);
        addField(db, context.getString(R.string.protein), "g", false, NUTR_NO_PROTEIN);
        addField(db, context.getString(R.string.total_carbs), "g", false, NUTR_NO_CARBOHYDRATE);
        addField(db, context.getString(R.string.total_fat), "g", false, NUTR_NO_TOTAL_FAT);
        addField(db, context.getString(R.string.sugars), "g", false, NUTR_NO_SUGARS);
        addField(db, context.getString(R.string.starch), "g", false, NUTR_NO_STARCH);
        addField(db, context.getString(R.string.fibre), "g", false, NUTR_NO_FIBRE);
        addField(db, context.getString(R.string.sat_fat), "g", false, NUTR_NO_SAT_FAT);
        addField(db, context.getString(R.string.cholesterol), "mg", false, NUTR_NO_CHOLESTEROL);
        addField(db, context.getString(R.string.sodium), "mg", false, NUTR_NO_SODIUM);
    }

    private static void addField(SQLiteDatabase db, String name, String units, boolean show, int nutrNo) {
        // This insert-select adds nothing when a field with the same name exists, so repeated
        // calls are harmless. The new position is one past the current maximum: positions 0 to 4
        // give 5. On an empty table max is null, null+1 is null, and ifnull turns that into 0.
        // name is bound twice, once as the value and once for the check.
        db.execSQL("insert into fields (position, name, targetMin, targetMax, units, displayRemaining, show, precision, nutrNo) "
                        + " select "
                        + " ifnull((select max(position) from fields)+1,0), "
                        + " ?, 0, 0, ?, 0, ?, 0, ? where not exists(select 1 from fields where name = ?)",
                new Object[]{name, units, show, nutrNo, name});
    }
}
