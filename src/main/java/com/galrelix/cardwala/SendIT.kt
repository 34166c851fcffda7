/*
 * Sends a POST to a path under the payment API, with the current user's token as a header, and
 * answers the JSON reply only with dialogs. An error flag leads to logout after the user confirms.
 * A status other than SUCCESS is shown to the user, and a SUCCESS reply shows nothing.
 */
package com.galrelix.cardwala

import android.util.Log

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.app.App

import org.json.JSONObject

class SendIT{

    lateinit var sad:SweetAlertDialog

    /**
     * n and p go to App.toHashMap to form the body parameters, and url is appended to the API
     * base, so "card/category" posts to .../api/v2/card/category.
     */
    fun post(url:String, key:String,n:ArrayList<String>,p:ArrayList<String>){

            AndroidNetworking.post("https://paymentsite.example/api/v2/" + url)
                    .addHeaders("token", App.user()?.tocken)
                    .addBodyParameter(App.toHashMap(n,p))
                    .build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject?) {
                            Log.w("Response", response.toString())
                            response?.run {



                                // "error" is checked first and defaults to false when absent, so
                                // such a reply falls through to the status check; the dialog title
                                // and type default to FAILURE when status is missing.
                                if (optBoolean("error", false)) {

                                    App.showConfirmation(optString("status", "FAILURE"), optString("description"), App.getAlertType(optString("status", "FAILURE")), false, true) {
                                        App.logout()
                                    }

                                } else {
                                    // Only a status other than SUCCESS raises a dialog, and its
                                    // confirm action does nothing.
                                    if (optString("status") != "SUCCESS") {
                                        App.showConfirmation(optString("status"), optString("description"), App.getAlertType(optString("status")), false, true) {

                                        }

                                    }
                                }
                            }
                        }

                        // Transport and parse failures end here and show one fixed warning; the
                        // error details are only logged.
                        override fun onError(anError: ANError?) {
                            anError?.let {
                                Log.w("Error", it.errorBody + "\n" + it.errorDetail + "\n" + it.message)
                            }
                            App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true) {

                            }
                        }
                    })
        }


}
