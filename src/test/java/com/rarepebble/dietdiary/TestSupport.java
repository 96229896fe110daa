package com.rarepebble.dietdiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.common.collect.ImmutableList;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.Entry;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.model.FieldValue;
import com.rarepebble.dietdiary.model.Item;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Helpers for the tests: the app's diary, entries made through it, and the main looper. */
final class TestSupport {
    private TestSupport() {
    }

    static Diary diary() {
        return ((App) RuntimeEnvironment.getApplication()).getDiary();
    }

    static Field calories() {
        return diary().getAllFieldsInUse().get(0);
    }

    /** The default protein field, hidden until it holds values. */
    static Field protein() {
        for (Field f : diary().getAllFields()) {
            if (f.nutrNo == 203) {
                return f;
            }
        }
        throw new AssertionError("no protein field");
    }

    static long addEntry(int day, String name, double kcal) {
        return addEntry(day, name, calories(), kcal);
    }

    /** An entry at noon of a new item holding one value of this field. */
    static long addEntry(int day, String name, Field field, double value) {
        Item item = new Item(0, name, true, ImmutableList.of(new FieldValue(0, field, value, 0)));
        return diary().addEntry(new Entry(0, 0, day, 12 * 60, item));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets loaders, background tasks and posted work finish: runs the main looper (3 s of its
     * clock, then on) until the background pool and the main looper are both idle.
     */
    static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A task handed to a new pool thread shows as neither active nor queued for a moment, so
        // the quiet must last.
        int[] quiet = {0};
        until(() -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 5;
        });
    }

    /** Runs the main looper until the background work that the condition waits for is done. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void clickDone(AppCompatActivity activity) {
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        idle();
    }

    /** The texts of the TextViews with this id under the view, in layout order. */
    static List<String> texts(View root, int id) {
        List<String> result = new ArrayList<>();
        collect(root, id, result);
        return result;
    }

    private static void collect(View view, int id, List<String> result) {
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, result);
            }
        }
    }

    /** The position of the day screen's drawer row with this title, or -1. */
    static int drawerRow(MainActivity main, int stringId) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((NavDrawerAdapter.Item) drawer.getItemAtPosition(i)).stringId == stringId) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks the day screen's drawer row with this title. */
    static void drawer(MainActivity main, int stringId) {
        int row = drawerRow(main, stringId);
        if (row < 0) {
            throw new AssertionError("no drawer row " + stringId);
        }
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
        settle();
    }

    /** A preference of the settings-style screen shown in the activity's content. */
    static <T extends Preference> T preference(FragmentActivity activity, String key) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        return ((PreferenceFragmentCompat) fragment).findPreference(key);
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void touch(View view, int action, float x, float y, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
