/*
 * Backs up the app's diary to the document named by the "uri" argument while an indeterminate
 * progress dialog is shown, then replaces the dialog with a final message. The background task
 * returns the document's last path segment on success or an empty string on failure.
 * goToNextDialog reads that string, so an empty string is the only failure signal between the two
 * steps.
 */
package com.rarepebble.dietdiary.export

import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.rarepebble.dietdiary.App
import com.rarepebble.dietdiary.R

class BackupProgress : ProgressDialogBase() {

    override fun getMessageId(): Int {
        return R.string.dialog_backup_progress
    }

    override fun startWork() {
        // May be null, since show accepts a nullable Uri; the uri!! below then throws inside the
        // try, and the backup reports failure instead of crashing.
        val uri = requireArguments().getParcelable<Uri>("uri")
        val diary = (requireActivity().application as App).diary
        // Taken here, as the activity is gone while the screen turns.
        val contentResolver = requireActivity().contentResolver

        object : AsyncTask<Void, String, String>() {
            override fun doInBackground(vararg params: Void): String {
                // A document that cannot be opened is a failed backup too.
                val out = try { contentResolver.openOutputStream(uri!!) } catch (e: Exception) { return "" }
                try {
                    Thread.sleep(1000) // To ensure progress dialog shown
                    diary.backup(out)
                } catch (e: Exception) {
                    return ""
                } finally {
                    out?.close()
                }

                // On success, the last path segment becomes the name shown in the completion
                // message.
                return uri?.lastPathSegment ?: ""
            }

            override fun onPostExecute(friendlyPath: String) {
                onComplete(friendlyPath)
            }
        }.execute()
    }

    /**
     * An empty destinationPath selects the failure text; any other value is formatted into the
     * completion text.
     */
    override fun goToNextDialog(destinationPath: String) {
        val message =
                if (destinationPath.isEmpty())
                    getString(R.string.dialog_backup_failed)
                else
                    String.format(getString(R.string.dialog_backup_complete_fmt), destinationPath)
        Dialogs.chainTo(FinalMessage.newInstance(message), this)
    }

    override fun isIndeterminate(): Boolean {
        return true
    }

    companion object {
        /**
         * Puts the uri in the arguments bundle, so it survives recreation of the dialog.
         */
        fun show(activity: FragmentActivity, uri: Uri?) {
            BackupProgress().apply {
                arguments = Bundle().apply { putParcelable("uri", uri) }
                show(activity.supportFragmentManager, "BackupProgress")
            }
        }
    }
}
