package com.rarepebble.dietdiary

import android.app.backup.BackupManager
import android.os.AsyncTask
import com.rarepebble.dietdiary.export.Dialogs
import com.rarepebble.dietdiary.export.FinalMessage
import com.rarepebble.dietdiary.export.ProgressDialogBase

/**
 * A non-cancellable progress message while deleting data.
 *
 * On completion, creates a [FinalMessage].
 */
class DeleteProgress : ProgressDialogBase() {

    override fun getMessageId() = R.string.dialog_delete_progress
    override fun isIndeterminate() = true

    override fun startWork() {
        // With no activity, no work is started and no next dialog follows.
        val activity = activity ?: return

        // Fetched here so the background code needs no activity.
        val diary = activity.getDiary()
        object : AsyncTask<Void?, String?, String>() {
            @Deprecated("Deprecated in Java")
            protected override fun doInBackground(vararg params: Void?): String {
                // The result is an empty string on success, otherwise the exception's localized
                // message, or the exception itself when it has none.
                return try {
                    // The one-second pause happens before the deletion, so it runs even when the
                    // delete then fails.
                    Thread.sleep(1000) // Make sure the progress dialog shows, for speed demons.
                    tasks[taskIndex].doDelete.invoke(diary, dayIndex)  // Do the deletion
                    "" // Empty string means success
                } catch (e: java.lang.Exception) {
                    e.localizedMessage ?: e.toString()
                }
            }

            @Deprecated("Deprecated in Java")
            protected override fun onPostExecute(errorMessage: String) {
                onComplete(errorMessage)
            }
        }.execute() // Starts work in the background thread. See doInBackground.
    }

    /**
     * At completion, create a message confirming success or failure.
     *
     * @param errorMessage empty string for success, or an error message
     */
    override fun goToNextDialog(errorMessage: String) {
        // Only an empty string counts as success; any other text is formatted into the failure
        // message.
        val message = when {
            errorMessage.isEmpty() -> getString(R.string.dialog_delete_complete)
            else -> String.format(getString(R.string.dialog_delete_failed_fmt), errorMessage)
        }

        // The final message and the backup-manager notice follow both success and failure.
        Dialogs.chainTo(FinalMessage.newInstance(message), this)

        // Tell the backup manager we've changed the data, so it can be backed up.
        BackupManager.dataChanged(activity?.packageName)
    }
}
