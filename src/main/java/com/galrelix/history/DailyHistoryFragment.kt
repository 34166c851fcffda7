/*
 * Shows a daily transaction history list with optional from/to date filtering. When the view is
 * created, it fires an unfiltered GET under a progress dialog. The filter button fires the same
 * request with the chosen dates and a page number. Each successful response sets a role-specific
 * summary title, parses the history array into DailyData and rebuilds the adapter over rechs.
 * Error flags, non-success statuses and network failures each end in a confirmation dialog, and
 * the shared sad field carries the progress dialog that every response path hides.
 */
package com.galrelix.history

import android.app.DatePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.DailyData
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class DailyHistoryFragment : Fragment() {

    /**
     * Progress dialog shown during a request; both response callbacks hide it, so it must be
     * assigned before a response arrives.
     */
    lateinit var sad: SweetAlertDialog
    /**
     * Rows shown by the adapter; they are replaced when a successful request was made with first =
     * true, otherwise new rows are appended.
     */
    var rechs = arrayListOf<DailyData>();
    lateinit var adapter: DailyHAdapter
    var isLoading = false
    var total = ""
    /**
     * Page number sent by the filter request; starts at 1.
     */
    var next = 1
    var lastVisibleItem = 0
    var totalItemCount = 0
    var visibleThreshold = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phistory, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.history_rv).apply {
            layoutManager = LinearLayoutManager(this@DailyHistoryFragment.context, RecyclerView.VERTICAL, false)
        }

        requireView().findViewById<TextInputEditText>(R.id.from).setOnClickListener {
            pickDate(requireView().findViewById(R.id.from))
        }

        requireView().findViewById<TextInputEditText>(R.id.to).setOnClickListener {
            pickDate(requireView().findViewById(R.id.to))
        }

        requireView().findViewById<AppCompatButton>(R.id.filter).setOnClickListener {
            // The from/to field text goes into the query string exactly as entered, and first =
            // true makes a successful response replace the current rows rather than append to
            // them.
            sad = App.showProgress ("Please wait", "while loading data") {
                post("card/txn/daily?from=${requireView().findViewById<TextInputEditText>(R.id.from).text}&to=${requireView().findViewById<TextInputEditText>(R.id.to).text}&page=$next", "history", true)
            }
        }

        // Initial load without filters, which also replaces any existing rows.
        sad = App.showProgress ("Please wait", "while loading data") {
            post("card/txn/daily","history",true)
        }
    }

    fun pickDate(target: TextInputEditText) {
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]
        // monthOfYear is zero-based, hence the + 1, and nothing is zero-padded, so day 5 of month
        // index 2 is written as 5-3-<year>.
        val datePickerDialog = DatePickerDialog(requireContext(), R.style.DialogTheme, {
                view, year, monthOfYear, dayOfMonth ->
            target.setText("$dayOfMonth-${monthOfYear + 1}-$year")
        }, year, month, day)
        datePickerDialog.show()
    }

    fun post (
        url:String,
        key:String,
        first:Boolean = false
    ){
        // Every request sends the signed-in user's token header, and the response is handled
        // according to key and first.
        AndroidNetworking.get("https://pay-service.example/api/v2/$url")
            .addHeaders("token", App.user()?.tocken)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", "$response")
                    response?.let { res ->
                        App.hideSwal(false, sad)
                        // An error flag takes priority over status, and the dialog's confirm
                        // action logs the user out.
                        if(res.optBoolean("error", false)){
                            App.showConfirmation(res.optString("status", "FAILURE"), res.optString("description"), App.getAlertType(res.optString("status", "FAILURE")), false, true) { App.logout() }
                        } else if(res.optString("status") == "SUCCESS"){
                            // The title keys mirror the adapter's role choice: role 1 reads
                            // b_earns, 2 reads u_earns, 4 reads m_earns and 5 reads d_earns. Other
                            // roles leave the title as it was.
                            if(key == "history") {
                                when(App.user()?.role){
                                    "1" -> {
                                        view?.findViewById<TextView>(R.id.title)?.apply {
                                            text = "Count: ${res.optString("counts")} | Profit: ${res.optString("b_earns")} | Total: ${res.optString("total")}"
                                        }
                                    }
                                    "2" -> {
                                        view?.findViewById<TextView>(R.id.title)?.apply {
                                            text = "Count: ${res.optString("counts")} | Profit: ${res.optString("u_earns")} | Total: ${res.optString("total")}"
                                        }
                                    }
                                    "4" -> {
                                        view?.findViewById<TextView>(R.id.title)?.apply {
                                            text = "Count: ${res.optString("counts")} | Profit: ${res.optString("m_earns")} | Total: ${res.optString("total")}"
                                        }
                                    }
                                    "5" -> {
                                        view?.findViewById<TextView>(R.id.title)?.apply {
                                            text = "Count: ${res.optString("counts")} | Profit: ${res.optString("d_earns")} | Total: ${res.optString("total")}"
                                        }
                                    }
                                }
                                // Clearing happens only here, after a success, so the old rows
                                // stay on screen if a request fails.
                                if(first)
                                    rechs = arrayListOf()
                                makeData(res.optJSONArray("history"))
                            }
                        }else{
                            // Any status other than SUCCESS without an error flag only shows a
                            // dialog, and the list is not touched.
                            App.showConfirmation(res.optString("status"), res.optString("description"), App.getAlertType(res.optString("status")), false, true) {}
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    anError?.run {
                        Log.w("Error", "$errorBody\n$errorDetail\n$message")
                    }
                    // Network failures also hide the progress dialog, then show a generic warning.
                    App.hideSwal(false, sad)
                    App.showConfirmation("Oops", "Something Went Wrong",SweetAlertDialog.WARNING_TYPE,false,true) {}
                }
            })
    }

    fun makeData(json: JSONArray) {
        for(i in 0 until json.length()){
            // Each element is turned back into a string and parsed by Gson into a DailyData, then
            // appended to rechs.
            json.optJSONObject(i).let {
                val rech = Gson().fromJson("$it", DailyData::class.java)
                rechs.add(rech)
            }
        }
        // A fresh adapter is attached on each call once there are rows or an adapter already
        // exists. For example, an empty first load attaches none, while an empty later load swaps
        // in an adapter over the empty list, which clears the display.
        if(rechs.size > 0 || this::adapter.isInitialized){
            adapter = DailyHAdapter(rechs)
            view?.findViewById<RecyclerView>(R.id.history_rv)?.apply {
                adapter = this@DailyHistoryFragment.adapter
            }
        }
    }

    companion object {
        /**
         * Builds the fragment with an empty argument bundle.
         */
        @JvmStatic
        fun newInstance() =
            DailyHistoryFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
