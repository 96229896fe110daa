/*
 * Robolectric tests of the main day screen: a pager whose positions are day indices, each page
 * holding that day's entry list and a totals panel, plus the drawer, entry selection, dragging and
 * the theme. Each test seeds the diary and preferences first and only then calls start(), so the
 * activity is created with them in place. The helpers reach pages by their day tag and drive list
 * gestures by calling the list's listeners directly rather than through touch events. The
 * controller is kept so tests can pause, stop and restart the same activity.
 */
package com.rarepebble.dietdiary;

import static com.rarepebble.dietdiary.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.rarepebble.dietdiary.graph.GraphActivity;
import com.rarepebble.dietdiary.model.Entry;
import com.rarepebble.dietdiary.settings.Settings;
import com.rarepebble.dietdiary.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DayScreenTest {
    /**
     * Worked out once per test instance; yesterday's page is today - 1 and a week back is today -
     * 7.
     */
    private final int today = Dates.todayIndex();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void start() {
        // setup() runs the activity through create, start and resume before the view hierarchy is
        // queried.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        settle();
    }

    private ViewPager pager() {
        return main.findViewById(R.id.pager);
    }

    private View page(int day) {
        // Matches the page whose tag equals the boxed day index; a page not yet created gives
        // null.
        return pager().findViewWithTag(day);
    }

    private EntryListFragment fragment(int day) {
        return (EntryListFragment) ((DayPagerAdapter) pager().getAdapter()).getItemIfCreated(day);
    }

    private ListView list(int day) {
        return page(day).findViewById(android.R.id.list);
    }

    private void longPress(int day, int position) {
        ListView list = list(day);
        // getChildAt(position) matches the adapter position only while the list is scrolled to its
        // top, as it is in these short lists.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * The list's long-click listener is the SelectionManager, so its action handler is called
     * directly with a null mode and a menu item that carries only the id.
     */
    private void selectionAction(int day, int itemId) {
        ((SelectionManager) list(day).getOnItemLongClickListener()).onActionItemClicked(null, new RoboMenuItem(itemId));
        settle();
    }

    private void drawer(int stringId) {
        TestSupport.drawer(main, stringId);
    }

    @Test
    public void showsTheDaysEntriesWithValuesAndTimesWhenSet() {
        addEntry(today, "Porridge", 300);
        addEntry(today, "Coffee", 20);
        addEntry(today - 1, "Soup", 150);
        // commit() writes synchronously, so the values are in place before start() builds the
        // activity.
        Settings.prefs(main()).edit().putBoolean("pref_show_item_values", true).putBoolean("pref_show_time", true).commit();
        start();
        assertEquals(List.of("Porridge", "Coffee"), texts(page(today), R.id.text));
        assertEquals(List.of("Calories: 300", "Calories: 20"), texts(page(today), R.id.values));
        assertEquals(2, texts(page(today), R.id.time).size());
        // Only today's entries count: 300 + 20 = 320, with yesterday's 150 left out.
        assertEquals(List.of("320"), texts(page(today).findViewById(R.id.totalsPanel), R.id.fieldValue));
        assertEquals(View.GONE, page(today).findViewById(R.id.empty_diary_initial_instructions).getVisibility());
    }

    private static android.content.Context main() {
        // The application context, usable before start() sets the main field that shares this
        // name.
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void pagesAreDaysWithTwoLineTitles() {
        addEntry(today - 1, "Soup", 150);
        start();
        // Only the first line of each title is checked; what follows the newline isn't.
        assertTrue(pager().getAdapter().getPageTitle(today - 1).toString().startsWith(main.getString(R.string.yesterday) + "\n"));
        assertTrue(pager().getAdapter().getPageTitle(today + 1).toString().startsWith(main.getString(R.string.tomorrow) + "\n"));
        pager().setCurrentItem(today - 1, false);
        settle();
        assertEquals(List.of("Soup"), texts(page(today - 1), R.id.text));
    }

    @Test
    public void drawerMovesByWeeksAndOpensScreens() {
        start();
        drawer(R.string.back_a_week);
        assertEquals(today - 7, pager().getCurrentItem());
        drawer(R.string.forward_a_week);
        drawer(R.string.forward_a_week);
        // From today - 7, two weeks forward land on today + 7.
        assertEquals(today + 7, pager().getCurrentItem());
        drawer(R.string.today);
        assertEquals(today, pager().getCurrentItem());
        drawer(R.string.title_activity_stats);
        assertEquals(StatsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        drawer(R.string.title_activity_graphs);
        // Graphs are opened for a result, so they are read from the for-result queue, unlike stats
        // and settings.
        assertEquals(GraphActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        drawer(R.string.menu_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void returnsToTheLastViewedDayWhenNotSwitchingToToday() {
        Settings.prefs(main()).edit().putBoolean("pref_automatically_switch_to_today", false).commit();
        start();
        pager().setCurrentItem(today - 3, false);
        controller.pause().stop();
        // Stopping stores the shown day in settings.
        assertEquals(today - 3, Settings.getCurrentDayIndex(main));
        // Moving the pager before the restart shows that the day comes back from the stored
        // setting, not from the pager's own state.
        pager().setCurrentItem(today, false);
        controller.restart().resume();
        settle();
        assertEquals(today - 3, pager().getCurrentItem());
    }

    @Test
    public void copiedEntriesPasteOntoAnotherDay() {
        addEntry(today, "Apple", 95);
        addEntry(today, "Tea", 5);
        start();
        longPress(today, 0);
        longPress(today, 1);
        // Both rows are selected by the two long presses before copying.
        selectionAction(today, R.id.context_copy_selection);
        pager().setCurrentItem(today - 1, false);
        settle();
        RoboMenuItem paste = new RoboMenuItem(R.id.menu_paste);
        // Paste goes through the options menu while yesterday's page is current.
        main.onOptionsItemSelected(paste);
        settle();
        assertEquals(List.of("Apple", "Tea"), names(diary().getDay(today - 1).entries));
        assertEquals(List.of("Apple", "Tea"), texts(page(today - 1), R.id.text));
        // Copying leaves the source day with its two entries.
        assertEquals(2, diary().getDay(today).entries.size());
    }

    @Test
    public void selectionShowsItsTotalsAndCanBeDeleted() {
        addEntry(today, "Apple", 95);
        addEntry(today, "Cake", 400);
        start();
        longPress(today, 1);
        // With only Cake selected the panel shows 400, not the day's 495; after the delete it
        // falls back to the day total of 95.
        assertEquals(List.of("400"), texts(page(today).findViewById(R.id.totalsPanel), R.id.fieldValue));
        selectionAction(today, R.id.context_delete_selection);
        assertEquals(List.of("Apple"), names(diary().getDay(today).entries));
        assertEquals(List.of("Apple"), texts(page(today), R.id.text));
        assertEquals(List.of("95"), texts(page(today).findViewById(R.id.totalsPanel), R.id.fieldValue));
    }

    @Test
    public void draggingAnEntryMovesItAndTakesTheTargetTimeInTimeOrder() {
        Settings.prefs(main()).edit().putBoolean("pref_update_time", true).commit();
        long first = addEntry(today, "Breakfast", 300);
        addEntry(today, "Lunch", 500);
        // Breakfast is set to 8:00, 480 minutes, before the screen starts.
        diary().updateEntry(diary().getEntry(first).withNewTime(8 * 60));
        start();
        // Drops the row at position 0 onto position 1 by calling the listener, with no drag
        // gesture.
        fragment(today).dropListener.drop(0, 1);
        settle();
        List<Entry> entries = diary().getDay(today).entries;
        assertEquals(List.of("Lunch", "Breakfast"), names(entries));
        // The moved entry is expected to read 720 minutes, that is 12:00.
        assertEquals(12 * 60, entries.get(1).timeOfDayMins);
        assertEquals(List.of("Lunch", "Breakfast"), texts(page(today), R.id.text));
    }

    @Test
    public void totalsPanelLongPressDoesTheActionSet() {
        Settings.prefs(main()).edit().putString("pref_total_press_option", "stats").commit();
        start();
        page(today).findViewById(R.id.totalsPanel).performLongClick();
        assertEquals(StatsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The option is changed without restarting, so the panel must read it at each press.
        Settings.prefs(main()).edit().putString("pref_total_press_option", "items").commit();
        page(today).findViewById(R.id.totalsPanel).performLongClick();
        assertEquals(ManageItemsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    private void tapTotals(long at) {
        View panel = page(today).findViewById(R.id.totalsPanel);
        // A down then an up at the same point, timed from the given moment, make one tap.
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            touch(panel, action, 10, 10, at, at + 20);
        }
    }

    @Test
    public void totalsPanelTapAndDoubleTapDoTheActionsSet() {
        Settings.prefs(main()).edit().putString("pref_total_tap_option", "toggle_all")
                .putString("pref_total_double_tap_option", "nutrients").commit();
        addEntry(today, "Eggs", protein(), 12);
        start();
        // Before any tap only one field name shows in the panel.
        assertEquals(1, texts(page(today).findViewById(R.id.totalsPanel), R.id.fieldName).size());
        long t = android.os.SystemClock.uptimeMillis();
        tapTotals(t);
        settle();
        // Hidden fields that hold values show too.
        assertEquals(List.of(calories().name, protein().name), texts(page(today).findViewById(R.id.totalsPanel), R.id.fieldName));

        t = android.os.SystemClock.uptimeMillis();
        tapTotals(t);
        // Two taps 100 ms apart make a double tap, whose nutrients option opens
        // ManageFieldsActivity.
        tapTotals(t + 100);
        assertEquals(ManageFieldsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void themeChangeIsAppliedOnReturn() {
        start();
        Settings.prefs(main).edit().putBoolean("pref_dark_theme", true).commit();
        // Pause and resume after the theme preference changes; the activity the controller then
        // holds must have a theme that defines isDark.
        controller.pause().resume();
        settle();
        MainActivity recreated = controller.get();
        android.util.TypedValue v = new android.util.TypedValue();
        assertTrue(recreated.getTheme().resolveAttribute(R.attr.isDark, v, true));
    }

    /**
     * Item names in entry order, to compare the diary's order with what the list shows.
     */
    static List<String> names(List<Entry> entries) {
        List<String> names = new java.util.ArrayList<>();
        for (Entry e : entries) {
            names.add(e.item.name);
        }
        return names;
    }
}
