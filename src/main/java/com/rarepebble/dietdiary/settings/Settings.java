/*
 * Reads and writes the app's options and remembered state, all held in the default
 * SharedPreferences file. Most members are thin getters and setters over one key each, with the
 * default passed to the read acting as the value for installs that never stored it. Two methods
 * depend on call order: setConditionalDefaults spots a fresh install by the absence of the feature
 * index, and shouldNotifyNewFeatures writes that index on every call, so the first must run before
 * the second. The theme helpers compare the stored dark-theme flag with the activity's live theme
 * and recreate the activity when they differ.
 */
package com.rarepebble.dietdiary.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.rarepebble.dietdiary.Config;
import com.rarepebble.dietdiary.Dates;
import com.rarepebble.dietdiary.R;

/**
 * Wrapper for all Settings.
 */
public class Settings {

    /**
     * Stored values are looked up by these exact strings, so renaming one orphans what users
     * already saved; the literals such as "pref_dark_theme" and "pref_total_press_option" used by
     * the settings screen must stay equal to them.
     */
    private static final String PREF_DARK_THEME = "pref_dark_theme";
    private static final String PREF_SHOW_ITEM_VALUES = "pref_show_item_values";
    private static final String PREF_SHOW_TIME = "pref_show_time";
    private static final String PREF_PRESERVE_TIME_ORDER = "pref_update_time";
    private static final String PREF_TOTALS_TAP_OPTION = "pref_total_tap_option";
    private static final String PREF_TOTALS_LONG_PRESS_OPTION = "pref_total_press_option";
    private static final String PREF_TOTALS_DOUBLE_TAP_OPTION = "pref_total_double_tap_option";
    private static final String PREF_SHOW_DELETED_ITEMS = "pref_show_deleted_items";
    private static final String PREF_AUTOMATICALLY_SWITCH_TO_TODAY = "pref_automatically_switch_to_today";
    /**
     * STATE_ keys hold state written by code rather than options; STATE_LAST_FEATURE_INDEX also
     * marks an install that has run before.
     */
    private static final String STATE_LAST_FEATURE_INDEX = "state_last_feature_index";
    private static final String STATE_LAST_VERSION_CHANGELOG_SEEN = "state_last_version_changelog_seen";
    private static final String STATE_LAST_CHOSEN_REPORT_TYPE = "state_last_chosen_report_type";
    private static final String STATE_LAST_CHOSEN_SHARE_FORMAT = "state_last_chosen_share_format";
    private static final String STATE_LAST_CHOSEN_SUGGEST_ITEM = "state_last_chosen_suggest_item";
    private static final String STATE_HAVE_PROMPTED_FOR_FEEDBACK = "state_have_prompted_for_feedback";
    private static final String STATE_LAST_VIEWED_DAY_INDEX = "state_last_viewed_day_index";

    public static boolean getThemeIsDark(Context context) {
        return prefs(context).getBoolean(PREF_DARK_THEME, false);
    }

    public static void applyTheme(Context context) {
        context.setTheme(getThemeIsDark(context) ? R.style.Theme_MyDark : R.style.Theme_MyLight);
    }

    public static void applyTransparentTheme(Context context) {
        context.setTheme(getThemeIsDark(context) ? R.style.Theme_MyTransparentDark : R.style.Theme_MyTransparentLight);
    }

    public static void refreshTheme(final AppCompatActivity activity) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        // The result is whether the theme defines R.attr.isDark at all, not that attribute's
        // value.
        boolean currentIsDark = theme.resolveAttribute(R.attr.isDark, typedValue, false);

