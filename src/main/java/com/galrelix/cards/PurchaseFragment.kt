/*
 * Shows one card for purchase, lets the user pick a quantity no higher than the card's buy limit,
 * and sends the purchase to the server. Arguments from newInstance are unpacked in onCreate into
 * plain fields. onViewCreated binds those fields to views and wires the counter buttons, which
 * keep count and total in step. After a confirmation, buyCard opens a progress dialog whose
 * callback calls post. post's listeners close that dialog through sad, then either show an alert
 * or hand a success response to showDetails, which opens CardDetailFragment.
 */
package com.galrelix.cards

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.Card
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONObject

private const val ARG_PARAM1 = "card"

class PurchaseFragment : Fragment() {
    lateinit var card: Card
    var rate = 0.0
    var name = ""
    var icon = ""
    var desc = ""
    var cardId: String = ""
    var pin: String = ""
    /**
     * Chosen quantity, kept between 0 and limit by the counter buttons; it is sent as the quantity
     * when buying.
     */
    var count = 0
    var total = 0.0
    var limit = 0
    /**
     * Progress dialog assigned from App.showProgress in buyCard and closed by both of post's
     * listeners, so buyCard must run before post's response arrives.
     */
    lateinit var sad : SweetAlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Expects the Card that newInstance stored under ARG_PARAM1; the other fields are
            // copies of its values.
            card = it.getSerializable(ARG_PARAM1) as Card
            rate = card.rate.toDouble()
            name = card.name
            icon = card.icon
            cardId = card.id
            desc = card.description
            pin = card.pin
            limit = card.buyLimit
            Log.w("LIMI",limit.toString())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_purchase, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.purchase_rate).text = rate.toString()
        requireView().findViewById<AppCompatTextView>(R.id.purchase_card_name).text =
            name
        requireView().findViewById<AppCompatTextView>(R.id.purchase_card_desc).text =
            desc
        requireView().findViewById<AppCompatTextView>(R.id.purchase_card_pin).text =
            pin
        Glide.with(this)
            .load("https://cardshop.example/uploads/card/" + icon)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.placeholder)
                    .override(150, 150)
            )
            .into(requireView().findViewById<CircleImageView>(R.id.purchase_icon))
        // A card with a buy limit of zero or less starts at 0, so pressing buy only shows the
        // quantity warning; otherwise it starts at 1.
        count = if(limit<=0){
            0
        }else{
            1
        }
        requireView().findViewById<AppCompatTextView>(R.id.counter).text = count.toString()
        // Floors at 0 and rewrites the counter and total even when count did not change; for
        // example rate 2.5 and count 3 gives count 2 and total 5.0.
        requireView().findViewById<FloatingActionButton>(R.id.decrement).setOnClickListener {
            if(count>0){
                --count
            }
            requireView().findViewById<AppCompatTextView>(R.id.counter).text = count.toString()
            total = count.times(rate)
            requireView().findViewById<AppCompatTextView>(R.id.purchase_total).text = total.toString()
        }
        // Caps at limit; with limit 2, count goes from 1 to 2 and further presses change nothing.
        // With limit 0 or less, count never rises.
        requireView().findViewById<FloatingActionButton>(R.id.increment).setOnClickListener {
            if(count<limit){
                count++
                requireView().findViewById<AppCompatTextView>(R.id.counter).text = count.toString()
                total = count.times(rate)
                requireView().findViewById<AppCompatTextView>(R.id.purchase_total).text = total.toString()

            }
        }
        requireView().findViewById<AppCompatButton>(R.id.purchase_buy).setOnClickListener {
            // Only a positive quantity reaches buyCard; zero gets a warning whose callback does
            // nothing.
            if(count>0){
                App.showConfirmation("Are you sure!","to purchase this card?",SweetAlertDialog.NORMAL_TYPE,true,true){
                    buyCard()
                }
            }else{
                App.showConfirmation("Warning","Please choose quantity atleast 1",SweetAlertDialog.WARNING_TYPE,false,true){

                }
            }
        }
    }

    fun buyCard(){
       sad = App.showProgress("Please wait..","Purchasing Card..."){
            // Sends the card id and the count as it stands when the progress callback runs.
            post("card/buy","buy", arrayListOf("card","quantity"), arrayListOf(cardId, count.toString()))
        }
    }
    /**
     * n and p are parallel lists of parameter names and values that App.toHashMap combines into
     * the form body; url is appended to the API base path, and the current user's token goes in a
     * header.
     */
    fun post(url:String,key:String,n:ArrayList<String>,p:ArrayList<String>) {
        AndroidNetworking.post("https://cardshop.example/api/v2/"+url)
            .addHeaders("token", App.user()?.tocken)
            .addBodyParameter(App.toHashMap(n,p))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", response.toString())
                    // A null response is ignored entirely.
                    response?.let {
                        App.hideSwal(false,sad)
                        // Stores the returned user whenever the response carries a non-null user
                        // object, before the outcome is checked.
                        if (it.has("user") && !it.isNull("user")) {
                            App.setUser(it.optJSONObject("user").toString())
                        }
                        // The error flag is checked before status, so a response with error true
                        // takes this branch even when its status is SUCCESS; this alert's callback
                        // logs the user out.
                        if (it.optBoolean("error", false)) {
                            App.showConfirmation(
                                it.optString("status", "FAILURE"),
                                it.optString("description"),
                                App.getAlertType(it.optString("status", "FAILURE")),
                                false,
                                true
                            ) {
                                App.logout()
                            }
                        }else if (it.optString("status") == "SUCCESS") {
                             showDetails(it)
                        }else{
                            // Any status other than SUCCESS without the error flag shows the
                            // server's message, using the status to choose the alert type.
                            App.showConfirmation(
                                it.optString("status"),
                                it.optString("message"),
                                App.getAlertType(it.optString("status")),
                                false,
                                true
                            ) {
                            }
                        }
                    }
                }

                // Network or HTTP failures log the error details, close the progress dialog and
                // show a generic warning.
                override fun onError(anError: ANError?) {
                    anError?.let {
                        Log.w("Error", "${it.errorBody}\n${it.errorDetail}\n${it.message}")
                    }
                    App.hideSwal(false,sad)
                    App.showConfirmation("Oops","Something Went Wrong",SweetAlertDialog.WARNING_TYPE,false,true) {

                    }
                }
            })
    }

    /**
     * Passes the whole response as a string along with single fields; optString gives an empty
     * string for missing keys, and a missing detail array becomes the text "null".
     */
    fun showDetails(response: JSONObject){
        val fragment = CardDetailFragment.newInstance(
            response.toString(),
            response.optJSONArray("detail").toString(),
            response.optString("card"),
            response.optString("rate"),
            response.optString("type"),
            response.optString("icon"),
            response.optString("desc"),
            response.optString("opcode"),
            response.optString("user_name"),
            response.optString("date"),
            response.optString("time")
        )
        // fragmentManager is null when the fragment is not attached, and then no detail dialog is
        // shown.
        val fm =  fragmentManager
        fm?.let {
            fragment.show(it,"detail")
        }
    }
    /**
     * Stores the card under ARG_PARAM1 so that onCreate can read it back.
     */
    companion object {
        @JvmStatic
        fun newInstance(card: Card) =
            PurchaseFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, card)
                }
            }
    }
}
