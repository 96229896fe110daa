/*
 * Shows the delete-data preference screen, with a backup warning on first open, and defines the
 * table of delete tasks. A preference click finds its task by key and shows that task's first
 * dialog. That dialog carries the task index and a starting day index in its arguments Bundle
 * through the taskIndex and dayIndex extension properties. Dialogs later in the chain read both
 * values back from there.
 */
package com.rarepebble.dietdiary

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.rarepebble.dietdiary.model.Diary

class ManageDataDeleteActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            setContentFragment(ManageDataDeleteFragment())
            // The warning is shown only on first creation, together with the fragment, so a
            // rotation does not repeat it.
            BackupPrompt().show(supportFragmentManager, "")
        }
    }

    class ManageDataDeleteFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.manage_data_delete)
            activity?.let { addClickHandlers(it, preferenceManager) }
        }

    }
}

public fun FragmentActivity.getDiary() = (application as App).diary

/**
 * Kept in the arguments Bundle, and getInt yields 0 when the key was never set.
 */
public var DialogFragment.taskIndex: Int
    get() = args.getInt("taskIndex")
    set(v) {
        args.putInt("taskIndex", v)
    }

public var DialogFragment.dayIndex: Int
    get() = args.getInt("dayIndex")
    set(v) {
        args.putInt("dayIndex", v)
    }

/**
 * Attaches an empty Bundle on first access so the setters have somewhere to write.
 */
public val DialogFragment.args: Bundle get() {
    if (arguments == null) {
        arguments = Bundle()
    }
    return arguments!!
}

/**
 * Each listener captures its own index i, which is the position later dialogs use to find the
 * task.
 */
private fun addClickHandlers(activity: FragmentActivity, pm: PreferenceManager) {
    tasks.forEachIndexed { i, task ->
        pm.findPreference<Preference>(task.key)?.setOnPreferenceClickListener {
            tasks[i].firstDialog(i, activity.getDiary()).show(activity.supportFragmentManager, "")
            true
        }
    }
}

// A delete task: the first dialog to show, the confirmation message and the delete action for the chosen day.
internal data class Task(
    val key: String,
    val firstDialog: (taskIndex: Int, Diary) -> DialogFragment,
    val confirmMessageId: Int,
    val doDelete: (Diary, day: Int) -> Unit
)

/**
 * Dialogs store only positions in this list, so its order must stay fixed. The date tasks start
 * the picker at the first or last entry day, and the other tasks pass day 0, which their delete
 * actions ignore.
 */
internal val tasks: List<Task> = listOf(
    Task(
        "delete_unused_items",
        { taskIndex, _ -> init(ConfirmDialog(), taskIndex, 0) },
        R.string.manage_delete_unused_items_summary,
        { diary, _ -> diary.deleteAllUnusedItems() }
    ),
    Task(
        "delete_old_entries",
        { taskIndex, diary -> init(DatePickerFragment(), taskIndex, diary.firstEntryDayIndex) },
        R.string.manage_delete_old_diary_entries_confirm,
        { diary, day -> diary.deleteEntriesBefore(day) }
    ),
    Task(
        "delete_recent_entries",
        { taskIndex, diary -> init(DatePickerFragment(), taskIndex, diary.lastEntryDayIndex) },
        R.string.manage_delete_recent_diary_entries_confirm,
        { diary, day -> diary.deleteEntriesAfter(day) }
    ),
    Task(
        "delete_all_entries",
        { taskIndex, _ -> init(ConfirmDialog(), taskIndex, 0) },
        R.string.manage_delete_all_diary_entries_summary,
        { diary, _ -> diary.deleteEntriesAfter(-1) }
    ),
    Task(
        "clear_db",
        { taskIndex, _ -> init(ConfirmDialog(), taskIndex, 0) },
        R.string.manage_delete_all_diary_data_summary,
        { diary, _ -> diary.factoryReset() }
    )
)

private fun init(dialog: DialogFragment, taskIndex: Int, defaultDayIndex: Int): DialogFragment {
    dialog.taskIndex = taskIndex
    dialog.dayIndex = defaultDayIndex
    return dialog
}

/**
 * JvmName avoids a JVM clash with the private init above, because this extension also compiles to
 * a static init(DialogFragment, int, int).
 */
@JvmName("initDialog") internal fun DialogFragment.init(taskIndex: Int, dayIndex: Int) = init(this, taskIndex, dayIndex)
