/*
 * Writes the date picked in a DatePickerDialog into a text field as day-month-year. The picker's
 * month is zero-based, so month 0 is written as 1, and nothing is zero-padded.
 */
package com.galrelix.history

import android.app.DatePickerDialog
import android.widget.DatePicker

import com.google.android.material.textfield.TextInputEditText

internal class EHistoryFragmentPickDateListener(private val target: TextInputEditText) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, day: Int) {
        target.setText("$day-${month + 1}-$year")
    }

}
