/*
 * Builds the screen on which a logged-in user creates another user account. onViewCreated hides
 * the role options the current user's role does not allow. It then wires the sign-up button to
 * check minimum field lengths and, if every check passes, open a progress dialog whose task calls
 * post. post sends the form with the current user's token and turns the JSON reply into a
 * confirmation dialog. App.hideSwal closes the progress dialog in onError and whenever onResponse
 * receives a non-null reply.
 */
package com.galrelix.auth

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.R
import com.galrelix.app.App
import org.json.JSONObject

class SignUpFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.signup_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hide the roles the current user is not allowed to create
        when (App.user()?.role) {
            "5" -> {
                // Role "5" loses both the master and distributor options and role "4" loses only
                // master. Role "1", any other value or no user leaves every option visible.
                requireView().findViewById<RadioButton>(R.id.s_master).visibility = View.GONE
                requireView().findViewById<RadioButton>(R.id.s_dist).visibility = View.GONE
            }
            "4" -> {
                requireView().findViewById<RadioButton>(R.id.s_master).visibility = View.GONE
            }
            "1" -> {
                //do nothing
            }
        }
        requireView().findViewById<Button>(R.id.signup).setOnClickListener {
            // The checks run in order and stop at the first failure, so only one error shows per
            // tap, and every message goes to the same user_name view. They count characters only:
            // a 9-digit mobile fails the check below, which needs at least 10.
            if (requireView().findViewById<EditText>(R.id.s_name).text.length < 4) {
                requireView().findViewById<AppCompatTextView>(R.id.user_name).error = "Invalid Name"
                return@setOnClickListener
            }
            if (requireView().findViewById<EditText>(R.id.s_uname).text.length < 4) {
                requireView().findViewById<AppCompatTextView>(R.id.user_name).error = "Invalid Userame"
                return@setOnClickListener
            }
            if (requireView().findViewById<EditText>(R.id.s_email).text.length < 4) {
                requireView().findViewById<AppCompatTextView>(R.id.user_name).error = "Invalid Email"
                return@setOnClickListener
            }
            if (requireView().findViewById<EditText>(R.id.s_mobile).text.length < 10) {
                requireView().findViewById<AppCompatTextView>(R.id.user_name).error = "Invalid Mobile"
                return@setOnClickListener
            }
            if (requireView().findViewById<EditText>(R.id.s_password).text.length < 5) {
                requireView().findViewById<AppCompatTextView>(R.id.user_name).error = "Please enter a strong password"
                return@setOnClickListener
            }
            App.showProgress(
                msg = "Creating user .."
            ) {
                // App.toHashMap pairs keys and values by position, so the two lists must keep the
                // same order and length. brand is always sent as "1", and role is the tag of
                // whichever radio button is checked in s_role.
                post("user/signup", "login", arrayListOf(
                    "brand", "username", "name", "email", "mobile", "password", "role"
                ), arrayListOf(
                    "1",
                    requireView().findViewById<EditText>(R.id.s_uname).text.toString(),
                    requireView().findViewById<EditText>(R.id.s_name).text.toString(),
                    requireView().findViewById<EditText>(R.id.s_email).text.toString(),
                    requireView().findViewById<EditText>(R.id.s_mobile).text.toString(),
                    requireView().findViewById<EditText>(R.id.s_password).text.toString(),
                    view.findViewById<RadioButton>(
                        requireView().findViewById<RadioGroup>(R.id.s_role).checkedRadioButtonId
                    ).tag.toString()
                ))
            }
        }
    }

    /**
     * Appends url to the base API path and sends the map as body parameters, with the current
     * user's tocken value in a token header.
     */
    fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) = AndroidNetworking.post("https://api.example/api/v2/$url")
        .addBodyParameter(App.toHashMap(n, p))
        .addHeaders("token", App.user()?.tocken).build()
        .getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                Log.w("Response", response.toString())
                response?.let {
                    App.hideSwal()
                    // A true "error" flag is handled first, then a SUCCESS status, and anything
                    // else gets a dialog titled with its own status. On the error path, a missing
                    // status defaults to FAILURE for both the title and the alert type, and
                    // confirming the dialog logs the user out.
                    if (it.optBoolean("error", false)) {
                        App.showConfirmation(it.optString("status", "FAILURE"), it.optString("description"), App.getAlertType(it.optString("status", "FAILURE")), false, true) {
                            App.logout()
                        }
                    }
                    else if (it.optString("status") == "SUCCESS") {
                        // Confirming goes back to the previous screen through the host activity.
                        // If the fragment is no longer attached, activity is null and nothing
                        // happens.
                        App.showConfirmation("Success", "New User has created", SweetAlertDialog.SUCCESS_TYPE, false, true) {
                            activity?.onBackPressed()
                        }
                    }
                    else App.showConfirmation(it.optString("status"), it.optString("description"), App.getAlertType(it.optString("status")), false, true) {}
                }
            }

            // Request or HTTP failures log the error body, detail and message, then replace the
            // progress dialog with a generic warning.
            override fun onError(anError: ANError?) {
                anError?.apply { Log.w("Error", "$errorBody\n$errorDetail\n$message") }
                App.hideSwal()
                App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true) {}
            }

        })

}
