/*
 * Displays a user's details with a deposit form and posts the deposit to a server endpoint.
 * newInstance stores the User and an int type in arguments, and onCreate reads them back.
 * onViewCreated fills the user card, hides its action buttons and picks which inputs show from
 * type. Pressing deposit asks for confirmation; depositNow then shows a progress dialog whose
 * action calls post, and post's listener hides that dialog through sad, stores any returned user
 * and shows the outcome.
 */
package com.galrelix.wallet

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.User
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 * Use the [DepositFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class DepositFragment : Fragment() {

    /**
     * Set only in onCreate from arguments; if it was never set, the reads in onViewCreated throw
     * UninitializedPropertyAccessException.
     */
    lateinit var user: User
    /**
     * Type 1 hides the payment field and shows the deposit type radio group; any other value,
     * including the default 0, hides the amount field instead.
     */
    var type: Int = 0
    /**
     * Holds the progress dialog made in depositNow so the response and error callbacks in post can
     * hide it with App.hideSwal.
     */
    lateinit var sad: SweetAlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With null arguments neither field is assigned, so the fragment has to be created through
        // newInstance.
        arguments?.let {
            user = it.getSerializable("user") as User
            type = it.getInt("type")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_deposit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<View>(R.id.deposit_user_view).apply {
            findViewById<AppCompatTextView>(com.galrelix.kikpay.R.id.user_name).text = user.name
            findViewById<AppCompatTextView>(com.galrelix.kikpay.R.id.user_email).text = user.email
            findViewById<AppCompatTextView>(com.galrelix.kikpay.R.id.user_mobile).text = user.mobile
            findViewById<AppCompatTextView>(com.galrelix.kikpay.R.id.user_address).text = user.address
            findViewById<AppCompatTextView>(com.galrelix.kikpay.R.id.user_balance).text = user.balance.toDouble().toString()
            findViewById<AppCompatTextView>(com.galrelix.kikpay.R.id.user_bal).text = user.balance.toDouble().toString()
            findViewById<AppCompatTextView>(com.galrelix.kikpay.R.id.user_due).text = user.due.toDouble().toString()
            // The card's action buttons and spinner are hidden because this screen only performs a
            // deposit.
            findViewById<AppCompatButton>(com.galrelix.kikpay.R.id.user_deposit).visibility = View.GONE
            findViewById<AppCompatButton>(com.galrelix.kikpay.R.id.user_payment).visibility = View.GONE
            findViewById<AppCompatButton>(com.galrelix.kikpay.R.id.user_update_package).visibility = View.GONE
            findViewById<Spinner>(com.galrelix.kikpay.R.id.spinner).visibility = View.GONE
        }

        if (type == 1){
            requireView().findViewById<TextInputLayout>(R.id.deposit_payment_layout).visibility = View.GONE
            requireView().findViewById<RadioGroup>(R.id.deposit_type).visibility = View.VISIBLE
        }else {
            requireView().findViewById<TextInputLayout>(R.id.deposit_amount_layout).visibility = View.GONE
        }

        // The click only asks for confirmation, quoting the typed amount and the user's name; the
        // request is sent from depositNow only after the user confirms.
        requireView().findViewById<AppCompatButton>(R.id.deposit_deposit).setOnClickListener {
            requireView().findViewById<TextInputEditText>(R.id.deposit_amount).apply {
                App.showConfirmation("Are you sure!", "to deposit $text to ${user.name}", SweetAlertDialog.NORMAL_TYPE, true, true){
                    depositNow(view)
                }
            }
        }
    }

    /**
     * Builds five parameter names and five values in the same order and sends them to post from
     * the progress dialog's callback; the deposit type value is the tag of the checked radio
     * button, turned into a string.
     */
    fun depositNow(view: View) {
        sad = App.showProgress(msg = "transferring amount...") { post("fund/deposit",
            "deposit", arrayListOf("user", "amount", "payment", "deposit_type", "description"),
            arrayListOf(user.id, "${requireView().findViewById<TextInputEditText>(R.id.deposit_amount).text}",
                "${requireView().findViewById<TextInputEditText>(R.id.deposit_payment).text}",
                "${view.findViewById<RadioButton>(requireView().findViewById<RadioGroup>(R.id.deposit_type)
                    .checkedRadioButtonId).tag}",
                "${requireView().findViewById<TextInputEditText>(R.id.remark_payment).text}"
            ))
        }
    }

    /**
     * n holds parameter names and p their values at matching indexes, merged by App.toHashMap into
     * form body parameters; the request carries the current user's token as a header.
     */
    fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {
        val server = "https://payments.example/api/v2/$url"

        AndroidNetworking.post(server).addHeaders("token", App.user()?.tocken)
            .addBodyParameter(App.toHashMap(n, p)).build().getAsJSONObject(object :
                JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", "$response")
                    if (response != null) {
                        App.hideSwal(false, sad)
                        // A non-null user object in the response is stored with App.setUser as its
                        // JSON text before the result dialog appears.
                        if (response.has("user") && !response.isNull("user"))
                            App.setUser("${response.optJSONObject("user")}")
                        // An error flag makes the confirmation's action log the user out, with
                        // status falling back to FAILURE for both title and alert type; otherwise
                        // confirming returns to the previous screen through goBack.
                        if (response.optBoolean("error", false)){
                            App.showConfirmation(response.optString("status", "FAILURE"),
                                response.optString("description"), App.getAlertType(response.optString("status", "FAILURE")),
                                false, true){
                                App.logout()
                            }
                        }else {
                            App.showConfirmation(response.optString("status"),
                                response.optString("description"), App.getAlertType(response.optString("status")),
                                false, true){
                                goBack()
                            }
                            if (response.optString("status") == "SUCCESS"){

                            }
                        }
                    }
                }

                // Network or parsing failures log whatever details exist, hide the progress dialog
                // and show a generic warning whose action does nothing.
                override fun onError(anError: ANError?) {
                    if (anError != null)
                        Log.w("Error", "${anError.errorBody}\n${anError.errorDetail}\n${anError.message}")
                    App.hideSwal(false, sad)
                    App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true){}
                }
            })
    }

    /**
     * Leaves the fragment through the host activity's back handling; nothing happens when the
     * fragment is not attached.
     */
    fun goBack() {
        activity?.onBackPressed()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param user User
         * @return A new instance of fragment DepositFragment.
         */
        @JvmStatic
        fun newInstance(user: User, type: Int) =
            DepositFragment().apply {
                // The keys must match those read in onCreate.
                arguments = Bundle().apply {
                    putSerializable("user", user)
                    putInt("type", type)
                }
            }
    }
}
