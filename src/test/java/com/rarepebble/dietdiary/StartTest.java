/*
 * Launches the app as the home screen would and checks the first screen. The pager must open on
 * today's page, titled with the today string. That page's first total must be calories and its
 * empty-diary instructions must show, and the floating button must be visible.
 */
package com.rarepebble.dietdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheDayScreenWithTheDefaultFields() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest; a missing launcher activity gives null and
        // fails on the next line.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(Dates.todayIndex(), pager.getCurrentItem());
        assertTrue(pager.getAdapter().getPageTitle(Dates.todayIndex()).toString().startsWith(context.getString(R.string.today) + "\n"));
        // Pages are looked up by a tag equal to their position.
        View page = pager.findViewWithTag(Dates.todayIndex());
        assertNotNull(page);
        // findViewById returns the first match in the panel, so this is the first total shown.
        TextView firstTotal = page.findViewById(R.id.totalsPanel).findViewById(R.id.fieldName);
        assertEquals(context.getString(R.string.calories), firstTotal.getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_diary_initial_instructions).getVisibility());
        assertTrue(activity.findViewById(R.id.floatingActionButton).isShown());
    }
}
