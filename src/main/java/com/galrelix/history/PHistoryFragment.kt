/*
 * Shows a paged list of purchase transactions for a from/to date range, and opens a card detail
 * sheet when a local broadcast carries an id. onViewCreated wires the date pickers, the scroll
 * listener and the filter button, then starts the first request. Every request goes through post,
 * whose response handler updates the title line, reads the next page number into next, clears
 * rechs on a first-page load and hands the rows to makeData. isLoading stops a second
 * scroll-triggered load while one is pending, a next of 0 ends paging, and sad holds the progress
 * dialog that the response or error handler closes.
 */
package com.galrelix.history

import android.annotation.SuppressLint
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
import kotlinx.android.synthetic.main.fragment_phistory.*
import kotlinx.android.synthetic.main.fragment_phistory.view.*
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class PHistoryFragment : Fragment() {

    /**
     * Refreshed on every scroll event and compared with visibleThreshold to decide whether to
     * fetch another page.
     */
    var lastVisibleItem : Int = 0
    var totalItemCount : Int = 0
    /**
     * Set only by scroll-triggered loads, and cleared by both onResponse and onError so a failed
     * page can be retried by scrolling again.
     */
    var isLoading: Boolean = false
    /**
     * Set from history.total on each successful history response.
     */
    var total:Int = 0
    /**
     * Page number sent by scroll-triggered loads. It is rewritten from next_page_url after each
     * history response, and 0 means there are no more pages.
     */
    var next = 1
    /**
     * Every row loaded so far. makeData appends to this instance, and a first-page response
     * replaces it with a new empty list.
     */
    var rechs = arrayListOf<Purchase>()
    lateinit var adapter: PHAdapter
    /**
     * The progress dialog currently shown. Each request overwrites it, so the handlers hide
     * whichever dialog was stored last.
     */
    lateinit var sad: SweetAlertDialog
    /**
     * Example: with 20 items and the last visible position at 16, 20 <= 16 + 4 holds, so the next
     * page is requested.
     */
    var visibleThreshold = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {}
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set before the scroll listener below casts it back to LinearLayoutManager.
        history_rv.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Both fields are filled only through pickDate, which writes dates in yyyy-MM-dd form for
        // the query string.
        from.setOnClickListener {
            pickDate(from)
        }
        to.setOnClickListener {
            pickDate(to)
        }
        val linearLayoutManager = history_rv.layoutManager as LinearLayoutManager
        history_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                totalItemCount = linearLayoutManager.itemCount
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                Log.w("DEBB","${totalItemCount} ${lastVisibleItem} ${isLoading} ${visibleThreshold}")
                // load the next page once the list is scrolled near its end
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && next > 0) {
                    // The request is sent from the block given to App.showProgress. isLoading is
                    // set right after, so further scroll events do nothing until a response or
                    // error clears it.
                    sad = App.showProgress("Please wait", "while loading data") {
                        post("card/txn/purchase?from=${from.text.toString()}&to=${to.text}&page=${next}","history")
                    }
                    isLoading = true
                }
            }
        })

        // Reloads page 1 of the chosen range with first=true, so the rows already shown are
        // dropped. The response then sets next again.
        filter.setOnClickListener {
            sad = App.showProgress("Please wait", "while loading data") {
                post("card/txn/purchase?from=${from.text.toString()}&to=${to.text}&page=1","history",true)
            }
        }

        // The first load sends no date or page parameters, and first=true starts rechs empty.
        sad = App.showProgress("Please wait", "while loading data") {
            post("card/txn/purchase", "history",true)
        }
        // Registered on each view creation. The matching unregistration is in onDestroyView, so a
        // recreated view does not leave an older registration behind.
        context?.also {
            LocalBroadcastManager.getInstance(it).registerReceiver(
                id_receiver,
                IntentFilter("id_receiver")
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phistory, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.also {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(id_receiver)
        }
    }

    /**
     * Pairs with the registration in onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        context?.also {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(id_receiver)
        }
    }

    /**
     * An intent carrying an "id" extra requests that card's data under key "data", which post
     * turns into a CardDetailFragment.
     */
    val id_receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent?.hasExtra("id") == true) {
                sad = App.showProgress("Please wait..", "getting card info") {

                    post("card/card_data?id=${intent.getStringExtra("id")}", "data")
                }
            }
        }
    }

    /**
     * Opens a picker set to today and writes the chosen date into target. Calendar months start at
     * 0, so month index 0 with day 7 is written as -01-07 after the year.
     */
    fun pickDate(target: TextInputEditText) {
        val cal = Calendar.getInstance()
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH)
        val d = cal.get(Calendar.DAY_OF_MONTH)
        // context!! throws if the fragment is not attached when the field is tapped.
        val dpd = DatePickerDialog(context!!, R.style.DialogTheme, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            target.setText(String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth))
        }, y, m, d)
        dpd.show()

    }

    /**
     * Sends a GET request to the base path plus url, with the user's token header. key chooses how
     * a successful response is handled, and first=true makes a history response replace rechs
     * instead of extending it.
     */
    fun post(url: String, key: String,first:Boolean = false) {
        (AndroidNetworking.get("https://api.example/api/v2/" + url)
            .addHeaders("token", App.user()?.tocken)
            .build())
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {

                    Log.w("Response", response.toString())
                    // Cleared for every response, including a null one.
                    isLoading = false
                    response?.also {
                        App.hideSwal(sad = sad)
                        // A true "error" flag shows the server's status and description, and no
                        // list or title update happens.
                        if (response.optBoolean("error", false)) {
                            val st = response.optString("status", "FAILURE")
                            var msg = response.optString("description")
                            App.showConfirmation(
                                st,
                                msg,
                                App.getAlertType(st),
                                false,
                                true
                            ) {}
                        } else {
                            // Only a SUCCESS status updates the history title, paging and rows.
                            if (response.optString("status") == "SUCCESS") {
                                when (key) {
                                    "history" -> {

                                        // The profit figure depends on the role: 1 uses my_earn, 2
                                        // uses u_earn, 4 uses dist_earn and 5 uses sub_dist_earn.
                                        // Any other role leaves the title unchanged.
                                        when (App.user()?.role) {
                                            "1" -> view?.findViewById<TextView>(R.id.title)?.setText(
                                                "Total: ${response.optString("success")} | Count: ${
                                                    response.optString(
                                                        "success_count"
                                                    )
                                                } | Profit: ${response.optString("my_earn")}"
                                            )
                                            "2" -> view?.findViewById<TextView>(R.id.title)?.setText(
                                                "Total: ${response.optString("success")} | Count: ${
                                                    response.optString(
                                                        "success_count"
                                                    )
                                                } | Profit: ${response.optString("u_earn")}"
                                            )
                                            "4" -> view?.findViewById<TextView>(R.id.title)?.setText(
                                                "Total: ${response.optString("success")} | Count: ${
                                                    response.optString(
                                                        "success_count"
                                                    )
                                                } | Profit: ${response.optString("dist_earn")}"
                                            )

                                            "5" -> view?.findViewById<TextView>(R.id.title)?.setText(
                                                "Total: ${response.optString("success")} | Count: ${
                                                    response.optString(
                                                        "success_count"
                                                    )
                                                } | Profit: ${response.optString("sub_dist_earn")}"
                                            )
                                        }
                                        total = response.optJSONObject("history").optInt("total")
                                        var nn = response.optJSONObject("history").optString("next_page_url","")
                                        // the next page number ends the next page url
                                        if(nn != "null"){
                                            // org.json returns the text "null" for a JSON null,
                                            // which marks the last page. Otherwise a URL ending in
                                            // page=3 keeps the trailing digits "3", so next
                                            // becomes 3.
                                            next = nn.takeLastWhile { it.isDigit() }.toInt()
                                        }else{
                                            next = 0
                                        }
                                        Log.w("NEXT","${next} ")
                                        // A fresh list here makes the identity check in makeData
                                        // fail, so a new adapter is attached.
                                        if(first)
                                            rechs = arrayListOf()

                                        makeData(
                                            response.optJSONObject("history").optJSONArray("data")
                                        )
                                    }
                                }
                            } else {
                                // A response without the error flag whose status is not SUCCESS
                                // still gets its status and description shown.
                                val st = response.optString("status")
                                var msg = response.optString("description")
                                App.showConfirmation(
                                    st,
                                    msg,
                                    App.getAlertType(st),
                                    false,
                                    true
                                ) {}
                            }
                            // This branch runs whatever the status was. A "data" response opens
                            // the detail only when "cards" is present and not JSON null.
                            when (key) {

                                "data" -> {
                                    if (!response.isNull("cards")) {

                                        // If the fragment has no fragmentManager because it is
                                        // detached, the handler returns without showing anything.
                                        CardDetailFragment.newInstance(
                                            response.toString(),
                                            response.optJSONArray("cards").toString(),
                                            response.optString("name"),
                                            response.optString("rate"),
                                            response.optString("type"),
                                            response.optString("icon"),
                                            response.optString("desc"),
                                            response.optString("opcode"),
                                            response.optString("user"),
                                            response.optString("date"),
                                            response.optString("time")
                                        ).show(fragmentManager ?: return, "detail")
                                    }
                                }
                            }

                        }
                    }

                }

                // Clears the loading flag and the dialog just as a response does, then shows a
                // generic warning whatever the cause.
                override fun onError(anError: ANError?) {
                    if (anError != null) {
                        Log.w(
                            "Error",
                            "${anError?.errorBody}\n${anError?.errorDetail}\n${anError?.message}"
                        )
                    }

                    isLoading = false
                    App.hideSwal(sad = sad)
                    App.showConfirmation(
                        "Oops",
                        "Something Went Wrong",
                        SweetAlertDialog.WARNING_TYPE,
                        false,
                        true
                    ) {}
                }

            })
    }

    fun makeData(json: JSONArray) {
        // Each array element is converted to a Purchase through its JSON text and appended, so
        // later pages extend the rows already loaded.
        for (i in 0 until json.length()) {
            rechs.add(Gson().fromJson(json.optJSONObject(i).toString(), Purchase::class.java))
        }

        // A next page goes into the adapter already shown, so the list keeps its scroll position.
        // A new list gets a new adapter, even an empty one once rows were shown.
        if (this::adapter.isInitialized && adapter.data === rechs) adapter.notifyDataSetChanged()
        else if (rechs.size > 0 || this::adapter.isInitialized) {

            adapter = PHAdapter(
                rechs
            )
            // If the view is already gone, the new adapter is kept but not attached.
            view?.history_rv?.adapter = adapter
        }
    }


    /**
     * Builds the fragment with an empty arguments bundle. No arguments are read.
     */
    companion object {
        @JvmStatic
        fun newInstance() =
            PHistoryFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }
}
