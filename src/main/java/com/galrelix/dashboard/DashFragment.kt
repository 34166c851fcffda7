/*
 * Displays a titled header image and a two-column grid of card groups for one category type,
 * fetched from the server. Arguments set by newInstance fill type, title and image in onCreate.
 * onViewCreated sets up the grid and header, then shows a progress dialog whose block calls post,
 * and the refresh button repeats that request. post sends the type as a form field with the user
 * token header and closes the dialog held in sad; a SUCCESS response hands the "card" array to
 * setupDashCards, while an error flag shows a confirmation whose callback logs the user out.
 */
package com.galrelix.dashboard

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrelix.R
import com.galrelix.app.App
import org.json.JSONArray
import org.json.JSONObject

class DashFragment : Fragment() {

    /**
     * Assigned only in setupDashCards, so it stays uninitialized until a successful response
     * carries a "card" array; isInitialized reports exactly this.
     */
    lateinit var dash_adapter: DashAdapter
    /**
     * The callbacks in post close the dialog held here, so a later request replaces the one they
     * will close.
     */
    lateinit var sad: SweetAlertDialog
    var type = ""
    var title = ""
    var image = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing "type" argument falls back to "1", and title and image fall back to empty
            // strings; when arguments is null, all three stay empty.
            type = it.getString("type", "1")
            title = it.getString("title", "")
            image = it.getString("image", "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dash, container, false)
    }

    // True once the cards have been loaded and the adapter set up
    fun isInitialized() = this::dash_adapter.isInitialized

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.w("data card called", "rue")
        // The two-column layout is set before any adapter exists; the adapter arrives later from
        // setupDashCards.
        requireView().findViewById<RecyclerView>(R.id.dash_rv).layoutManager = GridLayoutManager(context, 2)
        requireView().findViewById<AppCompatTextView>(R.id.dash_title).text = title
        // The image argument is appended as a file name to the card upload path.
        Glide.with(requireContext()).load("http://paydesk.example/uploads/card/" + image)
            .apply(RequestOptions().placeholder(R.drawable.icon)).into(requireView().findViewById<AppCompatImageView>(R.id.dash_image))
        // Refresh repeats the initial request, stores a new dialog in sad and, on success, swaps
        // in a new adapter.
        requireView().findViewById<AppCompatImageButton>(R.id.dash_refresh).setOnClickListener {
            sad = App.showProgress(msg = "while loading product groups") {
                post(
                    "card/sub_category/" + type,
                    "card",
                    arrayListOf("type"),
                    arrayListOf(type)
                )
            }
        }
        // The initial load runs each time the view is created, so the list is fetched again rather
        // than restored.
        sad = App.showProgress(msg = "while loading product groups") {
            post(
                "card/sub_category/" + type,
                "card",
                arrayListOf("type"),
                arrayListOf(type)
            )
        }
    }

    /**
     * Replaces the adapter instead of updating the existing one; if the view is gone when the
     * response arrives, the adapter is kept but not attached.
     */
    fun setupDashCards(cards: JSONArray) {
        Log.w("called", "true")
        dash_adapter = DashAdapter(cards)
        view?.findViewById<RecyclerView>(R.id.dash_rv)?.adapter = dash_adapter
    }

    /**
     * The names in n and the values in p are passed to App.toHashMap to form the body; here the
     * single pair maps "type" to the fragment's type.
     */
    fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {
        Log.w("URL", "https://paydesk.example/api/v2/" + url)
        AndroidNetworking.post("https://paydesk.example/api/v2/" + url)
            .addHeaders("token", App.user()?.tocken)
            .addBodyParameter(App.toHashMap(n, p))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", response.toString())
                    response?.let {
                        App.hideSwal(sad = sad)
                        // An "error": true flag takes precedence over status, and the callback of
                        // that confirmation calls App.logout.
                        if (it.optBoolean("error", false))
                            App.showConfirmation(
                                it.optString("status", "FAILURE"),
                                it.optString("description"),
                                App.getAlertType(it.optString("status", "FAILURE")),
                                false,
                                true
                            ) {
                                App.logout()
                            }
                        else {
                            // Only a status of exactly "SUCCESS" fills the list; any other status
                            // shows the server's description with an empty callback.
                            if (it.optString("status") == "SUCCESS") {
                                // isNull is true both for an absent key and for a JSON null, so
                                // neither case reaches setupDashCards.
                                if (!it.isNull("card")) setupDashCards(it.optJSONArray("card"))
                            } else {
                                App.showConfirmation(
                                    it.optString("status"),
                                    it.optString("description"),
                                    App.getAlertType(it.optString("status")),
                                    false,
                                    true
                                ) {
                                }
                            }
                        }
                    }
                }

                override fun onError(anError: ANError?) {
                    anError?.let {
                        Log.w(
                            "Error",
                            it.errorBody + "\n" + it.errorDetail + "\n" + it.message
                        )
                    }
                    // Network or parse failures close the dialog and show a generic warning; the
                    // details go only to the log.
                    App.hideSwal(sad = sad)
                    App.showConfirmation(
                        "Oops",
                        "Something Went Wrong",
                        SweetAlertDialog.WARNING_TYPE,
                        false,
                        true
                    ) {
                    }
                }
            })
    }

    /**
     * newInstance stores the three values as arguments so that they survive fragment recreation
     * and are read back in onCreate.
     */
    companion object {
        @JvmStatic
        fun newInstance(type: String, title: String, image: String) =
            DashFragment().apply {
                arguments = Bundle().apply {
                    putString("type", type)
                    putString("title", title)
                    putString("image", image)
                }
            }
    }
}
