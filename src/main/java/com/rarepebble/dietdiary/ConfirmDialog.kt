package com.rarepebble.dietdiary

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.rarepebble.dietdiary.export.Dialogs

/**
 * A dialog to ask the user if they're sure about deleting some data.
 *
 * This is a fairly generic class which doesn't know what it's confirming.
 * But the task index and day index in its arguments decide that.
 */
class ConfirmDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Only Yes moves on, chaining to a DeleteProgress with the same task and day indexes;
        // Cancel just dismisses.
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_delete_confirm_title)
                .setMessage(makeMessage())
                .setPositiveButton(R.string.button_yes_im_sure) { _, _ ->
                    Dialogs.chainTo(DeleteProgress().init(taskIndex, dayIndex), this@ConfirmDialog)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    /**
     * The task's own confirm text takes the long date text for dayIndex as its format argument.
     */
    private fun makeMessage(): Spanned? {
        val message = activity?.let { activity ->
            activity.getString(tasks[taskIndex].confirmMessageId, Dates.longTextForDayIndex(activity, dayIndex))
        }
        val addition = activity?.getString(R.string.confirm_dialog_are_you_sure)
        // fromHtml turns the two br tags into a blank line between the task message and the
        // are-you-sure line.
        return Html.fromHtml("$message<br><br>$addition")
    }

}
