/*
 * Robolectric tests for the backup, restore and delete screens. pick clicks a preference, checks
 * the document intent it starts for a result and answers with a content URI, while the shadow
 * content resolver supplies the stream registered for that URI. Dialogs are read from
 * ShadowDialog's latest dialog, and finalMessage waits until a progress dialog has been replaced
 * by the result. count and days open the diary database file read-only to check its rows without
 * going through the app's model.
 */
package com.rarepebble.dietdiary;

import static com.rarepebble.dietdiary.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.rarepebble.dietdiary.share.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageDataTest {
    /**
     * Taken once per test instance so every offset counts back from the same day.
     */
    private final int today = Dates.todayIndex();

    private static void clickPreference(FragmentActivity activity, String key) {
        // The idle() after the click lets the dialog or started intent appear before the caller
        // looks for it.
        preference(activity, key).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        // The cast means callers must know the newest dialog is an alert dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the progress dialog's background work and returns the final message. */
    private static String finalMessage(Dialog progress) {
        // The progress dialog must be captured before calling, since the wait compares dialogs by
        // identity.
        until(() -> ShadowDialog.getLatestDialog() != progress);
        return message(ShadowDialog.getLatestDialog());
    }

    private static long count(String table) {
        // Opens the "diary" database file directly, read-only, and try-with-resources closes it
        // once the row count is read.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("diary");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, table);
        }
    }

    private static Uri pick(ManageDataActivity manage, String key, String action, Uri document) {
        clickPreference(manage, key);
        ShadowActivity.IntentForResult request = shadowOf(manage).getNextStartedActivityForResult();
        // Checks that the preference asked for the expected document action, then returns
        // RESULT_OK with the URI as the result's data.
        assertEquals(action, request.intent.getAction());
        shadowOf(manage).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        idle();
        return document;
    }

    @Test
    public void menuOpensSharingAndTheDeleteScreenWithItsBackupReminder() {
        ManageDataActivity manage = Robolectric.buildActivity(ManageDataActivity.class).setup().get();
        // Sharing starts ShareActivity and the delete row starts ManageDataDeleteActivity, whose
        // intent is reused to build that screen.
        clickPreference(manage, "manage_share");
        assertEquals(ShareActivity.class.getName(), nextStarted(manage).getComponent().getClassName());
        clickPreference(manage, "manage_delete_data");
        Intent delete = nextStarted(manage);
        assertEquals(ManageDataDeleteActivity.class.getName(), delete.getComponent().getClassName());

        // Opening the delete screen shows the backup warning dialog at once, before any option is
        // chosen.
        Robolectric.buildActivity(ManageDataDeleteActivity.class, delete).setup();
        idle();
        assertTrue(dialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_delete_warning_message), message(dialog()));
    }

    /** A document as the system's picker hands it over. */
    private static Uri document(String name) {
        // The "%3A" is an encoded colon, which is why the completion message names the file as
        // "primary:diary-backup.db".
        return Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + name);
    }

    @Test
    public void backupThenRestoreBringsTheEntriesBackToTheDayScreen() {
        addEntry(today, "Porridge", 300);
        addEntry(today, "Apple", 52);
        Uri backup = document("diary-backup.db");
        // Bytes written by the backup are caught here through the output stream registered for the
        // URI.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(backup, written);
        ManageDataActivity manage = Robolectric.buildActivity(ManageDataActivity.class).setup().get();
        pick(manage, "manage_backup", Intent.ACTION_CREATE_DOCUMENT, backup);
        assertEquals(manage.getString(R.string.dialog_backup_complete_fmt, "primary:diary-backup.db"), finalMessage(dialog()));
        assertTrue(written.size() > 0);

        diary().deleteEntriesAfter(-1);
        // Cake is added after the backup, so a day screen showing only Porridge and Apple proves
        // the restore replaced today's entries.
        addEntry(today, "Cake", 400);
        // The captured backup bytes are served back as the input stream for the same URI.
        shadowOf(manage.getContentResolver()).registerInputStream(backup, new ByteArrayInputStream(written.toByteArray()));
        pick(manage, "manage_restore", Intent.ACTION_OPEN_DOCUMENT, backup);
        // A restore asks for confirmation first; only the positive button starts it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(manage.getString(R.string.dialog_restore_sucessful), finalMessage(dialog()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(List.of("Porridge", "Apple"), texts(main.findViewById(R.id.pager).findViewWithTag(today), R.id.text));
    }

    @Test
    public void aBackupThatCannotBeReadEndsInRestoreFailedAndKeepsTheDiary() {
        addEntry(today, "Cake", 400);
        Uri broken = document("diary-backup.db");
        // Every read throws, so the restore fails with the exception's text in its message and the
        // one existing entry is kept.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("the document went away");
            }
        });
        ManageDataActivity manage = Robolectric.buildActivity(ManageDataActivity.class).setup().get();
        pick(manage, "manage_restore", Intent.ACTION_OPEN_DOCUMENT, broken);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(manage.getString(R.string.dialog_restore_failed_fmt, "the document went away"), finalMessage(dialog()));
        assertEquals(1, count("diaryEntries"));
    }

    @Test
    public void documentsThatCannotBeOpenedEndInBackupFailedAndRestoreFailed() {
        addEntry(today, "Cake", 400);
        // No provider answers for this document, so it cannot be opened.
        Uri gone = document("gone.db");
        ManageDataActivity manage = Robolectric.buildActivity(ManageDataActivity.class).setup().get();
        pick(manage, "manage_backup", Intent.ACTION_CREATE_DOCUMENT, gone);
        settle();
        // An unopenable document fails the backup straight away, so the message is read after
        // settle() instead of waiting on a progress dialog.
        assertEquals(manage.getString(R.string.dialog_backup_failed), message(dialog()));
        pick(manage, "manage_restore", Intent.ACTION_OPEN_DOCUMENT, gone);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The failure text is compared by prefix, formatted with an empty reason, because the
        // reason here is not fixed by the test.
        assertTrue(message(dialog()).startsWith(manage.getString(R.string.dialog_restore_failed_fmt, "")));
        assertEquals(1, count("diaryEntries"));
    }

    @Test
    public void aBackupThatEndsWhileTheAppIsInTheBackgroundIsReportedOnReturn() {
        addEntry(today, "Cake", 400);
        Uri backup = document("diary-backup.db");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(backup, new ByteArrayOutputStream());
        ActivityController<ManageDataActivity> controller = Robolectric.buildActivity(ManageDataActivity.class).setup();
        ManageDataActivity manage = controller.get();
        pick(manage, "manage_backup", Intent.ACTION_CREATE_DOCUMENT, backup);
        Dialog progress = dialog();
        // Pausing, saving state and stopping puts the screen in the background while the backup
        // runs; after start and resume the completion must still replace the progress dialog
        // captured earlier.
        controller.pause().saveInstanceState(new Bundle()).stop();
        settle();
        controller.start().resume();
        assertEquals(manage.getString(R.string.dialog_backup_complete_fmt, "primary:diary-backup.db"), finalMessage(progress));
    }

    private ManageDataDeleteActivity deleteScreen() {
        ManageDataDeleteActivity screen = Robolectric.buildActivity(ManageDataDeleteActivity.class).setup().get();
        idle();
        // The warning dialog shown on opening must be accepted before any delete option can be
        // used.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return screen;
    }

    /** Confirms the shown dialog and returns the final message after the delete. */
    private static String confirm() {
        AlertDialog confirm = dialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return finalMessage(ShadowDialog.getLatestDialog());
    }

    private void pickDate(int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based like the picker's month, so the fields pass straight
        // through.
        Calendar c = Dates.calendarForDayIndex(day);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void threeDays() {
        addEntry(today - 20, "Soup", 200);
        addEntry(today - 10, "Bread", 120);
        addEntry(today, "Pizza", 800);
    }

    private static List<Integer> days() {
        List<Integer> days = new java.util.ArrayList<>();
        File file = RuntimeEnvironment.getApplication().getDatabasePath("diary");
        // Returns the day index of every entry in ascending order, so repeated days appear more
        // than once.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor c = db.rawQuery("select dayIndex from diaryEntries order by dayIndex", null)) {
            while (c.moveToNext()) days.add(c.getInt(0));
        }
        return days;
    }

    @Test
    public void entriesBeforeAndAfterAChosenDateAreDeleted() {
        // Entries sit 20 days back, 10 days back and today; deleting old entries up to 10 days
        // back removes only the oldest, so the chosen day is kept.
        threeDays();
        ManageDataDeleteActivity screen = deleteScreen();
        clickPreference(screen, "delete_old_entries");
        pickDate(today - 10);
        assertTrue(message(dialog()).contains(Dates.longTextForDayIndex(screen, today - 10)));
        assertEquals(screen.getString(R.string.dialog_delete_complete), confirm());
        assertEquals(List.of(today - 10, today), days());

        // Deleting recent entries from the same day removes today's entry and again keeps the
        // chosen day.
        clickPreference(screen, "delete_recent_entries");
        pickDate(today - 10);
        confirm();
        assertEquals(List.of(today - 10), days());
    }

    @Test
    public void unusedItemsAllEntriesAndAllDataAreDeletedAfterConfirming() {
        threeDays();
        ManageDataDeleteActivity screen = deleteScreen();
        clickPreference(screen, "delete_all_entries");
        // The negative button cancels, so all three entries remain.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, count("diaryEntries"));

        clickPreference(screen, "delete_all_entries");
        assertTrue(message(dialog()).contains(screen.getString(R.string.manage_delete_all_diary_entries_summary)));
        confirm();
        assertEquals(0, count("diaryEntries"));
        // Deleting all entries keeps the three items they used; the unused-items option then
        // removes them.
        assertEquals(3, count("items"));

        clickPreference(screen, "delete_unused_items");
        confirm();
        assertEquals(0, count("items"));

        // A Water field and a Tea entry are added so the full clear has data to remove; afterwards
        // the fields table holds 11 rows and calories carries its resource name.
        diary().addField(new com.rarepebble.dietdiary.model.Field(0, 0, "Water", 0, 0, 0, false, true, 0, "ml", 0));
        addEntry(today, "Tea", 2);
        clickPreference(screen, "clear_db");
        confirm();
        assertEquals(0, count("diaryEntries") + count("items"));
        assertEquals(11, count("fields"));
        assertEquals(screen.getString(R.string.calories), calories().name);
    }
}
