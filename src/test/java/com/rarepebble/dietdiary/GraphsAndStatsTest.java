/*
 * Robolectric tests for the graph and statistics screens. pastDays sets a calories target and
 * seeds entries across seven past days plus one protein value, and most tests start from it. The
 * touch helpers send motion events at the vertical middle of a GraphView, and tapDay turns one tap
 * plus the go-to-date button into the day index that GraphActivity returns in its result intent.
 */
package com.rarepebble.dietdiary;

import static com.rarepebble.dietdiary.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.rarepebble.dietdiary.graph.GraphActivity;
import com.rarepebble.dietdiary.graph.GraphView;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.settings.Settings;
import com.rarepebble.dietdiary.share.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GraphsAndStatsTest {
    /**
     * Taken once per test instance so every offset in a test counts back from the same day.
     */
    private final int today = Dates.todayIndex();

    /** Calories on six past days (target at most 2600), protein on the oldest only. */
    private void pastDays() {
        Field c = calories();
        // Rebuilds calories with every property kept except a minimum of 0 and a maximum of 2600.
        diary().updateField(new Field(c.id, c.position, c.name, 0, 2600, c.maxTargetAdjustment,
                c.displayRemaining, c.show, c.precision, c.units, c.nutrNo));
        // The two arrays pair by index: i = 4 puts 3200 kcal ten days back, the only day over the
        // 2600 maximum.
        int[] daysBack = {40, 20, 19, 18, 10, 2, 1};
        double[] kcal = {400, 1000, 1200, 1300, 3200, 2500, 1500};
        for (int i = 0; i < daysBack.length; i++) {
            addEntry(today - daysBack[i], "Meal " + i, kcal[i]);
        }
        addEntry(today - 40, "Eggs", protein(), 20);
    }

    private static void touch(View view, int action, float x, long downTime, long time) {
        // The vertical position is half the view's height, so only x picks the day.
        TestSupport.touch(view, action, x, view.getHeight() / 2f, downTime, time);
    }

    /** Taps the graph at x and presses "go to date": the day index that the graph gives back. */
    private static int tapDay(GraphActivity graph, GraphView view, float x) {
        // A down and an up 50 ms apart at one x count as a tap, after which the go-to-date button
        // must be visible.
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, t, t);
        touch(view, MotionEvent.ACTION_UP, x, t, t + 50);
        settle();
        View go = graph.findViewById(R.id.goToGraphDateButton);
        assertEquals(View.VISIBLE, go.getVisibility());
        go.performClick();
        return GraphActivity.getTappedDay(shadowOf(graph).getResultIntent());
    }

    private static GraphView page(GraphActivity graph, int position) {
        ViewPager pager = graph.findViewById(R.id.pager);
        // Reads the page view by child index, so the pager's children must follow page order.
        return (GraphView) pager.getChildAt(position);
    }

    @Test
    public void graphsShowAPagePerFieldWithDataAndATappedDayOpensOnTheDayScreen() {
        pastDays();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        drawer(main, R.string.title_activity_graphs);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, request.intent).setup().get();
        settle();
        // Two pages, one each for the calories and protein fields that hold data.
        assertEquals(2, ((ViewPager) graph.findViewById(R.id.pager)).getAdapter().getCount());

        GraphView view = page(graph, 0);
        // A tap 20 px from the right edge must land on a seeded day, from 40 days back up to
        // yesterday.
        int day = tapDay(graph, view, view.getWidth() - 20);
        assertTrue(day >= today - 40 && day < today);
        assertTrue(graph.isFinishing());
        // Handing the result back to the day screen moves its pager to the tapped day index.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(graph).getResultIntent());
        settle();
        assertEquals(day, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void scrollingOneGraphScrollsTheOthers() {
        pastDays();
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
        settle();
        GraphView first = page(graph, 0), second = page(graph, 1);
        float x = second.getWidth() / 2f;
        // The day under the middle of the second graph is read before the first graph is dragged.
        int before = tapDay(graph, second, x);

        long t = SystemClock.uptimeMillis();
        // Ten moves of 20 px take the finger from x 40 to 240 over one second; the second graph
        // must follow, so the same x then lands at least 10 days earlier.
        touch(first, MotionEvent.ACTION_DOWN, 40, t, t);
        for (int i = 1; i <= 10; i++) {
            touch(first, MotionEvent.ACTION_MOVE, 40 + 20 * i, t, t + 100 * i);
        }
        touch(first, MotionEvent.ACTION_UP, 240, t, t + 1100);
        settle();

        int after = tapDay(graph, second, x);
        assertTrue("scrolled back from " + before + " to " + after, after <= before - 10);
    }

    @Test
    public void anEmptyDiaryShowsTheNoDataMessageInsteadOfGraphs() {
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, graph.findViewById(R.id.noDataMessage).getVisibility());
        assertEquals(View.GONE, graph.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void statisticsGiveAveragesRunsOnTargetAndNotAvailable() {
        pastDays();
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        settle();
        ListView list = stats.findViewById(android.R.id.list);
        assertEquals(2, list.getChildCount());
        View kcal = list.getChildAt(0), protein = list.getChildAt(1);
        assertEquals(calories().name, ((TextView) kcal.findViewById(R.id.nutrientName)).getText().toString());
        // The first average covers only the entries 2 and 1 days back, (2500 + 1500) / 2 = 2000;
        // the second the six days from 20 back, 10700 / 6 = 1783; the last two all seven days,
        // 11100 / 7 = 1586.
        assertEquals(List.of("2000", "1783", "1586", "1586"), texts(kcal, R.id.fieldValue));
        // The current run is 2 days (2500 and 1500, both within 0 to 2600); the best is 3, the
        // days 20, 19 and 18 back, since 3200 ten days back breaks the run. Both texts carry a
        // leading space.
        assertEquals(" 2", ((TextView) kcal.findViewById(R.id.currentDaysOnTarget)).getText().toString());
        assertEquals(" 3", ((TextView) kcal.findViewById(R.id.bestDaysOnTarget)).getText().toString());
        assertEquals(View.VISIBLE, kcal.findViewById(R.id.barRow7).findViewById(R.id.totalBar).getVisibility());

        // Days with entries but no protein count as zero: 20 g over seven days.
        assertEquals("2.9", texts(protein, R.id.fieldValue).get(3));
        assertEquals(View.GONE, protein.findViewById(R.id.onTargetStats).getVisibility());
    }

    @Test
    public void averagesOverPeriodsWithoutEntriesAreNotAvailable() {
        addEntry(today - 40, "Soup", 400);
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        settle();
        View kcal = ((ListView) stats.findViewById(android.R.id.list)).getChildAt(0);
        String na = stats.getString(R.string.n_a);
        // With a single entry 40 days back, the two shorter periods have no days and show the
        // not-available text, while the longer two show 400.
        assertEquals(List.of(na, na, "400", "400"), texts(kcal, R.id.fieldValue));
    }

    @Test
    public void statisticsShareOpensTheStatisticsReport() {
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        settle();
        // The share menu item has to be handled for clickMenuItem to return true.
        assertTrue(shadowOf(stats).clickMenuItem(R.id.menu_share));
        Intent started = nextStarted(stats);
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, Settings.getReportType(stats)); // the statistics report
    }
}
