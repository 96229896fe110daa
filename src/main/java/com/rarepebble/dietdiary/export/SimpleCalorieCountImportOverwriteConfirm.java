/*
 * Asks the user to confirm an import that would replace the diary's existing contents, in a dialog
 * that back presses and outside taps can't dismiss. Overwrite starts the import the same way the
 * startup offer does, by handing a new SimpleCalorieCountImportProgress to Dialogs.chainTo. Cancel
 * only closes the dialog.
 */
package com.rarepebble.dietdiary.export;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.rarepebble.dietdiary.R;

public class SimpleCalorieCountImportOverwriteConfirm extends DialogFragment {

    public static void show(FragmentManager fragmentManager) {
        // The tag used here is the class's own name. The fragment manager is passed in, so callers
        // aren't tied to an activity.
        new SimpleCalorieCountImportOverwriteConfirm()
                .show(fragmentManager, "SimpleCalorieCountImportOverwriteConfirm");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_scc_import_overwrite_title)
                .setMessage(R.string.dialog_scc_import_overwrite_message)
                .setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doImport();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void doImport() {
        Dialogs.chainTo(new SimpleCalorieCountImportProgress(), this);
    }

}
