/*
 * Robolectric tests for the purchase flow, the About, changelog and feedback screens, the day
 * screen's prompts, the backup agent, database upgrade and up navigation. Paid state comes from
 * TestPurchases, which a test may set and the @After method resets, so each test starts unpaid.
 * Small helpers build a screen and settle it, and read or press the newest dialog from
 * ShadowDialog.
 */
package com.rarepebble.dietdiary;

import static com.rarepebble.dietdiary.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.TestPurchases;
import com.rarepebble.dietdiary.graph.GraphActivity;
import com.rarepebble.dietdiary.model.DatabaseHelper;
import com.rarepebble.dietdiary.purchase.PurchaseActivity;
import com.rarepebble.dietdiary.purchase.PurchaseStatus;
import com.rarepebble.dietdiary.settings.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAndAppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final int today = Dates.todayIndex();

    @After
    public void unpaid() throws ReflectiveOperationException {
        // Without the reset a setPaid() in one test would carry into later tests, which expect
        // demo mode.
        TestPurchases.reset();
    }

    private static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    private static boolean drawerHas(MainActivity main, int stringId) {
        // A drawer entry counts only if its row exists (index 0 or more) and the adapter reports
        // it enabled.
        int row = drawerRow(main, stringId);
        return row >= 0 && ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().isEnabled(row);
    }

    private static String message() {
        return TestSupport.message(ShadowDialog.getLatestDialog());
    }

    private static PurchaseActivity purchase(Intent intent) {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    private PreferenceFragmentCompat about() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        settle();
        // The About screen's preferences are read from the fragment in R.id.content.
        return (PreferenceFragmentCompat) about.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void unpaidStaysInDemoAndPaidUnlocksPremium() {
        MainActivity demo = main();
        assertTrue(PurchaseStatus.isDemo());
        // Unpaid, the drawer offers the purchase row and About enables the premium features row;
        // once paid, the row is gone from the drawer and About has no such preference.
        assertTrue(drawerHas(demo, R.string.menu_purchase));
        assertTrue(about().findPreference("about_premium_features").isEnabled());

        TestPurchases.setPaid();
        MainActivity paid = main();
        assertTrue(PurchaseStatus.isPremium());
        assertFalse(drawerHas(paid, R.string.menu_purchase));
        assertNull(about().findPreference("about_premium_features"));
    }

    @Test
    public void buyingFromTheFeatureListEndsInTheSetupFailureWhileUnpaid() {
        MainActivity main = main();
        drawer(main, R.string.menu_purchase);
        Intent intent = nextStarted(main);
        // The drawer's purchase row starts PurchaseActivity with the feature-list entry point in
        // the "entryPoint" extra.
        assertEquals(PurchaseActivity.ENTRY_POINT_FEATURE_LIST, intent.getIntExtra("entryPoint", -1));
        PurchaseActivity activity = purchase(intent);
        // The feature list comes first; accepting it while unpaid ends in the setup failure
        // message, and premium stays off.
        assertTrue(message().startsWith("Premium features"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.purchase_setup_failed), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(PurchaseStatus.isPremium());

        // onPurchaseExit is called directly to check the thanks message chosen for a pending and
        // for a completed purchase.
        activity.onPurchaseExit(PurchaseStatus.State.PENDING);
        idle();
        assertEquals(context.getString(R.string.thanks_purchase_pending), message());
        activity.onPurchaseExit(PurchaseStatus.State.PURCHASED);
        idle();
        assertEquals(context.getString(R.string.thanks_for_buying), message());
    }

    @Test
    public void aLockedControlExplainsAndMoreInfoLeadsToTheFeatureList() {
        // Opened for a locked control, the screen explains first; its positive button leads to the
        // feature list, and the negative button there finishes the activity.
        PurchaseActivity activity = purchase(new Intent(context, PurchaseActivity.class)
                .putExtra("entryPoint", PurchaseActivity.ENTRY_POINT_FEATURE_UNAVAILABLE));
        assertEquals(context.getString(R.string.feature_unavailable), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(message().startsWith("Premium features"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutRowsOpenTheirScreensAndLinks() {
        PreferenceFragmentCompat about = about();
        FragmentActivity activity = about.requireActivity();
        // Each About row starts its own screen: the feature list with its entry point, changelog,
        // feedback, and an https link opened with ACTION_VIEW.
        about.findPreference("about_premium_features").performClick();
        assertEquals(PurchaseActivity.ENTRY_POINT_FEATURE_LIST, nextStarted(activity).getIntExtra("entryPoint", -1));
        about.findPreference("about_changelog").performClick();
        assertEquals(ChangelogActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        about.findPreference("about_feedback").performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        about.findPreference("about_privacy").performClick();
        Intent link = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https", link.getData().getScheme());
    }

    @Test
    public void changelogShowsNewerChangesInBoldAndRecordsTheVersionSeen() {
        // With 11700 stored as last seen, the newer notes show in bold and the older ones do not,
        // and the seen version recorded becomes 11704.
        Settings.prefs(context).edit().putInt("state_last_version_changelog_seen", 11700).apply();
        ChangelogActivity changelog = Robolectric.buildActivity(ChangelogActivity.class).setup().get();
        Spanned page = (Spanned) ((TextView) changelog.findViewById(R.id.page)).getText();
        String text = page.toString();
        assertTrue(text.startsWith("1.17.4\n\n"));
        assertTrue(bold(page, text.indexOf("Fixes")));
        assertFalse(bold(page, text.indexOf("Combine entries")));
        assertEquals(11704, Settings.getLastVersionChangelogSeen(context));
    }

    private static boolean bold(Spanned text, int at) {
        // Looks only at style spans covering the one character at the given index.
        for (StyleSpan span : text.getSpans(at, at + 1, StyleSpan.class)) {
            if (span.getStyle() == Typeface.BOLD) return true;
        }
        return false;
    }

    private void everyDayForThePast(int days) {
        // Adds one Breakfast entry a day for today and the days - 1 days before it.
        for (int d = 0; d < days; d++) {
            addEntry(today - d, "Breakfast", 400);
        }
    }

    @Test
    public void feedbackGoesToEmailOrOffersARatingWithEnoughHistory() {
        // Without history, feedback goes straight to a mailto link with a subject and finishes.
        FeedbackActivity early = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        Intent email = nextStarted(early);
        assertEquals("mailto", email.getData().getScheme());
        assertTrue(email.getData().toString().contains("subject="));
        assertTrue(early.isFinishing());

        // With 31 days of entries a two-choice dialog appears instead, and the second choice opens
        // the store page.
        everyDayForThePast(31);
        FeedbackActivity later = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        idle();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, options.getCount());
        options.performItemClick(options.getChildAt(1), 1, 1);
        assertEquals("market://details?id=com.rarepebble.dietdiary", nextStarted(later).getData().toString());
        assertTrue(later.isFinishing());
    }

    @Test
    public void dayScreenPromptsForFeedbackOnceAfterAGoodMomentAndAnnouncesNewFeatures() {
        // With 32 days of entries the day screen first shows no snack bar; after a statistics
        // screen finishes and pauses, the next day screen shows the feedback prompt.
        everyDayForThePast(32);
        MainActivity before = main();
        assertEquals(View.GONE, before.findViewById(R.id.snackBar).getVisibility());

        org.robolectric.android.controller.ActivityController<StatsActivity> stats = Robolectric.buildActivity(StatsActivity.class).setup();
        stats.get().finish();
        stats.pause();
        MainActivity main = main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.snackBar).getVisibility());
        TextView text = main.findViewById(R.id.snackBarMessageText);
        assertEquals(context.getString(R.string.feedback_cta), text.getText().toString());
        text.performClick();
        assertEquals(FeedbackActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // After setIsGoodTimeToPrompt the prompt is not shown again on a new day screen.
        FeedbackActivity.setIsGoodTimeToPrompt();
        assertEquals(View.GONE, main().findViewById(R.id.snackBar).getVisibility());

        // Storing 13 as the last feature index makes the day screen announce new features, and
        // tapping the notice opens the changelog.
        Settings.prefs(context).edit().putInt("state_last_feature_index", 13).apply();
        MainActivity upgraded = main();
        TextView notice = upgraded.findViewById(R.id.snackBarMessageText);
        assertEquals(context.getString(R.string.new_features), notice.getText().toString());
        notice.performClick();
        assertEquals(ChangelogActivity.class.getName(), nextStarted(upgraded).getComponent().getClassName());
    }

    @Test
    public void backupAgentIsDeclaredAndBacksUpTheDiaryFile() {
        assertEquals(BackupAgent.class.getName(), context.getApplicationInfo().backupAgentName);
        BackupAgent agent = Robolectric.setupBackupAgent(BackupAgent.class);
        // isEmpty() makes the diary open its database, so the file exists before the test looks
        // for it in the agent's files directory.
        diary().isEmpty();
        assertTrue(new File(agent.getFilesDir(), DatabaseHelper.DATABASE_NAME).isFile());
    }

    @Test
    public void anEarlierDatabaseIsUpgradedKeepingItsEntries() {
        addEntry(today, "Blueberry muffin", 420);
        // The diary is closed so the file can be altered directly and reopened afterwards.
        diary().close();
        File file = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        try (SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // As version 1 left it: no indexes, no full-text index over the items, and fields
            // without nutrient numbers or target adjustments.
            for (String trigger : new String[]{"items_bu", "items_bd", "items_au", "items_ai"}) {
                old.execSQL("drop trigger " + trigger);
            }
            old.execSQL("drop table fullTextSearch");
            for (String index : new String[]{"diaryEntriesDayIndexIndex", "diaryEntriesItemIdIndex", "fieldValueItemIdIndex"}) {
                old.execSQL("drop index " + index);
            }
            old.execSQL("alter table fields drop column nutrNo");
            old.execSQL("alter table fields drop column maxTargetAdjustment");
            // Marking version 1 makes the next open run the upgrade; the entry must survive and a
            // "blueb" search must find the muffin again.
            old.setVersion(1);
        }
        assertEquals("Blueberry muffin", diary().getDay(today).entries.get(0).item.name);
        try (android.database.Cursor found = diary().getAutocompleteCursor(today, "blueb")) {
            assertEquals(1, found.getCount());
        }
    }

    @Test
    public void upGoesToTheDeclaredParentElseClosesTheScreen() {
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        // Statistics has a declared parent, so up is handled; graphs has none, so up starts
        // nothing and finishes the screen.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(stats).getComponent().getClassName());
        // The platform's navigateUpTo takes it from here; Robolectric records no start for it.
        assertTrue(shadowOf(stats).clickMenuItem(android.R.id.home));

        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
        assertNull(NavUtils.getParentActivityIntent(graph));
        shadowOf(graph).clickMenuItem(android.R.id.home);
        assertNull(nextStarted(graph));
        assertTrue(graph.isFinishing());
    }
}
