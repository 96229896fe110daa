/*
 * Renders home-screen widgets that each show one field's total for the current diary day.
 * updateWidgets opens a diary and loads the day chosen in settings. For each widget it finds the
 * configured field among that day's totals and pushes RemoteViews with text, colours and a tap
 * action that opens the app. The diary is then closed. The widget-to-field mapping lives in
 * Settings: it is written during configuration and removed in onDeleted. updateAll refreshes every
 * placed widget and skips the refresh when the database is locked.
 */
package com.rarepebble.dietdiary;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.view.View;
import android.widget.RemoteViews;

import com.rarepebble.dietdiary.model.Day;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.FieldTotal;
import com.rarepebble.dietdiary.settings.Settings;
import com.rarepebble.dietdiary.settings.WidgetSettings;

public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Diary diary = new Diary(context);
        int dayIndex = Settings.getCurrentDayIndex(context);
        // Whether the chosen day is today is passed as the editable flag when the day is loaded.
        boolean isEditable = (dayIndex == Dates.todayIndex());
        Day day = diary.getDay(dayIndex, isEditable);
        WidgetSettings widgetSettings = Settings.getWidgetSettings(context);

        for (int widgetId : appWidgetIds) {
            long fieldId = Settings.getWidgetFieldId(context, widgetId);
            FieldTotal fieldTotal = totalForField(fieldId, day);
            // A widget whose field is not among the day's totals gets no update and keeps showing
            // its previous content.
            if (fieldTotal != null)
                updateWidget(appWidgetManager, context, widgetId, fieldTotal, widgetSettings);
        }
        diary.close();
    }

    /**
     * This is a linear search where the first matching field id wins, and it returns null when
     * nothing matches.
     */
    private static FieldTotal totalForField(long fieldId, Day day) {
        FieldTotal fieldTotal = null;
        for (FieldTotal total : day.totals) {
            if (total.field.id == fieldId) {
                fieldTotal = total;
                break;
            }
        }
        return fieldTotal;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            // The stored field id is removed for each deleted widget, so its setting does not
            // remain.
            Settings.deleteWidgetFieldId(context, widgetId);
        }
    }

    public static void updateWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId, FieldTotal total, WidgetSettings settings) {
        RemoteViews views = drawWidget(context, total, settings);
        setClickIntent(context, views);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public static RemoteViews drawWidget(Context context, FieldTotal total, WidgetSettings settings) {
        RemoteViews views = new RemoteViews(context.getPackageName(), settings.layoutId);
        views.setTextViewText(R.id.name, total.field.name);
        views.setTextViewText(R.id.value, total.displayString());
        views.setTextViewText(R.id.totalLabel, context.getText(
                total.field.displayRemaining
                        ? R.string.remaining
                        : R.string.total)
        );
        int colour = settings.getValueColor(total.isOnTarget);
        // Modern layouts colour the value, the background and both labels by target state. The
        // other layouts show an icon and a coloured dot, shown only for fields with a target, and
        // draw the value in the label colour.
        if (settings.isModern) {
            views.setTextColor(R.id.value, colour);
            views.setInt(R.id.root, "setBackgroundColor", settings.getBackgroundColour(total.isOnTarget));
            views.setTextColor(R.id.name, settings.getLabelColour(total.isOnTarget));
            views.setTextColor(R.id.totalLabel, settings.getLabelColour(total.isOnTarget));
        } else {
            views.setImageViewResource(R.id.icon, settings.iconId);
            views.setTextColor(R.id.totalDot, colour);
            views.setViewVisibility(R.id.totalDot, total.field.hasTarget() ? View.VISIBLE : View.GONE);
            views.setTextColor(R.id.value, settings.getLabelColour(total.isOnTarget));
        }
        return views;
    }

    private static void setClickIntent(Context context, RemoteViews views) {
        Intent appIntent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Every widget builds the same intent with request code 0, so all of them share one
        // PendingIntent. FLAG_IMMUTABLE fits because the intent is never filled in later.
        PendingIntent appPendingIntent = PendingIntent.getActivity(
                context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.clickableBackground, appPendingIntent);
    }

    public static void updateAll(Context context) {
        try {
            // This component name limits getAppWidgetIds to widgets served by this provider.
            ComponentName rareMetricWidget = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            updateWidgets(context, widgetManager, widgetManager.getAppWidgetIds(rareMetricWidget));
        } catch (SQLiteDatabaseLockedException ex) {
            // The update is skipped while the database is locked.
        }
    }
}
