/*
 * Shows a prompt that can't be cancelled, offering to import Simple Calorie Count data. OK passes
 * a new SimpleCalorieCountImportProgress and this dialog to Dialogs.chainTo. The "not now" button
 * only closes the prompt.
 */
package com.rarepebble.dietdiary.export;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.rarepebble.dietdiary.R;

/**
 * Asks if the user wants to import data from SCC.
 */
public class SimpleCalorieCountImportOffer extends DialogFragment {

    public static void show(AppCompatActivity activity) {
        // The dialog is added to the activity's support fragment manager under the tag
        // "ImportBegin".
        new SimpleCalorieCountImportOffer().show(activity.getSupportFragmentManager(), "ImportBegin");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and taps outside don't dismiss the dialog, so the user must choose one of
        // the two buttons.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_scc_offer_import)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doImport();
                    }
                })
                .setNegativeButton(R.string.not_now, null)
                .create();
    }

    private void doImport() {
        Dialogs.chainTo(new SimpleCalorieCountImportProgress(), this);
    }
}
