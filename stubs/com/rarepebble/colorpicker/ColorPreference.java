/* Stand-in for the maker's colour picker library (not served by any registry), written from this
 * app's calls: a preference that stores a colour as an int. Its dialog offers a palette; where the
 * preference gives android:negativeButtonText, that button removes the stored colour ("none"). */
package com.rarepebble.colorpicker;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceFragmentCompat;

public class ColorPreference extends DialogPreference {
    private static final int[] PALETTE = {
            0xFF4CAF50, 0xFF2E7D32, 0xFFF44336, 0xFFC62828, 0xFFFF9800, 0xFFFFEB3B,
            0xFF2196F3, 0xFF9C27B0, 0xFFFFFFFF, 0xFF9E9E9E, 0xFF424242, 0xFF000000, 0x80000000};

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showDialog(PreferenceFragmentCompat fragment, int requestCode) {
        CharSequence[] names = new CharSequence[PALETTE.length];
        for (int i = 0; i < PALETTE.length; i++) {
            SpannableString name = new SpannableString("\u2588\u2588  " + String.format("#%08X", PALETTE[i]));
            name.setSpan(new ForegroundColorSpan(PALETTE[i]), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            names[i] = name;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext())
                .setTitle(getDialogTitle() != null ? getDialogTitle() : getTitle())
                .setItems(names, (dialog, which) -> {
                    if (callChangeListener(PALETTE[which])) {
                        persistInt(PALETTE[which]);
                        notifyChanged();
                    }
                });
        if (getNegativeButtonText() != null) {
            builder.setNeutralButton(getNegativeButtonText(), (dialog, which) -> {
                if (callChangeListener(null)) {
                    getSharedPreferences().edit().remove(getKey()).apply();
                    notifyChanged();
                }
            });
        }
        builder.setNegativeButton(android.R.string.cancel, null).show();
    }
}
