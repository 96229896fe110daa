package com.rarepebble.dietdiary.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.rarepebble.dietdiary.R;

/**
 * Manages and abstracts layout and colour for the widget updates.
 * This class is responsible for deciding which layout and which specific colour to use, and obscures the logic
 * from the update code.
 */
public class WidgetSettings {
    // Layout to use in RemoteViews
    public final int layoutId;

    // Drawable resource for the widget icon
    public final int iconId;

    // Is the modern style requested?
    public final boolean isModern;

    // Colours for on-target ("good") and off-target ("bad") values.
    public final int valueColourGood;
    public final int valueColourBad;
    public final int backgroundColourGood;
    public final int backgroundColourBad;
    public final int labelColourGood;
    public final int labelColourBad;

    public WidgetSettings(Context context) {
        SharedPreferences prefs = Settings.prefs(context);

        // Select layout from style and shadow settings
        String style = prefs.getString(context.getString(R.string.pref_key_widget_style), "modern");
        boolean shadow = prefs.getBoolean(context.getString(R.string.pref_key_widget_text_shadow), true);
        this.layoutId = lookupLayoutId(style, shadow);

        // Icon depends on style
        this.iconId = style.equals("classic") ? R.drawable.ic_scc : R.drawable.ic_launcher;

        // An unrecognised style gets the modern-with-shadow layout but leaves isModern false.
        this.isModern = style.equals("modern");

        // Set colours - these come from user settings, falling back to resource defaults.
        valueColourGood = getColour(context, R.string.pref_key_widget_colour_value_on_target, R.color.widget_green);
        valueColourBad = getColour(context, R.string.pref_key_widget_colour_value_off_target, R.color.widget_red);
        backgroundColourGood = getColour(context, R.string.pref_key_widget_colour_background_on_target, R.color.widget_background);
        // With no separate off-target colour, the background stays the same whatever the value.
        backgroundColourBad = getColourOrGood(context, R.string.pref_key_widget_colour_background_off_target, backgroundColourGood);
        labelColourGood = getColour(context, R.string.pref_key_widget_colour_label_on_target, R.color.white);
        labelColourBad = getColourOrGood(context, R.string.pref_key_widget_colour_label_off_target, labelColourGood);
    }


    private int lookupLayoutId(String style, boolean shadow) {
        // Select correct layout for the style
        switch (style) {
            case "icon":
                return R.layout.widget_icon;
            case "modern":
                // Settings allow a shadow to be set only for modern labels
                return shadow ? R.layout.widget_modern_with_shadow : R.layout.widget_modern_no_shadow;
            case "classic":
                // Legacy style
                return R.layout.widget_icon;
            default:
                // Unknown stored styles fall back to the modern shadowed layout.
                return R.layout.widget_modern_with_shadow;
        }
    }

    private static int getColour(Context context, int keyResource, int defaultResource) {
        SharedPreferences prefs = Settings.prefs(context);
        String colourKey = context.getString(keyResource);
        return prefs.getInt(colourKey, context.getResources().getColor(defaultResource));
    }

    private static int getColourOrGood(Context context, int keyResource, int defaultValue) {
        SharedPreferences prefs = Settings.prefs(context);
        String colourKey = context.getString(keyResource);
        return prefs.getInt(colourKey, defaultValue);
    }

    public int getBackgroundColour(boolean good) {
        return good ? backgroundColourGood : backgroundColourBad;
    }

    public int getValueColor(boolean good) {
        return good ? valueColourGood : valueColourBad;
    }

    public int getLabelColour(boolean good) {
        return good ? labelColourGood : labelColourBad;
    }
}
