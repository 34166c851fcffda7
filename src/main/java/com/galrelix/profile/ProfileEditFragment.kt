/*
 * Lets the signed-in user edit their profile fields and submit them. onViewCreated fills the
 * inputs from App.user() and wires the update button to a confirmation whose action calls
 * updateProfile. updateProfile opens a progress dialog, keeps it in sad, and sends the form
 * through post. post's response listener closes that dialog and shows the server's status. On
 * success it also replaces the stored user, and when the server flags an error it passes
 * App.logout as the dialog's action.
 */
package com.galrelix.profile

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.textfield.TextInputEditText
import com.galrelix.R
import com.galrelix.app.App
import org.json.JSONObject

class ProfileEditFragment : Fragment() {

    /**
     * Holds the progress dialog from updateProfile so both listener callbacks in post can close
     * it; being lateinit, it must be assigned before either callback runs.
     */
    lateinit var sad : SweetAlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No arguments are read; newInstance only sets an empty Bundle.
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Inputs are filled only when a user is stored; with no user they keep their layout
        // contents, but the update button is still wired.
        var user = App.user()
        if (user != null) {
            requireView().findViewById<TextInputEditText>(R.id.profile_name).setText(user.name)
            requireView().findViewById<TextInputEditText>(R.id.profile_email).setText(user.email)
            requireView().findViewById<TextInputEditText>(R.id.profile_phone).setText(user.mobile)
            requireView().findViewById<TextInputEditText>(R.id.profile_address).setText(user.address)
        }
        requireView().findViewById<AppCompatButton>(R.id.profile_update_button).setOnClickListener {
            // The update is started only from the confirmation's action, never directly by the
            // click.
            App.showConfirmation("Are you sure!", "to update profile?", SweetAlertDialog.NORMAL_TYPE, true, true) {
                updateProfile()
            }
        }
    }

    fun updateProfile(){
        // The request is started inside the progress dialog's block, and the returned dialog is
        // kept in sad for the listener to close.
        sad = App.showProgress("Please wait..", "while updating profile info") {
            // The name and value lists are parallel: each name must sit at the same index as its
            // value, e.g. "email" at index 2 with the email input's text, so both lists must
            // change together. Password and pin are sent exactly as typed, even when empty.
            post(
                "user/update/profile",
                "profile",
                arrayListOf(
                    "user_id",
                    "name", "email", "mobile",
                    "address", "password", "pin"
                ),
                arrayListOf(
                    "${App.user()?.id}", requireView().findViewById<TextInputEditText>(R.id.profile_name).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.profile_email).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.profile_phone).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.profile_address).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.profile_password).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.profile_pin).text.toString(),
                )
            )
        }
    }

    fun post(
        url: String,
        key: String,
        n: ArrayList<String>,
        p: ArrayList<String>
    ) {

        // url is appended to the base path, e.g. "user/update/profile"; key is never read here.
        // The token header comes from the stored user.
        AndroidNetworking.post("https://payments.example/api/v2/$url")
            .addHeaders("token", App.user()?.tocken)
            .addBodyParameter(App.toHashMap(n, p))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // Logs the raw response before any handling.
                    Log.w("Response", "" + response)
                    if (response != null) {
                        App.hideSwal(sad = sad)
                        // An "error" flag of true (absent counts as false) shows the status,
                        // defaulting to "FAILURE", and the description, and passes App.logout as
                        // the dialog's action.
                        if (response.optBoolean("error",false))
                            App.showConfirmation(
                                response.optString(
                                    "status",
                                    "FAILURE"
                                ),
                                response.optString("description"),
                                App.getAlertType(response.optString(
                                    "status",
                                    "FAILURE"
                                )),
                                false,
                                true
                            ){
                                App.logout()
                            }
                        else {
                            // Only an exact "SUCCESS" status replaces the stored user with the
                            // string form of the response's "user" value; any other status is only
                            // shown.
                            if (response.optString("status")=="SUCCESS"){
                                App.setUser(response.opt("user").toString())
                            }
                            App.showConfirmation(
                                response.optString("status"),
                                response.optString("description"),
                                App.getAlertType(response.optString("status")),
                                false,
                                true
                            ) {
                            }
                        }
                    }
                }

                override fun onError(anError: ANError?) {

                    // The error is logged only when non-null, but the dialog is closed and a
                    // generic warning shown in every case.
                    if (anError != null) {
                        Log.w(
                            "Error",
                            "${anError.errorBody}\n${anError.errorDetail}\n${anError.message}"
                        )
                    }

                    App.hideSwal(sad = sad)
                    App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true) {

                    }
                }
            })

    }

    companion object {
        /**
         * Creates a new instance of this fragment.
         */
        @JvmStatic
        fun newInstance() =
            ProfileEditFragment().apply {
                // An empty Bundle is set, so arguments is non-null though nothing is put in it.
                arguments = Bundle().apply {
                }
            }
    }
}
