/*
 * Robolectric tests of the settings screen, the widget settings screen and the home screen widget,
 * in demo and paid modes. The helpers share one application context, and TestPurchases sets the
 * paid state; @After resets it so paid state from one test does not reach the next. Demo tests
 * check that premium preferences are marked with " *", start PurchaseActivity and leave their
 * values unchanged or unsaved. Paid tests check that choices are saved and that widget previews
 * and live widgets follow the diary totals.
 */
package com.rarepebble.dietdiary;

import static com.rarepebble.dietdiary.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.android.billingclient.api.TestPurchases;
import com.rarepebble.dietdiary.purchase.PurchaseActivity;
import com.rarepebble.dietdiary.settings.Settings;
import com.rarepebble.dietdiary.settings.SettingsActivity;
import com.rarepebble.dietdiary.settings.WidgetSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class SettingsAndWidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resets the purchase state after each test, since paid() sets it and the flag would otherwise
     * carry into later tests.
     */
    @After
    public void unpaid() throws ReflectiveOperationException {
        TestPurchases.reset();
    }

    /** Chooses a list preference's value as its dialog does. */
    private static boolean choose(ListPreference preference, String value) {
        // A change listener can veto the value. setValue runs only when the listener accepts, so a
        // vetoed choice leaves the stored value as it was, and the returned flag tells the test
        // which case happened.
        boolean accepted = preference.callChangeListener(value);
        if (accepted) {
            preference.setValue(value);
        }
        idle();
        return accepted;
    }

    private SettingsActivity settings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        return settings;
    }

    /**
     * Marks the app as paid, then starts MainActivity and settles before any settings screen is
     * opened.
     */
    private static void paid() {
        TestPurchases.setPaid();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /**
     * Each switch is clicked once, which flips it from its default, and the day screen then shows
     * the inline values and time for the single entry.
     */
    @Test
    public void settingsChangeWhatTheDayScreenDoes() {
        addEntry(Dates.todayIndex(), "Toast", 80);
        SettingsActivity settings = settings();
        // These four keys map to the four getters checked below; the last one ends up false.
        for (String key : new String[]{"pref_show_item_values", "pref_show_time", "pref_update_time",
                "pref_automatically_switch_to_today"}) {
            preference(settings, key).performClick();
        }
        assertTrue(choose(preference(settings, "pref_total_tap_option"), "graphs"));
        assertTrue(Settings.getShouldShowItemValuesInline(context));
        assertTrue(Settings.getShouldShowTime(context));
        assertTrue(Settings.shouldPreserveTimeOrder(context));
        assertFalse(Settings.shouldAutomaticallySwitchToToday(context));
        assertEquals("graphs", Settings.getTotalsTapFunction(context));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Day pages are tagged with their day index, so today's page is found by today's index.
        View page = main.findViewById(R.id.pager).findViewWithTag(Dates.todayIndex());
        assertEquals(1, texts(page, R.id.values).size());
        assertEquals(1, texts(page, R.id.time).size());

        // The field settings preference opens ManageFieldsActivity instead of showing a value.
        preference(settings, "pref_field_settings").performClick();
        assertEquals(ManageFieldsActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    /**
     * In demo each premium preference title ends with " *", and using one starts the purchase
     * screen without changing the stored value.
     */
    @Test
    public void inDemoThePremiumSettingsAreMarkedAndOpenThePurchaseScreen() {
        SettingsActivity settings = settings();
        for (String key : new String[]{"pref_dark_theme", "pref_total_press_option", "pref_total_double_tap_option", "pref_widget_settings"}) {
            assertTrue(key, preference(settings, key).getTitle().toString().endsWith(" *"));
        }
        preference(settings, "pref_dark_theme").performClick();
        Intent purchase = nextStarted(settings);
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // The dark theme stays off after the click, because the purchase screen opened in its
        // place.
        assertFalse(Settings.getThemeIsDark(context));

        String before = Settings.getTotalsDoubleTapFunction(context);
        // The listener vetoes "stats", so choose returns false, the purchase screen is started and
        // the stored value is still the one read before.
        assertFalse(choose(preference(settings, "pref_total_double_tap_option"), "stats"));
        assertEquals(PurchaseActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        assertEquals(before, Settings.getTotalsDoubleTapFunction(context));
        // Choosing the value already set is no change, so it does not ask for a purchase.
        assertFalse(choose(preference(settings, "pref_total_double_tap_option"), before));
        assertNull(nextStarted(settings));
    }

    @Test
    public void paidDarkThemeAndTotalsActionsAreKept() {
        paid();
        SettingsActivity settings = settings();
        // Once paid, the dark theme title loses its star.
        assertFalse(preference(settings, "pref_dark_theme").getTitle().toString().endsWith("*"));
        preference(settings, "pref_dark_theme").performClick();
        settle();
        assertTrue(Settings.getThemeIsDark(context));
        // The screen is rebuilt after the theme change before the totals option is chosen on it.
        settings = settings();
        assertTrue(choose(preference(settings, "pref_total_press_option"), "stats"));
        assertEquals("stats", Settings.getTotalsLongPressFunction(context));
    }

    /**
     * Reads the value TextView of the first child in a preview container.
     */
    private static TextView previewValue(Activity activity, int previewId) {
        return ((ViewGroup) activity.findViewById(previewId)).getChildAt(0).findViewById(R.id.value);
    }

    /**
     * Opening widget settings in demo starts the purchase screen at once with entryPoint 3.
     * Choices still update the previews, but pausing the screen saves nothing.
     */
    @Test
    public void widgetSettingsInDemoExplainThePurchaseAndAreNotKept() {
        ActivityController<WidgetSettingsActivity> controller = Robolectric.buildActivity(WidgetSettingsActivity.class).setup();
        settle();
        WidgetSettingsActivity activity = controller.get();
        Intent purchase = nextStarted(activity);
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(3, purchase.getIntExtra("entryPoint", -1));
        // The style is accepted here, and the "classic" preview then holds a totalDot view.
        assertTrue(choose(preference(activity, "widget_style"), "classic"));
        assertNotNull(activity.findViewById(R.id.widgetPreview1).findViewById(R.id.totalDot));
        controller.pause();
        // After pause no "widget_style" key exists in the preferences, so the demo choice was not
        // kept.
        assertFalse(Settings.prefs(context).contains("widget_style"));
    }

    /**
     * When paid, no purchase screen starts, colour and style changes redraw the previews at once,
     * and pause saves both.
     */
    @Test
    public void paidWidgetSettingsAreKeptAndThePreviewsFollowEachChange() {
        paid();
        ActivityController<WidgetSettingsActivity> controller = Robolectric.buildActivity(WidgetSettingsActivity.class).setup();
        settle();
        WidgetSettingsActivity activity = controller.get();
        assertNull(nextStarted(activity));
        // The two previews start in the widget_green and widget_red resource colours.
        assertEquals(context.getColor(R.color.widget_green), previewValue(activity, R.id.widgetPreview1).getCurrentTextColor());
        assertEquals(context.getColor(R.color.widget_red), previewValue(activity, R.id.widgetPreview2).getCurrentTextColor());

        preference(activity, "widget_colour_value_on_target").performClick();
        idle();
        ListView palette = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking palette entry 6 makes 0xFF2196F3 the value colour, seen first in preview 1 and
        // later in the saved preference.
        palette.performItemClick(palette.getChildAt(6), 6, 6);
        idle();
        assertEquals(0xFF2196F3, previewValue(activity, R.id.widgetPreview1).getCurrentTextColor());

        assertTrue(preference(activity, "widget_text_shadow").isEnabled());
        // Choosing the "icon" style disables the text shadow preference.
        assertTrue(choose(preference(activity, "widget_style"), "icon"));
        assertFalse(preference(activity, "widget_text_shadow").isEnabled());
        controller.pause();
        assertEquals("icon", Settings.prefs(context).getString("widget_style", null));
        assertEquals(0xFF2196F3, Settings.prefs(context).getInt("widget_colour_value_on_target", 0));
    }

    /**
     * A widget configured for calories shows today's total. The total is redrawn when MainActivity
     * pauses and on an update broadcast, and the widget's field is cleared when the widget is
     * deleted.
     */
    @Test
    public void anAddedWidgetShowsItsFieldsTotalIsRedrawnAndForgottenWhenRemoved() {
        addEntry(Dates.todayIndex(), "Porridge", 300);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager shadowManager = shadowOf(manager);
        // The shadow manager creates the widget id that the configure intent then carries.
        int widgetId = shadowManager.createWidget(WidgetProvider.class, R.layout.widget_modern_with_shadow);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigurationActivity config = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).setup().get();
        idle();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView fields = pick.getListView();
        // The picker offers every diary field, with calories listed first under its name with
        // units.
        assertEquals(diary().getAllFields().size(), fields.getCount());
        assertEquals(calories().nameWithUnits(), fields.getItemAtPosition(0));
        fields.performItemClick(fields.getChildAt(0), 0, 0);
        idle();
        // Picking a field finishes the configuration with RESULT_OK and hands the same widget id
        // back.
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = shadowManager.getViewFor(widgetId);
        assertEquals("300", ((TextView) widget.findViewById(R.id.value)).getText().toString());
        assertEquals(calories().name, ((TextView) widget.findViewById(R.id.name)).getText().toString());

        addEntry(Dates.todayIndex(), "Apple", 52);
        // Pausing MainActivity redraws the widget: 300 + 52 gives 352.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        widget = shadowManager.getViewFor(widgetId);
        assertEquals("352", ((TextView) widget.findViewById(R.id.value)).getText().toString());
        widget.findViewById(R.id.clickableBackground).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        addEntry(Dates.todayIndex(), "Pear", 48);
        // An explicit update broadcast for this widget id redraws it: 352 + 48 gives 400.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        context.sendBroadcast(update);
        idle();
        assertEquals("400", ((TextView) shadowManager.getViewFor(widgetId).findViewById(R.id.value)).getText().toString());

        // After onDeleted the stored field id for the widget reads 0.
        new WidgetProvider().onDeleted(context, new int[]{widgetId});
        assertEquals(0, Settings.getWidgetFieldId(context, widgetId));
    }
}
