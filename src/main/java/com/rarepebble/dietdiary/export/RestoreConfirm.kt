/*
 * Asks the user to confirm a restore before any diary data is replaced. Only the positive button
 * moves on. It chains to the restore progress dialog and passes the same arguments bundle, so the
 * "uri" stored by show reaches the restore worker unchanged. Cancel only dismisses the dialog.
 */
package com.rarepebble.dietdiary.export

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.rarepebble.dietdiary.R

class RestoreConfirm : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_restore_warning)
                .setMessage(getString(R.string.dialog_restore_confirm))
                .setPositiveButton(R.string.button_continue) { _, _ -> doImport() }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    /**
     * Hands over this dialog's own arguments rather than a copy, so the progress dialog reads the
     * same "uri" key.
     */
    private fun doImport() {
        Dialogs.chainTo(
                RestoreProgress.newInstance(arguments),
                this)
    }

    companion object {
        fun show(activity: FragmentActivity, uri: Uri) {
            RestoreConfirm().apply {
                arguments = Bundle().apply { putParcelable("uri", uri) }
                show(activity.supportFragmentManager, "RestoreConfirm")
            }
        }
    }
}
