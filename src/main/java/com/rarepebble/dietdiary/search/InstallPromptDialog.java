package com.rarepebble.dietdiary.search;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.rarepebble.dietdiary.R;

/**
 * Shown when the food database app, whose content provider the search reads, isn't installed:
 * offers to install it from the store.
 */
public class InstallPromptDialog extends DialogFragment {
    public static void show(FragmentManager fm) {
        new InstallPromptDialog().show(fm, "InstallPrompt");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.food_database_install_prompt)
                .setPositiveButton(R.string.button_install, (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.rarepebble.dietdiarydb"))))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
