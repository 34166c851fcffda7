/*
 * Shows a list of Purchase records in a RecyclerView, each row filled with card, user, amount,
 * count, date and balance text plus an icon loaded over the network. The adapter reads its public,
 * mutable data list on every count and bind call. Each row's print button sends an in-app
 * broadcast carrying that purchase's id.
 */
package com.galrelix.history

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrelix.R
import com.galrelix.pojos.Purchase
import kotlinx.android.synthetic.main.purchase_item.view.*

class PHAdapter(var data: ArrayList<Purchase>) : RecyclerView.Adapter<PHAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PHAdapter.ViewHolder {
        // The false flag keeps the row unattached here, because RecyclerView adds it to the parent
        // itself.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.purchase_item, parent, false))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data.get(position)
        holder.bind(item)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(data: Purchase) = with(itemView) {
            hist_name.text = data.card_name
            // amount, actualAmount, previousBalance and afterBalance must be non-null, or the !!
            // throws during binding; a value of 5 shows as 5.0.
            hist_rate.text = data.amount!!.toDouble().toString()
            hist_user.text = data.name
            hist_amount.text = data.actualAmount!!.toDouble().toString()
            hist_date.text = data.createdAt
            hist_count.text = data.count
            hist_prevbal.text = data.previousBalance!!.toDouble().toString()
            hist_aftbal.text = data.afterBalance!!.toDouble().toString()

            // The icon file name is appended to a fixed uploads path, and the placeholder shows
            // until a 60 by 60 image loads.
            Glide.with(itemView).load("http://cards.example/uploads/card/" + data.icon)
                    .apply(RequestOptions().placeholder(R.drawable.placeholder).override(60, 60))
                    .into(hist_icon)

            // Broadcasts the purchase id so a receiver can handle printing
            hist_print.setOnClickListener {
                // A receiver only gets this if it registers for the same action string with
                // LocalBroadcastManager.
                val intent = Intent("id_receiver")
                intent.putExtra("id", data.id)
                LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(intent)
            }
        }
    }
}
