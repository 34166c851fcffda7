/*
 * Shows a dashboard with the user's name, mobile, balance and due amount, plus a two-column grid
 * of product categories fetched from the API. When the view is created, the header is filled from
 * App.user(), a progress dialog opens and card/category is requested. The reply fills the grid
 * through setupDashCards, shows a status dialog, or leads to logout when its error flag is set.
 * Tapping a category picks the next fragment from that category's type and has_sub_category
 * fields. The progress dialog kept in sad is hidden by both response callbacks.
 */
package com.galrelix.dashboard

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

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
import com.galrelix.cards.CardListFragment
import com.galrelix.history.PHistoryFragment

import org.json.JSONArray
import org.json.JSONObject

class CatFragment : Fragment() {
    var card:Boolean=false
            lateinit var json: JSONArray
            lateinit var cat_adapter: CatAdapter
            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                arguments?.let {
                }
            }

    /**
     * Holds the progress dialog returned by App.showProgress; both callbacks in post read it, and
     * a lateinit field throws if it is read before being assigned.
     */
    lateinit var sad: SweetAlertDialog

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_cat, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The grid layout manager is set before any adapter exists, so setupDashCards only needs
        // to attach the adapter.
        requireView().findViewById<RecyclerView>(R.id.cat_rv).layoutManager = GridLayoutManager(context, 2)

        requireView().findViewById<TextView>(R.id.name).text=App.user()?.name.toString()
        requireView().findViewById<TextView>(R.id.mobile).text=App.user()?.mobile.toString()

        refreshData()
        // The lambda given to showProgress sends the category request, and the dialog it returns
        // is stored so the response callbacks can hide it.
        sad= App.showProgress(msg = "while loading product groups"){

            post("card/category","card", arrayListOf(""), arrayListOf())
        }
    }

    /**
     * from is used only to tag the log line; it defaults to "cat".
     */
    fun refreshData(from:String="cat"){

        Log.w("RFROM",from)
        Log.w("user",App.user().toString())

        // Any exception while reading or converting balance or due is swallowed, so those
        // TextViews keep their previous text.
        try{
            requireView().findViewById<TextView>(R.id.balance).text = App.user()?.balance?.toDouble().toString()
            // a missing due amount is shown as zero
            requireView().findViewById<TextView>(R.id.due).text = (App.user()?.due ?: "0.00").toDouble().toString()
        }catch (e:Exception){}

    }


    fun setupDashCards(cards: JSONArray) {

        Log.w("called","true")

        // A new adapter replaces any earlier one on each call; if the view is already gone, the
        // safe call skips the attach.
        cat_adapter= CatAdapter(cards)
        view?.findViewById<RecyclerView>(R.id.cat_rv)?.adapter=cat_adapter
    }

    /**
     * The request carries only the token header. Each callback hides the progress dialog before it
     * shows anything else.
     */
    fun post(url:String, key:String,n:ArrayList<String>,p:ArrayList<String>){

        Log.w("URL", "https://paymentsite.example/api/v2/" + url)

        AndroidNetworking.post("https://paymentsite.example/api/v2/" + url)
                .addHeaders("token", App.user()?.tocken)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        Log.w("Response", response.toString())
                        response?.run {

                            App.hideSwal(sad = sad)

                            // Three outcomes follow: an error flag leads to a dialog whose confirm
                            // logs out, a SUCCESS status fills the grid, and any other status is
                            // shown in a dialog that does nothing on confirm.
                            if (optBoolean("error", false)) {

                                App.showConfirmation(optString("status", "FAILURE"), optString("description"), App.getAlertType(optString("status", "FAILURE")), false, true) {
                                    App.logout()
                                }

                            } else if (optString("status") == "SUCCESS") {
                                // isNull is true both for a missing key and for JSON null, so a
                                // SUCCESS reply without categories leaves the grid unchanged.
                                if (!isNull("categories")) {
                                    setupDashCards(optJSONArray("categories"))
                                }
                            } else {
                                App.showConfirmation(optString("status"), optString("description"), App.getAlertType(optString("status")), false, true) {

                                }
                            }
                        }
                    }

                    override fun onError(anError: ANError?) {
                        anError?.let {
                            Log.w("Error", it.errorBody + "\n" + it.errorDetail + "\n" + it.message)
                        }
                        App.hideSwal(sad = sad)
                        App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true) {

                        }
                    }
                })
    }

    /**
     * Binds each position to the JSONObject at that index of json, and the array length gives the
     * item count; it is an inner class so binding can reach the fragment's context.
     */
    inner class CatAdapter(var json: JSONArray):RecyclerView.Adapter<CatAdapter.ViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {

            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cat_item2,parent,false))
        }

        override fun getItemCount(): Int {
            return json.length()

        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(json.optJSONObject(position))
        }

        inner class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
            fun bind(card: JSONObject) {

                itemView.findViewById<TextView>(com.galrelix.kikpay.R.id.card_title).text=card.optString("name")
                itemView.findViewById<TextView>(com.galrelix.kikpay.R.id.card_title_arabic).text=card.optString("name_in_arabic")

                // The icon field is appended to the uploads path to form the image URL, and
                // R.drawable.icon is shown until the image loads.
                Glide.with(context!!).load("https://paymentsite.example/uploads/card/"+card.optString("icon")).apply(RequestOptions().placeholder(R.drawable.icon)).into(itemView.findViewById<ImageView>(com.galrelix.kikpay.R.id.card_icon))


                itemView.setOnClickListener(){

                    Log.w("FUKC",card.optInt("type").toString()+"  "+card.optInt("has_sub_category"))

                    // Example: has_sub_category 0 with type 2 opens CardListFragment with the id,
                    // "0" and the name. Type 0 opens PHistoryFragment whatever has_sub_category
                    // is. has_sub_category 1 with type 3 falls to the last branch and opens
                    // DashFragment with id, name and icon.
                    if(card.optInt("has_sub_category")==0&&card.optInt("type") != 0){

                        val id=card.optString("id")
                        val title=card.optString("name")

                        App.replaceFragment(CardListFragment.newInstance(id,"0",title))

                    }else if(card.optInt("type") == 0) {
                        App.replaceFragment(PHistoryFragment.newInstance())
                    }
                    else {
                        val id=card.optString("id")
                        val title=card.optString("name")
                        val icon=card.optString("icon")


                        App.replaceFragment(DashFragment.newInstance(id,title,icon))

                    }


                }

            }
        }
    }


    companion object {
        /**
         * Packs data and card into the fragment's arguments under the keys "data" and "card".
         */
        @JvmStatic
        fun newInstance(data:String,card:Boolean): CatFragment {
            val fragment = CatFragment()
            var bundle=Bundle()
            bundle.putString("data", data)
            bundle.putBoolean("card", card)

            fragment.arguments=bundle
            return fragment
        }
    }
}
