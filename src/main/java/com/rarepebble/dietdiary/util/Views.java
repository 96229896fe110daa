package com.rarepebble.dietdiary.util;

import android.view.View;
import android.view.ViewGroup;

public class Views {
    /**
     * Enables or disables the view and every view inside it.
     */
    public static void enableViewsDeep(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                enableViewsDeep(group.getChildAt(i), enabled);
            }
        }
    }
}
