/*
 * Shows a paged list of fund transfers, either sent or received depending on the checked radio
 * button, and lets the user narrow it by a from/to date range. Creating the view starts a
 * first-page load. The filter button reloads page one with the chosen dates, and scrolling near
 * the end of the list fetches the page number held in next. Each request goes through post, which
 * puts up a progress dialog in sad, keeps isLoading true while the request runs, and reads the
 * next page number from the reply. makeData turns each JSON record into a Fund and appends it to
 * rechs, which the adapter displays.
 */
package com.galrelix.history

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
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
import com.galrelix.cards.CardDetailFragment
import com.galrelix.pojos.Fund
import java.util.Calendar
import org.jetbrains.anko.find
import org.json.JSONArray
import org.json.JSONObject

class FHistoryFragment : Fragment() {

    /**
     * Built in makeData around the rechs list and replaced whenever rechs is swapped for a new
     * list.
     */
    lateinit var adapter: FHAdapter
    /**
     * Holds history.total from the last successful reply, while the on-screen title uses the
     * top-level total field.
     */
    var total = 0
    /**
     * Handle to the progress dialog of the latest request, overwritten by each new request and
     * hidden in both response callbacks.
     */
    lateinit var sad: SweetAlertDialog
    /**
     * Keeps the scroll listener from starting a second page request while one is in flight; both
     * callbacks reset it.
     */
    var isLoading = false

    var totalItemCount = 0
    var lastVisibleItem = 0
    /**
     * Page number to request next; 0 means the server reported no further page, which stops scroll
     * loading.
     */
    var next = 1
    var rechs = ArrayList<Fund>()
    /**
     * A new page is requested once the last visible row is within this many rows of the list's
     * end.
     */
    var visibleThreshold = 4

    companion object {
        @JvmStatic
        fun newInstance() =
            FHistoryFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }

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

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().find<RadioGroup>(R.id.type_group).visibility = View.VISIBLE
        requireView().find<RecyclerView>(R.id.history_rv).layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().find<TextInputEditText>(R.id.from).apply {
            setOnClickListener {
                pickDate(requireView().find(R.id.from))
            }
        }
        requireView().find<TextInputEditText>(R.id.to).apply {
            setOnClickListener {
                pickDate(requireView().find(R.id.to))
            }
        }

