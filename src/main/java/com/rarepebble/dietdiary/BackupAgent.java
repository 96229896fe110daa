/*
 * Registers two backup helpers: one for the default shared preferences file and one for the
 * database file named by DatabaseHelper.
 */
package com.rarepebble.dietdiary;

import android.annotation.SuppressLint;
import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.rarepebble.dietdiary.model.DatabaseHelper;

import java.io.File;

@SuppressLint("Registered")
public class BackupAgent extends BackupAgentHelper {

    public void onCreate() {
        // Configure preference backup...
        String prefsName = getPackageName() + "_" + "preferences";
        SharedPreferencesBackupHelper prefs =
                new SharedPreferencesBackupHelper(this, prefsName);
        addHelper("prefs", prefs);

        // Configure database backup...
        FileBackupHelper db = new FileBackupHelper(this, DatabaseHelper.DATABASE_NAME);
        addHelper("db", db);
    }

    /**
     * FileBackupHelper resolves file names against getFilesDir, so returning the databases
     * directory lets it find the database by its bare name.
     */
    @Override
    public File getFilesDir() {
        return getDatabasePath(DatabaseHelper.DATABASE_NAME).getParentFile();
    }
}
