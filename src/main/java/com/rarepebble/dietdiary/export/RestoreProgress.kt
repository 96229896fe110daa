package com.rarepebble.dietdiary.export

import android.app.backup.BackupManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.rarepebble.dietdiary.App
import com.rarepebble.dietdiary.R

class RestoreProgress : ProgressDialogBase() {
    override fun getMessageId(): Int {
        return R.string.dialog_restore_progress
    }

    override fun startWork() {
        // Not null when reached via RestoreConfirm.show(), which only takes a non-null Uri.
        val uri = requireArguments().getParcelable<Uri>("uri")!!
        val diary = (requireActivity().application as App).diary
        // Taken here, as the activity is gone while the screen turns.
        val contentResolver = requireActivity().contentResolver

        object : AsyncTask<Void, String, String>() {
            override fun doInBackground(vararg params: Void): String {
                // A document that cannot be opened fails the restore, as one that cannot be read.
                val `in` = try { contentResolver.openInputStream(uri) } catch (e: Exception) { return e.localizedMessage ?: e.toString() }
                try {
                    Thread.sleep(1000) // To ensure progress dialog shown
                    diary.restore(`in`)
                } catch (e: Exception) {
                    // An empty result means success, so a failure always needs some text
                    return e.localizedMessage ?: e.toString()
                } finally {
                    // Closed here so the stream is released whether or not the restore threw.
                    `in`?.close()
                }
                // Unlike backup, an empty result here means success.
                return ""
            }

            override fun onPostExecute(errorMessage: String) {
                onComplete(errorMessage)
            }
        }.execute()
    }

    override fun goToNextDialog(errorMessage: String) {
        val message =
            if (errorMessage.isEmpty()) getString(R.string.dialog_restore_sucessful) else
                String.format(getString(R.string.dialog_restore_failed_fmt), errorMessage)
        Dialogs.chainTo(FinalMessage.newInstance(message), this)
        // Tells the platform backup service that the app's data changed, so the restored diary is
        // picked up by the next backup.
        BackupManager.dataChanged(requireActivity().getPackageName())
    }

    override fun isIndeterminate(): Boolean {
        return true
    }

    companion object {
        fun newInstance(args: Bundle?): DialogFragment {
            val progress = RestoreProgress()
            progress.arguments = args
            return progress
        }
    }
}
