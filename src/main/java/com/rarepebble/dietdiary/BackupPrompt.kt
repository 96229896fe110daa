/*
 * Builds a one-button alert that warns before deleting data; ManageDataDeleteActivity shows it
 * when that screen first opens.
 */
package com.rarepebble.dietdiary

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A warning shown when the user opens the delete screen.
 */
class BackupPrompt : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_delete_warning)
                .setMessage(getString(R.string.dialog_delete_warning_message))
                .setPositiveButton(android.R.string.ok, null)
                .create()
    }

}