        val manager = requireView().find<RecyclerView>(R.id.history_rv).layoutManager
                as LinearLayoutManager
        // Loads the next page once the list is scrolled close to its end
        requireView().find<RecyclerView>(R.id.history_rv).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = manager.itemCount
                lastVisibleItem =
                        manager.findLastVisibleItemPosition()
                Log.w("DEBB", "$totalItemCount $lastVisibleItem $isLoading $visibleThreshold")
                // Example: with 20 items and row 16 visible last, 20 <= 16 + 4 holds, so page next
                // is requested if none is loading and next is above 0.
                if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold && next > 0) {
                    sad = App.showProgress("Please wait", "while loading data") {
                        post(
                                "${url()}?from=${
                                    requireView().find<TextInputEditText>(R.id.from).text
                                }&to=${
                                    requireView().find<TextInputEditText>(
                                            R.id.to
                                    ).text
                                }&page=$next",
                                "history"
                        )
                    }
                    // Set right after the request is started so further scroll events skip loading
                    // until onResponse or onError clears it.
                    isLoading = true
                }
            }
        })

        requireView().find<AppCompatButton>(R.id.filter).setOnClickListener {
            sad = App.showProgress("Please wait", "while loading data") {
                // first = true makes the reply replace rechs rather than extend it, so the
                // filtered results start a fresh list.
                post(
                        "${url()}?from=${
                            requireView().find<TextInputEditText>(R.id.from).text
                        }&to=${
                            requireView().find<TextInputEditText>(
                                    R.id.to
                            ).text
                        }&page=1",
                        "history",
                        true
                )
            }
        }
        sad = App.showProgress("Please wait", "while loading data") {
            // The first load sends no date or page parameters and also starts a fresh list.
            post(url(), "history", true)
        }
    }

    fun url(): String {
        // Chooses the endpoint from the radio group: the debit button maps to the transferred
        // endpoint and any other choice maps to the received one.
        return if (requireView().find<RadioGroup>(R.id.type_group).checkedRadioButtonId == com.galrelix.kikpay.R.id.debit) {
            "fund/transferred"
        } else {
            "fund/received"
        }
    }

    /**
     * True when the debit button is not checked, which matches the received endpoint chosen by
     * url; the value is handed to FHAdapter.
     */
    fun getType() =
            requireView().find<RadioGroup>(R.id.type_group).checkedRadioButtonId != com.galrelix.kikpay.R.id.debit


    fun pickDate(target: TextInputEditText) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        // The picker opens on today's date and writes day-month-year without zero padding;
        // monthOfYear counts from 0, hence the + 1.
        DatePickerDialog(requireContext(), R.style.DialogTheme,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    target.setText("$dayOfMonth-${monthOfYear + 1}-$year")
                }, year, month, day).show()
    }

    /**
     * Sends an HTTP GET with the user's token header; key chooses how a successful reply is
     * handled, and first resets the collected list.
     */
    fun post(url: String, key: String, first: Boolean = false) {
        AndroidNetworking.get("https://api.example/api/v2/$url")
                .addHeaders("token", App.user()?.tocken).build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        isLoading = false
                        Log.w("Response", "$response")
                        response?.also {
                            App.hideSwal(sad = sad)
                            // A reply with error set to true shows its status and description, and
                            // confirming that dialog logs the user out.
                            if (it.optBoolean("error", false)) {
                                App.showConfirmation(
                                        it.optString("status", "FAILURE"),
                                        it.optString("description"), App.getAlertType(
                                        it.optString("status", "FAILURE")
                                ), false, true
                                ) { App.logout() }
                            } else {
                                if (it.optString("status") == "SUCCESS") {
                                    when (key) {
                                        "history" -> {
                                            view?.find<TextView>(R.id.title)?.text =
                                                    "Total: ${response.optString("total")}"
                                            total =
                                                    response.optJSONObject("history").optInt("total")
                                            val nNext = response.optJSONObject("history")
                                                    .optString("next_page_url", "")
                                            // A JSON null next_page_url comes back from optString
                                            // as the text "null", which sets next to 0 and ends
                                            // paging.
                                            if (nNext != "null") {
                                                // page number at the end of the next page url
                                                next = nNext.takeLastWhile { c -> c.isDigit() }.toInt()
                                            } else {
                                                next = 0
                                            }
                                            Log.w("NEXT", "$next ")
                                            if (first) {
                                                // A new list object makes makeData's identity check
                                                // fail, so it builds a new adapter instead of
                                                // appending to the one shown.
                                                rechs = arrayListOf()
                                            }
                                            val arr = (it.optJSONObject("history")
                                                    .optJSONArray("data"))
                                            makeData(arr)
                                        }
                                    }
                                } else {
                                    App.showConfirmation(
                                            it.optString("status"),
                                            it.optString("description"), App.getAlertType(
                                            it.optString("status")
                                    ), false, true
                                    ) { }
                                }
                                // This check runs after either status branch, so the card-detail
                                // dialog is shown for the data key even when the status is not
                                // SUCCESS.
                                when (key) {
                                    "data" -> {
                                        val detail = CardDetailFragment.newInstance(
                                                "",
                                                "${
                                                    response.optJSONArray(
                                                            "cards"
                                                    )
                                                }"
                                                , response.optString("name"), response.optString("rate")
                                                , response.optString("type"), "", "", "", "", "", ""
                                        )
                                        // The dialog is shown only while the fragment still has a
                                        // fragment manager.
                                        fragmentManager?.let { manager -> detail.show(manager, "detail") }

                                    }
                                }
                            }
                        }
                    }

                    // Any network or parse failure clears isLoading, hides the progress dialog and
                    // shows a generic warning, so scrolling can trigger the same page again.
                    override fun onError(anError: ANError?) {
                        isLoading = false
                        anError?.also {
                            Log.w(
                                    "Error",
                                    "${it.errorBody}\n${it.errorDetail}\n${it.message}"
                            )
                        }
                        App.hideSwal(sad = sad)
                        App.showConfirmation(
                                "Oops", "Something Went Wrong",
                                SweetAlertDialog.WARNING_TYPE, false, true
                        ) { }
                    }
                })
    }

    fun makeData(arr: JSONArray) {
        (0..(arr.length() - 1)).forEach { rechs.add(Gson().fromJson("${arr.optJSONObject(it)}", Fund::class.java)) }
        // A next page goes into the list already shown, so the list keeps its scroll position.
        if (this::adapter.isInitialized && adapter.data === rechs) { adapter.notifyDataSetChanged(); return }
        // A reply that arrives after the view is gone still fills rechs but is not attached to any
        // RecyclerView.
        if (view == null) return
        // The type flag is read when the adapter is built, so a changed radio choice reaches the
        // list only when a fresh list (first = true) produces a new adapter.
        adapter = FHAdapter(rechs, getType())
        requireView().find<RecyclerView>(R.id.history_rv).adapter = adapter
    }
}
