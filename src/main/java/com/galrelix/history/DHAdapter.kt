/*
 * Lists Due records in a RecyclerView, one due_item row per element. Holders are reused across
 * rows. bind copies eight Due fields into the row's text views on every bind. data is a public
 * var, so replacing or changing it needs a notify call on the adapter before rows redraw.
 */
package com.galrelix.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.galrelix.R
import com.galrelix.pojos.Due

class DHAdapter(var data: ArrayList<Due>) :
    RecyclerView.Adapter<DHAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // lets the row's layout params resolve.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.due_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The holder keeps no view references, so every bind runs eight findViewById lookups.
         */
        fun bind(data: Due) {
            itemView.findViewById<AppCompatTextView>(R.id.hist_user).text= data.user_name
            itemView.findViewById<AppCompatTextView>(R.id.hist_date).text= data.createdAt
            itemView.findViewById<AppCompatTextView>(R.id.hist_txn).text= data.transactionId
            itemView.findViewById<AppCompatTextView>(R.id.hist_amount).text= data.amount
            itemView.findViewById<AppCompatTextView>(R.id.hist_payment).text= data.payment
            itemView.findViewById<AppCompatTextView>(R.id.hist_due).text= data.due
            itemView.findViewById<AppCompatTextView>(R.id.hist_prev_due).text= data.prevDue
            itemView.findViewById<AppCompatTextView>(R.id.hist_final_due).text= data.finalDue
        }
    }
}
