/*
 * Inflates the about layout into a dialog and wires its OK button to dismiss the dialog. The
 * button is looked up in onViewCreated, after onCreateView has returned the inflated view, so
 * findViewById can find it.
 */
package com.galrelix.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.galrelix.R

class AboutFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatButton>(R.id.about_ok).setOnClickListener { dismiss() }
    }
}