        // If the activity's theme doesn't match the current prefs, re-create it to apply the theme.
        if (getThemeIsDark(activity) != currentIsDark) {
            // Posting at the front of the main queue makes the recreate run just after the current
            // call returns, ahead of other pending messages.
            new Handler(activity.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    activity.recreate();
                }
            });
        }
    }

    public static boolean getShouldShowItemValuesInline(Context context) {
        return prefs(context).getBoolean(PREF_SHOW_ITEM_VALUES, false);
    }

    public static boolean getShouldShowTime(Context context) {
        return prefs(context).getBoolean(PREF_SHOW_TIME, false);
    }

    public static boolean shouldPreserveTimeOrder(Context context) {
        return prefs(context).getBoolean(PREF_PRESERVE_TIME_ORDER, false);
    }

    public static String getTotalsTapFunction(Context context) {
        // Installs that never stored a tap option get the older default; fresh installs have the
        // newer one written by setConditionalDefaults.
        String defValue = context.getString(R.string.pref_totals_tap_option_default_old);
        return prefs(context).getString(PREF_TOTALS_TAP_OPTION, defValue);
    }

    public static String getTotalsLongPressFunction(Context context) {
        String defValue = context.getString(R.string.pref_totals_press_option_default);
        return prefs(context).getString(PREF_TOTALS_LONG_PRESS_OPTION, defValue);
    }

    public static String getTotalsDoubleTapFunction(Context context) {
        String defValue = context.getString(R.string.pref_totals_double_tap_option_default);
        return prefs(context).getString(PREF_TOTALS_DOUBLE_TAP_OPTION, defValue);
    }


    // Sets some default values for fresh installs
    public static void setConditionalDefaults(Context activity) {
        // Totals tap options new default for fresh installs only
        if (!prefs(activity).contains(STATE_LAST_FEATURE_INDEX)) {
            // Written only once: on any later run the feature index exists and this branch is
            // skipped, so user choices are not overwritten. Without this write, the getter's
            // default of true would show deleted items on a fresh install.
            prefs(activity).edit()
                    .putString(PREF_TOTALS_TAP_OPTION, activity.getString(R.string.pref_totals_tap_option_default_new))
                    // Deleted items default to hidden
                    .putBoolean(PREF_SHOW_DELETED_ITEMS, false)
                    .apply();
        }
    }

    public static boolean shouldAutomaticallySwitchToToday(Context activity) {
        return prefs(activity).getBoolean(PREF_AUTOMATICALLY_SWITCH_TO_TODAY, true);
    }

    public static boolean getShowDeletedItems(Context activity) {
        // The true default applies only to installs that predate the feature index, because fresh
        // installs store false in setConditionalDefaults.
        return prefs(activity).getBoolean(PREF_SHOW_DELETED_ITEMS, true);
    }

    public static void setShowDeletedItems(Context activity, boolean showDeletedItems) {
        prefs(activity).edit().putBoolean(PREF_SHOW_DELETED_ITEMS, showDeletedItems).apply();
    }

    // A monotonic feature index tracks which features the user has been told about.
    // Fresh installs (no stored index) are not notified.
    public static boolean shouldNotifyNewFeatures(Context context) {
        // Raise Config.CURRENT_FEATURE_NOTIFICATION_INDEX when adding a feature notice. Stored
        // values below it trigger exactly one notification.
        // With no stored index, the MAX_VALUE default compares as not less, so a fresh install
        // returns false.
        boolean shouldNotify = prefs(context).getInt(STATE_LAST_FEATURE_INDEX, Integer.MAX_VALUE) < Config.CURRENT_FEATURE_NOTIFICATION_INDEX;
        // Stored even on a fresh install, so that raising the current index later makes the stored
        // value lower. Example: stored 3, current 4 returns true and stores 4; the next call
        // compares 4 < 4 and returns false.
        prefs(context).edit().putInt(STATE_LAST_FEATURE_INDEX, Config.CURRENT_FEATURE_NOTIFICATION_INDEX).apply();
        return shouldNotify;
    }

    public static int getLastVersionChangelogSeen(Context context) {
        // 0 means no changelog version has been recorded yet.
        return prefs(context).getInt(STATE_LAST_VERSION_CHANGELOG_SEEN, 0);
    }

    public static void setLastVersionChangelogSeen(Context context) {
        try {
            PackageManager m = context.getPackageManager();
            int versionCode = m.getPackageInfo(context.getPackageName(), 0).versionCode;

            // If the package lookup fails, nothing is written and the getter keeps returning the
            // previous value, or 0.
            prefs(context).edit().putInt(STATE_LAST_VERSION_CHANGELOG_SEEN, versionCode).apply();
        }
        catch (PackageManager.NameNotFoundException e) {
            // Do nothing;
        }
    }

    public static long getWidgetFieldId(Context context, int widgetId) {
        // 0 is returned for a widget that has no field mapped.
        return prefs(context).getLong(widgetFieldKey(widgetId), 0);
    }

    public static void setWidgetFieldId(Context context, int widgetId, long fieldId) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(widgetFieldKey(widgetId), fieldId);
        editor.apply();
    }

    public static void deleteWidgetFieldId(Context context, int widgetId) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes the mapping, so a later get for this widget returns 0 again.
        editor.remove(widgetFieldKey(widgetId));
        editor.apply();
    }

    private static String widgetFieldKey(int widgetId) {
        // Each widget gets its own key, for example widget id 7 gives "widget_7_field".
        return "widget_" + widgetId + "_field";
    }

    public static WidgetSettings getWidgetSettings(Context context) {
        // A new WidgetSettings reads the preferences at construction, so each call returns a fresh
        // snapshot and a held instance does not follow later changes.
        return new WidgetSettings(context);
    }

    public static SharedPreferences prefs(Context context) {
        // This is the same file that the androidx preference screens write to, which is why keys
        // set there are visible here.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Report type last selected
    public static int getReportType(Context context) {
        // 0 is the choice used before the user has picked a report type.
        return prefs(context).getInt(STATE_LAST_CHOSEN_REPORT_TYPE, 0);
    }

    public static void setReportType(Context context, int reportType) {
        prefs(context).edit().putInt(STATE_LAST_CHOSEN_REPORT_TYPE, reportType).apply();
    }

    // Share format last selected
    public static int getShareFormat(Context context) {
        return prefs(context).getInt(STATE_LAST_CHOSEN_SHARE_FORMAT, 0);
    }

    public static void setShareFormat(Context context, int shareFormat) {
        prefs(context).edit().putInt(STATE_LAST_CHOSEN_SHARE_FORMAT, shareFormat).apply();
    }

    public static boolean getLastSuggestItemChoice(Context context) {
        // Defaults to true until the user has made a choice.
        return prefs(context).getBoolean(STATE_LAST_CHOSEN_SUGGEST_ITEM, true);
    }
    public static void setLastSuggestItemChoice(Context context, boolean value) {
        prefs(context).edit().putBoolean(STATE_LAST_CHOSEN_SUGGEST_ITEM, value).apply();
    }

    public static boolean getHavePromptedForFeedback(Context context) {
        return prefs(context).getBoolean(STATE_HAVE_PROMPTED_FOR_FEEDBACK, false);
    }
    public static void setHavePromptedForFeedback(Context context) {
        // Only ever sets the flag to true; no method here clears it.
        prefs(context).edit().putBoolean(STATE_HAVE_PROMPTED_FOR_FEEDBACK, true).apply();
    }

    public static void setLastViewedDayIndex(Context context, int dayIndex) {
        prefs(context).edit().putInt(STATE_LAST_VIEWED_DAY_INDEX, dayIndex).apply();
    }

    /**
     * When auto-switch is off and no day was ever stored, this falls back to today.
     */
    public static int getCurrentDayIndex(Context context) {
        // If set to auto-switch, always use today's date. Otherwise, remember where we left off.
        return Settings.shouldAutomaticallySwitchToToday(context)
                ? Dates.todayIndex()
                : prefs(context).getInt(STATE_LAST_VIEWED_DAY_INDEX, Dates.todayIndex());
    }

}
