/*
 * Shows a paged list of purchase transactions fetched from a REST endpoint, filtered by a from/to
 * date range. It also opens card details when a local broadcast with an id arrives. Every request
 * goes through post, which adds the user's token header and handles each SUCCESS reply by its key:
 * "history" replies update the title summary, the next page number and the shared rechs list
 * through makeData, while "data" replies open a CardDetailFragment. The first page loads when the
 * view is created, the filter button reloads from page 1, and scrolling near the end asks for page
 * next; isLoading, next, rechs and the dialog in sad are shared between the scroll listener, the
 * request callbacks and makeData.
 */
package com.galrelix.history

import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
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
import com.galrelix.cards.CardDetailFragment
import com.galrelix.pojos.Purchase
import java.util.Calendar
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

class EHistoryFragment : Fragment() {

    lateinit var adapter: EHAdapter
    /**
     * Set after the scroll listener starts a page request and cleared in both onResponse and
     * onError, so the listener does not start another page request while one is outstanding.
     */
    var isLoading = false
    var lastVisibleItem = 0
    /**
     * Holds the most recent progress dialog; each request overwrites it, and the callbacks hide
     * whichever dialog is stored here when a reply arrives.
     */
    lateinit var sad: SweetAlertDialog
    var total = 0
    var totalItemCount = 0
    /**
     * Page to ask for next: starts at 1, is reset from next_page_url on every history reply, and 0
     * stops further loading on scroll.
     */
    var next = 1
    /**
     * Holds purchases across pages; a reply sent with first = true swaps in a new list, and
     * makeData spots that by identity against the adapter's data.
     */
    var rechs = ArrayList<Purchase>()
    /**
     * How many rows before the end of the list the next page is requested.
     */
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
        // The layout manager must be set here, because the cast to LinearLayoutManager further
        // down reads it back.
        requireView().findViewById<RecyclerView>(R.id.history_rv).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Tapping either date field opens a picker that writes into that same field; the fields'
        // text goes unchanged into the from and to query parameters.
        requireView().findViewById<TextInputEditText>(R.id.from)
            .setOnClickListener { pickDate(requireView().findViewById(R.id.from)) }
        requireView().findViewById<TextInputEditText>(R.id.to)
            .setOnClickListener { pickDate(requireView().findViewById(R.id.to)) }

        val manager = requireView().findViewById<RecyclerView>(R.id.history_rv)
            .layoutManager as LinearLayoutManager

