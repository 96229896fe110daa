/*
 * Robolectric tests of the share screen, which builds a report file into the cache folder
 * "shared-docs" and shares it through a FileProvider. Each test adds the same diary entries and
 * stores the report type and format in Settings before launching the screen. The helpers wait for
 * the share button to appear, read the single ".tmp" report file and delete it, so the next report
 * can be found the same way. Demo tests check that locked report types and dates open the purchase
 * screen, and paid tests check what the totals, items, statistics and database reports hold.
 */
package com.rarepebble.dietdiary;

import static com.rarepebble.dietdiary.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.TestPurchases;
import com.rarepebble.dietdiary.purchase.PurchaseActivity;
import com.rarepebble.dietdiary.settings.Settings;
import com.rarepebble.dietdiary.share.ShareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Day index of today, taken when the test instance is created; entries and date picks are
     * placed relative to it.
     */
    private final int today = Dates.todayIndex();

    /**
     * Resets the paid state after each test and empties the FileProvider path cache.
     */
    @After
    public void reset() throws ReflectiveOperationException {
        TestPurchases.reset();
        // FileProvider keeps the paths it resolved, which hold this test's own data folder.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Entries before, inside (3 and 5 days ago) and after the default range of the last 7 days. */
    private void entries() {
        addEntry(today - 10, "Porridge", 300);
        addEntry(today - 5, "Lentil soup", 250);
        addEntry(today - 5, "Bread", 120);
        addEntry(today - 3, "Apple pie", 410);
        addEntry(today, "Pizza", 800);
    }

    /**
     * Report type and format are stored before the screen is built, so it starts with them. In
     * these tests 0 is entries, 3 statistics and 4 the database, and format 0 is HTML while 1 is
     * CSV.
     */
    private static ShareActivity share(int reportType, int format) {
        Settings.setReportType(RuntimeEnvironment.getApplication(), reportType);
        Settings.setShareFormat(RuntimeEnvironment.getApplication(), format);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        settle();
        return share;
    }

    private static File reportFile(ShareActivity share) {
        View button = share.findViewById(R.id.shareButton);
        // The share button becomes visible once the report is built, and by then the progress
        // panel must be gone.
        until(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, share.findViewById(R.id.shareButton).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.progressPanel).getVisibility());
        // Exactly one ".tmp" file must exist, which holds only while each earlier report has been
        // deleted or renamed.
        File[] files = new File(share.getCacheDir(), "shared-docs").listFiles((dir, name) -> name.endsWith(".tmp"));
        assertEquals(1, files.length);
        return files[0];
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String report(ShareActivity share) throws Exception {
        File file = reportFile(share);
        String text = text(file);
        // Deleting the file is what lets the next reportFile call find exactly one ".tmp" file.
        file.delete();
        return text;
    }

    /**
     * The screen is only created, never started, and once it is destroyed nothing stays queued on
     * the main looper.
     */
    @Test
    public void leavingWhileAReportIsBuiltStopsPollingItsProgress() {
        entries();
        // Created, the screen shows the report's progress until the report is built.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class).create();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.progressPanel).getVisibility());
        controller.destroy();
        settle();
        // A next scheduled time of zero means no task is left pending on the main looper.
        assertEquals(java.time.Duration.ZERO, shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** Picks an option of the report (or format) picker button as a user does. */
    private static void pick(ShareActivity share, int buttonId, int index) {
        share.findViewById(buttonId).performClick();
        // Popup menu item ids are the option index plus one.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(index + 1, 0);
        settle();
    }

    /**
     * The default last-7-days range holds the entries from 5 and 3 days ago but not those from 10
     * days ago or today. The same range is then rebuilt as CSV and shared.
     */
    @Test
    public void entriesReportHoldsTheRangeAsHtmlAndCsvAndIsSharedThroughTheFileProvider() throws Exception {
        entries();
        ShareActivity share = share(0, 0);
        String html = report(share);
        assertFalse(share.findViewById(R.id.loadingOverlay).isShown());
        assertTrue(html.contains("<html"));
        assertTrue(html.contains("Lentil soup") && html.contains("Bread") && html.contains("Apple pie") && html.contains("410"));
        assertFalse(html.contains("Porridge") || html.contains("Pizza"));

        // Choosing format 1 stores it and builds a new CSV report with no HTML markup.
        pick(share, R.id.formatButton, 1);
        assertEquals(1, Settings.getShareFormat(share));
        File csvFile = reportFile(share);
        String csv = text(csvFile);
        assertTrue(csv.contains("Apple pie") && csv.contains("410") && !csv.contains("<html"));
        assertFalse(csv.contains("Porridge"));

        // Sharing sends a chooser that wraps an ACTION_SEND intent. Its stream URI names the
        // report without ".tmp", and the renamed file holds the same CSV text.
        share.findViewById(R.id.shareButton).performClick();
        Intent chooser = nextStarted(share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/comma-separated-values", send.getType());
        assertEquals(share.getString(R.string.share_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(share.getString(R.string.share_intro), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.rarepebble.dietdiary.fileprovider", uri.getAuthority());
        String finalName = csvFile.getName().replaceFirst("\\.tmp$", "");
        assertTrue(uri.getPath().endsWith("/" + finalName));
        File shared = new File(csvFile.getParentFile(), finalName);
        assertEquals(csv, text(shared));
    }

    @Test
    public void statisticsReportHoldsTheAverages() throws Exception {
        entries();
        String html = report(share(3, 0));
        assertTrue(html.contains(calories().name));
        // Days with entries up to today: 300, 370 (250 + 120), 410 and 800 average 470.
        assertTrue(html, html.contains("470"));
    }

    /**
     * In demo the date buttons and the totals and items reports are starred and open the purchase
     * screen with ENTRY_POINT_FEATURE_UNAVAILABLE, and the report type stays at 0.
     */
    @Test
    public void inDemoTotalsItemsAndDatesAreLockedAndOpenThePurchaseScreen() throws Exception {
        entries();
        ShareActivity share = share(0, 0);
        report(share);
        TextView first = share.findViewById(R.id.firstDateButton);
        assertTrue(first.getText().toString().endsWith("*"));
        first.performClick();
        Intent purchase = nextStarted(share);
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(PurchaseActivity.ENTRY_POINT_FEATURE_UNAVAILABLE, purchase.getIntExtra("entryPoint", -1));

        share.findViewById(R.id.reportButton).performClick();
        // Menu item id 2 is the totals option at index 1, and its title carries the demo star.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2).getTitle().toString().endsWith("*"));
        pick(share, R.id.reportButton, 1);
        assertEquals(PurchaseActivity.class.getName(), nextStarted(share).getComponent().getClassName());
        pick(share, R.id.reportButton, 2);
        assertEquals(PurchaseActivity.class.getName(), nextStarted(share).getComponent().getClassName());
        assertEquals(0, Settings.getReportType(share));
    }

    /**
     * When paid, totals sum each day in the range, moving the last date to today adds today's
     * total, and the items report lists the entries named below.
     */
    @Test
    public void paidTotalsItemsAndChosenDatesHoldTheDiarysData() throws Exception {
        entries();
        TestPurchases.setPaid();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        ShareActivity share = share(0, 1);
        report(share);

        pick(share, R.id.reportButton, 1);
        String totals = report(share);
        // The range covers 5 and 3 days ago, giving totals of 370 (250 + 120) and 410, while
        // today's 800 lies outside it.
        assertTrue(totals, totals.contains("370") && totals.contains("410"));
        assertFalse(totals.contains("800"));

        share.findViewById(R.id.lastDateButton).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Dates.calendarForDayIndex(today);
        // Setting the last date to today in the picker extends the range, so the next report holds
        // 800.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(report(share).contains("800"));

        pick(share, R.id.reportButton, 2);
        String items = report(share);
        assertTrue(items.contains("Porridge") && items.contains("Pizza") && items.contains("Lentil soup"));
    }

    /**
     * Type 4 copies the diary as a SQLite file even when it is the first report built, and shares
     * it as application/x-sqlite3.
     */
    @Test
    public void databaseIsSharedAsAnSqliteFileEvenAsTheFirstReport() {
        entries();
        ShareActivity share = share(4, 0);
        File db = reportFile(share);
        assertTrue(db.getName().endsWith(".db.tmp"));
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // The copy holds 5 rows in diaryEntries, one for each entry added by entries().
            assertEquals(5, android.database.DatabaseUtils.queryNumEntries(copy, "diaryEntries"));
        }
        share.findViewById(R.id.shareButton).performClick();
        Intent send = nextStarted(share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/x-sqlite3", send.getType());
    }
}
