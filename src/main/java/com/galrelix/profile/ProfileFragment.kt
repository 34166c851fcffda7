/*
 * Shows the stored user's name, email, phone and address as read-only text, and its edit button
 * swaps in ProfileEditFragment through App.replaceFragment. The text is read once when the view is
 * created, so a change saved elsewhere appears only after this view is built again.
 */
package com.galrelix.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.galrelix.R
import com.galrelix.app.App

class ProfileFragment  : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no stored user the text views keep their layout text; the edit button is wired
        // either way.
        var user = App.user()
        if (user != null) {
            requireView().findViewById<AppCompatTextView>(R.id.profile_name).text = user.name
            requireView().findViewById<AppCompatTextView>(R.id.profile_email).text = user.email
            requireView().findViewById<AppCompatTextView>(R.id.profile_phone).text = user.mobile
            requireView().findViewById<AppCompatTextView>(R.id.profile_address).text = user.address

        }

        requireView().findViewById<AppCompatImageButton>(R.id.profile_edit).setOnClickListener {
            // A fresh edit fragment, carrying no arguments, is created on each click.
            App.replaceFragment(ProfileEditFragment.newInstance())
        }
    }

    companion object {
        /**
         * Creates a new instance of this fragment.
         */
        @JvmStatic
        fun newInstance() =
            ProfileFragment().apply {
                // An empty Bundle is set, so arguments is non-null, but onCreate reads nothing
                // from it.
                arguments = Bundle().apply {
                }
            }
    }
}
