/*
 * Takes a username and password, checks their lengths and posts them as form fields to the login
 * endpoint while a progress dialog is open. The network callbacks close that dialog through the
 * shared sad field. On status SUCCESS the callback stores the user with App.setUser and opens
 * PINActivity in mode 1 under request code 1212. A RESULT_OK for 1212 then opens
 * ScrollingActivity.
 */
package com.galrelix.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.home.ScrollingActivity
import org.jetbrains.anko.intentFor
import org.json.JSONObject
import java.util.ArrayList

class LoginFragment : Fragment() {


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.login_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each field is checked and flagged on its own, so both errors can show at once; only
        // after that does the handler return if either field is short. For example, username "ab"
        // with password "1234" flags only the username, and nothing is sent.
        requireView().findViewById<Button>(R.id.login).setOnClickListener {
            if (requireView().findViewById<EditText>(R.id.email).text.length < 3) {
                requireView().findViewById<EditText>(R.id.email).error = "Please enter a valid username"
            }
            if (requireView().findViewById<EditText>(R.id.password).text.length < 4) {
                requireView().findViewById<EditText>(R.id.password).error = "Please enter a valid password"
            }
            if (requireView().findViewById<EditText>(R.id.email).text.length < 3 || requireView().findViewById<EditText>(R.id.password).text.length < 4) return@setOnClickListener

            // The returned dialog is kept in sad because both network callbacks pass it to
            // App.hideSwal, so it has to be assigned before a response arrives.
            sad = App.showProgress(msg = "Authenticating ..") {


                    // Names and values go in as parallel lists in the same order: "brand" pairs
                    // with "1", "username" with the email field and "password" with the password
                    // field.
                    post("login", "login", arrayListOf("brand", "username", "password"), arrayListOf("1", requireView().findViewById<EditText>(R.id.email).text.toString(), requireView().findViewById<EditText>(R.id.password).text.toString()))

            }

        }
    }

    /**
     * As a lateinit property, reading it before the click handler assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sad: SweetAlertDialog
    fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {


        // url is appended to the fixed API base, so "login" posts to the v2 login path.
        AndroidNetworking.post("https://payments.example/api/v2/" + url)
                .addBodyParameter(App.toHashMap(n, p))
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        Log.w("Response", response.toString())
                        if (response != null) {
                            App.hideSwal(false, sad)
                            // An "error" flag of true wins over status: the dialog shows the
                            // status, with "FAILURE" as the default, plus the description, and
                            // passes App.logout as its callback.
                            if (response.optBoolean("error", false)) {
                                App.showConfirmation(response.optString("status", "FAILURE"), response.optString("description"), App.getAlertType(response.optString("status", "FAILURE")), false, true, func = {
                                    App.logout()
                                })
                            } else {


                                // Only status "SUCCESS" stores the user JSON and opens
                                // PINActivity; any other status just shows its description with an
                                // alert type chosen from that status.
                                if (response.optString("status") == "SUCCESS") {
                                    App.setUser(response.opt("user").toString())

                                    startActivityForResult(context?.intentFor<PINActivity>(
                                            Pair("mode", 1)
                                    ),1212)

                                } else {


                                    App.showConfirmation(response.optString("status"), response.optString("description"), App.getAlertType(response.optString("status")), false, true, func = {
                                    })

                                }
                            }
                        }
                    }

                    override fun onError(anError: ANError?) {
                        // Network or HTTP failures log whatever ANError holds, close the progress
                        // dialog and show the same generic warning for every cause.
                        anError?.let {
                            Log.w("Error", anError.errorBody + "\n" + anError.errorDetail + "\n" + anError.message)
                        }
                        App.hideSwal(false, sad)

                        App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true, func = {

                        })
                    }
                })
    }


   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.w("OCE", requestCode.toString() + "   " + resultCode.toString())

      // Only RESULT_OK on request code 1212, which PINActivity returns after a correct PIN, opens
      // ScrollingActivity; every other result is only logged.
      if (resultCode == Activity.RESULT_OK) {
       if(requestCode==1212){
           Log.w("hit ok","tree")
          context?.startActivity(Intent(context,ScrollingActivity::class.java))
       }
      }else{
          Log.w("ELSE","OK")
      }
    }


}
