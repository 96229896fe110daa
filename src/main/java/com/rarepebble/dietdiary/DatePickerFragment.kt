package com.rarepebble.dietdiary

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import com.rarepebble.dietdiary.export.Dialogs
import java.util.Calendar

/**
 * Select a single date in order to delete it.
 *
 * The chosen date is then passed on to [confirm][ConfirmDialog].
 */
class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Start the picker at the day given in the arguments
        val c = Dates.calendarForDayIndex(dayIndex)
        val year = c[Calendar.YEAR]
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so no adjustment is needed.
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]

        // Create a new instance of DatePickerDialog and return it
        return DatePickerDialog(requireContext(), this, year, month, day)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {

        // Convert the date into our local day index.
        val c = Dates.calendarForDayIndex(0)
        // The picker's month is zero-based like Calendar's. Other fields keep their values from day
        // index 0's calendar.
        c.set(year, month, day)
        dayIndex = Dates.dayIndexForCalendar(c)

        Log.e("arguments", arguments.toString())

        // The task index from the arguments carries through; only the day changes.
        Dialogs.chainTo(ConfirmDialog().init(taskIndex, dayIndex), this)
    }

}
