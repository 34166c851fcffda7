/*
 * Shows a two-column grid of cards fetched from a server for a given type and sub type, which are
 * read from fragment arguments that newInstance builds. onCreateView keeps one inflated view for
 * reuse. onViewCreated sets up the grid, the title, the refresh button and, for type "1" when the
 * build flag allows it, a size selector, and then starts a fetch. getCards shows a progress
 * dialog, passing a block that calls post. post sends the request with the user's token and, on
 * success, rebuilds the cards list and a new CardAdapter. The dialog stored in sad is shared by
 * getCards and the response callbacks, which hide it.
 */
package com.galrelix.cards

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.galrelix.BuildConfig
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.dashboard.ItemOffsetDecoration
import com.galrelix.pojos.Card

import org.json.JSONObject

class CardListFragment : Fragment() {
    lateinit var type: String
    lateinit var sub_type: String
    lateinit var name: String
    /**
     * Passed to every CardAdapter this class builds; it stays 0 unless the size selector branch
     * sets it.
     */
    var size = 0
    lateinit var card_adapter: CardAdapter
    /**
     * Set when onCreateView hands back the kept view, so onViewCreated then skips all setup and
     * the fetch.
     */
    var is_resumed = false
    lateinit var item_decor: ItemOffsetDecoration
    var root_view: View? = null
    lateinit var sad: SweetAlertDialog
    /**
     * The property getter and the getCards() method would otherwise both compile to getCards()
     * with no parameters, which is a JVM signature clash.
     */
    @get:JvmName("getCards_2")
    var cards = ArrayList<Card>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, type, sub_type and name stay unset, and the later read of type in
        // onViewCreated throws, so instances need these three keys, as newInstance supplies.
        arguments?.let {
            type = it.getString("type", "")
            sub_type = it.getString("sub_type", "")
            name = it.getString("name", "")
            Log.w("CARDID", type.toString())
        }
    }

    /**
     * Reading card_adapter before a successful fetch or a size change has assigned it would throw,
     * so callers can check first.
     */
    fun isInitialized() : Boolean {
        return ::card_adapter.isInitialized
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Keep the inflated view so that returning to this fragment does not reload the list
        if (root_view == null) {
            root_view = inflater.inflate(R.layout.fragment_card_list, container, false)
        } else {
            is_resumed = true
        }
        return root_view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (is_resumed)
            return
        // The selector starts at size 2 before any radio button is picked.
        if (type == "1" && BuildConfig.HAS_VOIP_TYPE == true) {
            size = 2
            requireView().findViewById<RadioGroup>(R.id.sizes).visibility = View.VISIBLE
            requireView().findViewById<RadioGroup>(R.id.sizes).setOnCheckedChangeListener { _, checkedId ->
                size = view.findViewById<RadioButton>(checkedId).tag.toString().toInt()
                card_adapter =
                    CardAdapter(
                        cards,
                        requireView().findViewById(R.id.cards_rv), size
                    )
                requireView().findViewById<RecyclerView>(R.id.cards_rv)
                    .adapter = card_adapter
            }
        }
        item_decor = ItemOffsetDecoration(requireContext(), R.dimen.item_offset)
        requireView().findViewById<RecyclerView>(R.id.cards_rv)?.layoutManager =
            GridLayoutManager(context, 2)
        requireView().findViewById<AppCompatTextView>(R.id.card_list_title)?.text = name
        requireView().findViewById<AppCompatImageButton>(R.id.card_refresh)?.setOnClickListener {
            getCards()
        }
        // The initial load; the refresh button repeats the same request.
        getCards()
    }


    fun getCards() {
        // Each call replaces sad, so the callbacks hide whichever dialog sad holds when the
        // response arrives.
        sad = App.showProgress(msg = "while loading products") {
            post("card/list/$type/$sub_type", "card", ArrayList(), ArrayList())
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(type: String, sub_type: String, name: String) =
            CardListFragment().apply {
                arguments = Bundle().apply {
                    putString("type", type)
                    putString("sub_type", sub_type)
                    putString("name", name)
                }
            }
    }

    /**
     * n and p are handed to App.toHashMap to form the body parameters; getCards passes two empty
     * lists.
     */
    fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {
        Log.w("URL", "https://payments.example/api/v2/$url")
        AndroidNetworking.post("https://payments.example/api/v2/$url")
            .addHeaders("token", App.user()?.tocken)
            .addBodyParameter(App.toHashMap(n, p))
            .build().getAsJSONObject(object :
                JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", response.toString())
                    if (response != null) {
                        App.hideSwal(sad = sad)
                        // A true "error" flag shows the server's status, defaulting to "FAILURE",
                        // and its description, and confirming the dialog logs the user out.
                        if (response.optBoolean("error", false)) {
                            App.showConfirmation(
                                response.optString("status", "FAILURE"),
                                response.optString(
                                    "description"
                                ),
                                App.getAlertType(response.optString("status", "FAILURE")),
                                false,
                                true
                            ) {
                                App.logout()
                            }
                        } else {
                            // Only the exact status "SUCCESS" refreshes the grid; any other status
                            // is just shown to the user.
                            if (response.optString("status") == "SUCCESS") {
                                // A fresh list replaces the old field, so later size changes
                                // rebuild from the latest results.
                                cards = ArrayList()
                                // A missing or null "card" field leaves the list empty and the
                                // grid blank.
                                if (!response.isNull("card")) {
                                    val cardArray = response.optJSONArray("card")
                                    // For an array of 3 items, i runs 0 to 2; for an empty array
                                    // the range 0..-1 has no steps.
                                    for (i in 0..cardArray.length() - 1) {
                                        cards.add(
                                            Gson().fromJson(
                                                cardArray.optJSONObject(i).toString(),
                                                Card::class.java
                                            )
                                        )
                                    }
                                }
                                // A new adapter is built rather than the old one being updated,
                                // and it uses the current size.
                                card_adapter = CardAdapter(
                                    cards,
                                    root_view!!.findViewById(R.id.cards_rv), size
                                )
                                root_view!!.findViewById<RecyclerView>(R.id.cards_rv)
                                    .adapter = card_adapter
                            } else {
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
                }

                // Network or parse failures only log the details; the user sees a generic warning
                // after the progress dialog is hidden.
                override fun onError(error: ANError?) {
                    if (error != null)
                        Log.w(
                            "Error",
                            "${error.errorBody}\n${error.errorDetail}\n${error.message}"
                        )
                    App.hideSwal(sad = sad)
                    App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true) {
                    }
                }
            })
    }
}