        requireView().findViewById<RecyclerView>(R.id.history_rv)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = manager.itemCount
                    lastVisibleItem = manager.findLastVisibleItemPosition()
                    Log.w(
                        "DEBB",
                        "$totalItemCount $lastVisibleItem $isLoading $visibleThreshold"
                    )
                    // Example: with 20 items, last visible position 16 and threshold 4, 20 <= 16 +
                    // 4 holds, so page next is requested; next > 0 stops requests after the last
                    // page.
                    if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold && next > 0) {
                        sad = App.showProgress(
                            "Please wait",
                            "while loading data"
                        ) {
                            // Paging keeps the current date filter, and first defaults to false,
                            // so the new rows are appended to rechs.
                            post(
                                "card/txn/purchase?from=${requireView().findViewById<TextInputEditText>(
                                    R.id.from
                                ).text}&to=${requireView().findViewById<TextInputEditText>(R.id.to).text}&page=$next",
                                "history"
                            )
                        }
                        // Set after showProgress returns; only a reply or an error clears it
                        // again.
                        isLoading = true
                    }
                }
            })

        requireView().findViewById<AppCompatButton>(R.id.filter).setOnClickListener {
            sad = App.showProgress(
                "Please wait",
                "while loading data"
            ) {
                // Filtering restarts at page 1 with first = true, so the reply replaces rechs and
                // the rows of the earlier filter are dropped.
                post(
                    "card/txn/purchase?from=${requireView().findViewById<TextInputEditText>(
                        R.id.from
                    ).text}&to=${requireView().findViewById<TextInputEditText>(R.id.to).text}&page=1",
                    "history",
                    true
                )
            }
        }
        // The first load sends no from, to or page parameters and also passes first = true, which
        // starts a new list.
        sad = App.showProgress(
            "Please wait",
            "while loading data"
        ) {
            post(
                "card/txn/purchase",
                "history",
                true
            )
        }


        // Listens for the "id_receiver" action so that other screens can ask for card details by
        // id.
        context?.let {
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(id_receiver, IntentFilter("id_receiver"))
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(id_receiver) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(id_receiver) }
    }

    fun pickDate(target: TextInputEditText) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        // Calendar months start at 0, so selectedMonth + 1 is written; a selectedMonth of 0 with
        // selectedDay 7 gives "-01-07" after the year.
        val dpd = DatePickerDialog(
            context!!, R.style.DialogTheme,
            DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
                target.setText(
                    String.format("%d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay)
                )
            }, year, month, day
        )
        dpd.show()
    }

    /**
     * Only intents that carry an "id" extra start a card_data request under key "data"; its
     * SUCCESS reply opens the card detail dialog, and all other intents are ignored.
     */
    val id_receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.hasExtra("id")) {
                    sad = App.showProgress(
                        "Please wait..",
                        "getting card info"
                    ) {
                        post(
                            "card/card_data?id=${intent.getStringExtra("id")}",
                            "data",
                            false
                        )
                    }
                }
            }
        }

    }


    /**
     * Sends a GET for url under the API base, with the user's token header; key picks how a
     * SUCCESS reply is handled, and first tells the history branch to start a new list.
     */
    fun post(
        url: String,
        key: String,
        first: Boolean = false
    ) {
        AndroidNetworking.get("https://api.example/api/v2/$url")
            .addHeaders("token", App.user()?.tocken).build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // Cleared on every reply, a null one included, so that scrolling can start a
                    // request again.
                    isLoading = false
                    Log.w("Response", response.toString())
                    if (!(response == null)) {
                        App.hideSwal(sad = sad)
                        // There are three outcomes: an error flag of true shows the server's
                        // status and description, a status other than SUCCESS shows the same kind
                        // of dialog, and only SUCCESS reaches the key branches.
                        if (response.optBoolean("error", false)) {
                            App.showConfirmation(
                                response.optString(
                                    "status",
                                    "FAILURE"
                                ), response.optString("description"),
                                App.getAlertType(response.optString("status", "FAILURE")),
                                cancel = false,
                                confirm = true,
                                func = {}
                            )
                        } else {
                            if (response.optString("status") == "SUCCESS") {

                                when (key) {
                                    "history" -> {
                                        // The total and count fields are the same for every role,
                                        // and the profit field depends on the role: "5" uses
                                        // sub_dist_earn, "4" dist_earn, "2" u_earn and "1"
                                        // my_earn; any other role leaves the title unchanged.
                                        when (App.user()?.role) {
                                            "5" -> {
                                                view?.findViewById<TextView>(R.id.title)?.text =
                                                    "Total: ${response.optString(
                                                        "success"
                                                    )} | Count: ${response.optString(
                                                        "success_count"
                                                    )} | Profit: ${response.optString(
                                                        "sub_dist_earn"
                                                    )}"
                                            }
                                            "4" -> {
                                                view?.findViewById<TextView>(R.id.title)?.text =
                                                    "Total: ${response.optString(
                                                        "success"
                                                    )} | Count: ${response.optString(
                                                        "success_count"
                                                    )} | Profit: ${response.optString(
                                                        "dist_earn"
                                                    )}"
                                            }
                                            "2" -> {
                                                view?.findViewById<TextView>(R.id.title)?.text =
                                                    "Total: ${response.optString(
                                                        "success"
                                                    )} | Count: ${response.optString(
                                                        "success_count"
                                                    )} | Profit: ${response.optString(
                                                        "u_earn"
                                                    )}"
                                            }
                                            "1" -> {
                                                view?.findViewById<TextView>(R.id.title)?.text =
                                                    "Total: ${response.optString(
                                                        "success"
                                                    )} | Count: ${response.optString(
                                                        "success_count"
                                                    )} | Profit: ${response.optString(
                                                        "my_earn"
                                                    )}"
                                            }
                                        }
                                        total =
                                            response.optJSONObject("history")
                                                .optInt("total")
                                        // org.json renders a JSON null as the text "null", so a
                                        // last page whose next_page_url is null sets next to 0 in
                                        // the else branch.
                                        val npu: String =
                                            response.optJSONObject(
                                                "history"
                                            )
                                                .optString("next_page_url", "")
                                        // the next page number is taken from the trailing digits of the url
                                        if (!npu.equals("null")) {
                                            // A url ending in "page=13" gives next = 13.
                                            next = npu.takeLastWhile { it.isDigit() }.toInt()

                                        } else {
                                            next = 0
                                        }
                                        Log.w("NEXT", "$next ")
                                        // Replacing rechs before makeData means the adapter's list
                                        // is no longer rechs, so makeData builds a new adapter and
                                        // does not append to the old rows.
                                        if (first) {
                                            rechs = ArrayList()
                                        }
                                        makeData(
                                            response.optJSONObject(
                                                "history"
                                            )
                                                .optJSONArray("data")
                                        )
                                    }
                                }
                            } else {
                                App.showConfirmation(
                                    response.optString("status"),
                                    response.optString("description"),
                                    App.getAlertType(response.optString("status")),
                                    cancel = false,
                                    confirm = true,
                                    func = {}
                                )

                            }
                            // This runs when the error flag is false and the status is SUCCESS.
                            if (response.optString("status") == "SUCCESS") when (key) {
                                "data" -> {
                                    // Only the cards array (as JSON text), name, rate and type
                                    // come from the reply; every other argument is an empty
                                    // string.
                                    val fragment = CardDetailFragment.newInstance(
                                        "",
                                        "${response.optJSONArray("cards")}",
                                        response.optString("name"),
                                        response.optString("rate"),
                                        response.optString("type"),
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        ""
                                    )
                                    // When fragmentManager is null, no dialog is shown.
                                    fragmentManager?.let { fragment.show(it, "detail") }
                                }
                            }

                        }
                    }

                }

                // On a network or HTTP failure, next and rechs stay as they were, so the next
                // scroll past the threshold asks for the same page again.
                override fun onError(anError: ANError?) {
                    isLoading = false
                    if (anError != null) {
                        Log.w(
                            "Error",
                            "${anError.errorBody}\n${anError.errorDetail}\n${anError.message}"
                        )
                    }
                    App.hideSwal(sad = sad)
                    App.showConfirmation(
                        "Oops",
                        "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true,
                        func = {}
                    )
                }

            })
    }

    /**
     * Appends each element, mapped to a Purchase, to rechs. A next page goes into the adapter
     * already shown; a new list gets a new adapter.
     */
    fun makeData(json: JSONArray) {
        // An empty array makes the range 0..-1, so nothing is added, and only the adapter step
        // below runs.
        for (i in 0..json.length() - 1) {
            val temp =
                Gson().fromJson("${json.optJSONObject(i)}", Purchase::class.java)
            rechs.add(temp)
        }
        // When nothing has ever been loaded, the list keeps no adapter.
        if (this::adapter.isInitialized && adapter.data === rechs) adapter.notifyDataSetChanged()
        else if (rechs.size > 0 || this::adapter.isInitialized) {
            // Example: a filter reply with no rows leaves rechs empty, but since an adapter
            // already exists, an empty adapter replaces it and the old rows disappear from the
            // list.
            adapter = EHAdapter(rechs)
            view?.findViewById<RecyclerView>(R.id.history_rv)?.adapter = adapter
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            EHistoryFragment().apply {
                // The bundle is empty, and onCreate reads nothing from it.
                arguments = Bundle().apply {
                }
            }
    }
}
