/*
 * Shows a paged list of dues fetched from a remote endpoint, which the user can filter by a date
 * range and a due type. onViewCreated sets up the type radio buttons, the date pickers, a scroll
 * listener and the filter button, then starts the first load from a progress dialog whose callback
 * calls post. post sends a GET request with the user's token and updates the shared paging state
 * (next, isLoading, total). It passes the returned array to makeData, which parses each item into
 * a Due, appends it to rechs, and either refreshes the current adapter or creates a new one. The
 * scroll listener only requests a page while isLoading is false and next is above zero, so paging
 * stops once the server reports no next page URL.
 */
package com.galrelix.history

import android.app.DatePickerDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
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
import com.galrelix.pojos.Due

import java.util.Calendar

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

class DHistoryFragment : Fragment() {
    /**
     * Progress dialog for the current request; each request replaces it, and both onResponse (for
     * a non-null body) and onError pass it to App.hideSwal.
     */
    lateinit var sad: SweetAlertDialog
    lateinit var root: View
    lateinit var adapter: DHAdapter
    /**
     * Every Due loaded so far, across all pages; it is replaced by a new list when post is called
     * with first set to true.
     */
    var rechs = arrayListOf<Due>()
    /**
     * Page number that the next scroll-triggered request asks for; post sets it to 0 when there is
     * no next page URL, which stops further scroll loads.
     */
    var next = 1
    /**
     * A load starts once the last visible position is within this many items of the end; for
     * example, with 20 items and item 16 visible, 20 <= 16 + 4, so the next page is requested.
     */
    var visibleThreshold = 4
    var lastVisibleItem: Int = 0
    var totalItemCount: Int = 0
    /**
     * Set after a scroll-triggered request starts and cleared by onResponse (for a non-null body)
     * or onError, so fast scrolling does not start a second page request.
     */
    var isLoading: Boolean = false
    var total = 0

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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phistory, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        root = view
        // The layout's type radio buttons are shown and relabelled here, and their tags supply the
        // type value through dueType.
        requireView().findViewById<RadioGroup>(R.id.type_group).visibility = View.VISIBLE
        requireView().findViewById<AppCompatRadioButton>(R.id.credit).text = "User Due +"
        requireView().findViewById<AppCompatRadioButton>(R.id.debit).text = "My Due -"
        // Role "2" selects the debit button by default; the first request below checks the same
        // role to send type 2 or 1 directly instead of reading a tag.
        if (App.user()?.role == "2") {
            requireView().findViewById<AppCompatRadioButton>(R.id.debit).isChecked = true
        } else {
            requireView().findViewById<AppCompatRadioButton>(R.id.credit).isChecked = true
        }
        requireView().findViewById<RecyclerView>(R.id.history_rv).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<TextInputEditText>(R.id.from).setOnClickListener {
            pickDate(requireView().findViewById(R.id.from))
        }
        requireView().findViewById<TextInputEditText>(R.id.to).setOnClickListener {
            pickDate(requireView().findViewById(R.id.to))
        }
        // The cast works because a LinearLayoutManager was attached to this RecyclerView a few
        // lines above.
        val mLayoutManager: LinearLayoutManager =
            requireView().findViewById<RecyclerView>(R.id.history_rv)
                .layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.history_rv)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = mLayoutManager.getItemCount()
                    lastVisibleItem = mLayoutManager.findLastVisibleItemPosition()
                    Log.w("DEBB", "$totalItemCount $lastVisibleItem ${isLoading} $visibleThreshold")
                    // Load the next page once the list is scrolled close to its end
                    if (!isLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && next > 0) {
                        // The request uses the current from and to fields and the stored next
                        // page, and leaves first false so the results are appended to rechs.
                        sad = App.showProgress(
                            "Please wait",
                            "while loading data", {
                                post(
                                    "${url()}?from=${requireView().findViewById<TextInputEditText>(
                                        R.id.from
                                    ).text.toString()}&to=${requireView().findViewById<TextInputEditText>(
                                        R.id.to
                                    ).text}&page=$next&type=${dueType()}",
                                    "history"
                                )
                            })
                        // The flag is set right after the dialog is requested; a response or an
                        // error clears it again.
                        isLoading = true
                    }
                }
            })
        // Filtering always asks for page 1 with first set to true, so the results replace the
        // list; this path does not check isLoading.
        requireView().findViewById<AppCompatButton>(R.id.filter)
            .setOnClickListener {
                sad = App.showProgress(
                    "Please wait",
                    "while loading data", {
                        post(
                            "${url()}?from=${requireView().findViewById<TextInputEditText>(
                                R.id.from
                            ).text.toString()}&to=${requireView().findViewById<TextInputEditText>(
                                R.id.to
                            ).text
                            }&page=1&type=${dueType()}",
                            "history",
                            true
                        )
                    })
            }
        // The first load sends no date range and no page number, and uses first set to true, which
        // starts a fresh list and adapter.
        sad = App.showProgress(
            "Please wait",
            "while loading data", {
                post("${url()}?type=${if (App.user()?.role == "2") "2" else "1"}", "history", true)
            })
    }

    /**
     * Returns the tag of whichever radio button is checked in type_group; this tag is sent as the
     * type query parameter.
     */
    fun dueType(): String {
        return root.findViewById<RadioButton>(
            requireView().findViewById<RadioGroup>(R.id.type_group).checkedRadioButtonId
        ).tag.toString()
    }

    /**
     * The picker opens on today's date and writes day-month-year without zero padding; for
     * example, dayOfMonth 5 and monthOfYear 2 give "5-3-" followed by the year, because
     * monthOfYear counts from 0.
     */
    fun pickDate(target: TextInputEditText) {
        val c: Calendar = Calendar.getInstance()
        val year: Int = c.get(Calendar.YEAR)
        val month: Int = c.get(Calendar.MONTH)
        val day: Int = c.get(Calendar.DAY_OF_MONTH)

        val dpd = DatePickerDialog(
            this.context!!, R.style.DialogTheme, object :
                DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    target.setText(dayOfMonth.toString() + "-" + (monthOfYear + 1) + "-" + year)
                }
            }, year, month, day
        )
        dpd.show()
    }

    /**
     * Sends a GET request to the fixed base URL plus the given path, with the user's token as a
     * header; key selects how a successful body is handled, and first decides whether the results
     * replace the list or are appended to it.
     */
    fun post(url: String, key: String, first: Boolean = false) {
        AndroidNetworking.get("https://api.ledger-service.example/api/v2/$url").addHeaders(
            "token", App.user()
                ?.tocken
        ).build()
            .getAsJSONObject(object :
                JSONObjectRequestListener {
                override fun onResponse(res: JSONObject?) {
                    Log.w("URL", "https://api.ledger-service.example/api/v2/$url")
                    Log.w("Response", res.toString())
                    if (res != null) {
                        App.hideSwal(false, sad)
                        isLoading = false
                        // When the server sets error to true, its status and description are shown
                        // in a dialog, and nothing else is processed.
                        if (res.optBoolean("error", false)) {
                            App.showConfirmation(
                                res.optString("status", "FAILURE"),
                                res.optString("description"),
                                App.getAlertType(
                                    res.optString(
                                        "status",
                                        "FAILURE"
                                    )
                                ), false, true
                            ) {}
                        } else {
                            if (res.optString("status") == "SUCCESS") {
                                if (key == "history") {
                                    view?.findViewById<TextView>(R.id.title)?.text =
                                        "Total: ${res.optString("total")}"
                                    // history.total is stored in the total field, while the title
                                    // shows the response's top-level total.
                                    total = res.optJSONObject("history")
                                        .optInt("total")
                                    // The next page URL defaults to an empty string when missing;
                                    // a JSON null reads back as the text "null", which sets next
                                    // to 0. A URL ending in "page=3", for example, sets next to 3.
                                    val nc =
                                        res.optJSONObject("history")
                                            .optString("next_page_url", "")
                                    // The page number is taken from the end of the next page URL
                                    next = if (nc != "null") nc.takeLastWhile { it.isDigit() }
                                        .toInt() else 0
                                    Log.w("NEXT", "$next ")
                                    // A fresh list breaks the reference check in makeData, so the
                                    // adapter is rebuilt rather than appended to.
                                    if (first) {
                                        rechs = arrayListOf()
                                    }
                                    makeData(
                                        res.optJSONObject("history")
                                            .optJSONArray("data")
                                    )
                                }
                            } else {
                                // Any status other than SUCCESS without the error flag is also
                                // shown to the user as a dialog.
                                App.showConfirmation(
                                    res.optString("status"),
                                    res.optString("description"),
                                    App.getAlertType(
                                        res.optString("status")
                                    ), false, true
                                ) {}
                            }
                            // The "data" key is handled outside the status check: the cards array,
                            // name, rate and type from the response are passed to
                            // CardDetailFragment, which is then shown as a dialog tagged "detail".
                            if (key == "data") {
                                val card = res.optJSONArray("cards").toString()
                                val name = res.optString("name")
                                val rate = res.optString("rate")
                                val type = res.optString("type")
                                val cd = CardDetailFragment.newInstance(
                                    "",
                                    card,
                                    name,
                                    rate,
                                    type,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    ""
                                )
                                fragmentManager?.let { cd.show(it, "detail") }
                            }
                        }
                    }
                }

                // A failed request logs whatever error details are present, closes the progress
                // dialog and clears isLoading so a later scroll can retry, then shows a generic
                // warning.
                override fun onError(error: ANError?) {
                    if (error != null) {
                        Log.w(
                            "Error",
                            "${error.errorBody}\n${error.errorDetail}\n${error.message}"
                        )
                    }
                    App.hideSwal(false, sad)
                    isLoading = false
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

    /**
     * Each array element is turned back into a JSON string and parsed by Gson into a Due, then
     * appended to rechs in server order.
     */
    fun makeData(json: JSONArray) {
        for (i in 0..(json.length() - 1)) {
            val rc = json.optJSONObject(i).toString()
            val n: Due =
                Gson().fromJson(
                    rc,
                    Due::class.java
                )
            rechs.add(n)
        }
        // A next page goes into the list already shown, so the list keeps its scroll position.
        if (this::adapter.isInitialized && adapter.data === rechs) { adapter.notifyDataSetChanged(); return }
        // A new adapter is created on the first load or after rechs has been replaced, and is
        // attached to the RecyclerView if the view still exists.
        adapter =
            DHAdapter(
                rechs
            )
        view?.findViewById<RecyclerView>(R.id.history_rv)?.adapter = adapter
    }

    /**
     * Relative endpoint path, which post appends to its base URL and the callers extend with query
     * parameters.
     */
    fun url(): String {
        return "fund/due"
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            DHistoryFragment().apply {
                // An empty Bundle is attached, since the fragment reads no arguments.
                arguments = Bundle()
            }
    }
}
