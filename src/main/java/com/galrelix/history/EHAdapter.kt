/*
 * Shows a list of Purchase records in a RecyclerView, one purchase_item row per entry. The adapter
 * inflates a row for each new holder and, on every bind, passes the purchase at that position to
 * the holder. The holder writes the purchase's fields into the row's text views, picks which
 * earnings field to show from the current user's role, loads the card icon with Glide and hides
 * the print button.
 */
package com.galrelix.history

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.Purchase
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The adapter reads data directly, so the list's size and order decide the rows; nothing in this
 * class calls a notify method when data changes.
 */
class EHAdapter(var data: ArrayList<Purchase>) :
    RecyclerView.Adapter<EHAdapter.ViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        // Passing parent with attachToRoot false gives the row its layout params from the
        // RecyclerView while leaving the RecyclerView to add the view itself.
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.purchase_item,
                parent, false
            )
        )
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(
        holder: ViewHolder, position: Int
    ) {
        // position indexes data directly, so it must stay between 0 and size minus one.
        holder.bind(data[position])
    }

    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * The lint check is silenced because the earnings text is built by string concatenation.
         */
        @SuppressLint("SetTextI18n")
        fun bind(data: Purchase) {
            itemView.findViewById<AppCompatTextView>(
                R.id.hist_name
            ).text = data.card_name
            itemView.findViewById<AppCompatTextView>(
                R.id.hist_rate
            ).text = data.amount.toDouble().toString()
            // With no user, the earnings view is not written at all.
            App.user()?.let {
                // Earnings shown depend on the logged-in user's role
                when(it.role){
                    "1"->{
                        itemView.findViewById<AppCompatTextView>(
                            R.id.hist_earn
                        ).text = "Earned: ${data.brandEarning.toDouble()}"
                    }
                    "2"->{
                        itemView.findViewById<AppCompatTextView>(
                            R.id.hist_earn
                        ).text = "Earned: ${data.userEarning.toDouble()}"
                    }
                    "3"->{
                    }
                    "4"->{
                        itemView.findViewById<AppCompatTextView>(
                            R.id.hist_earn
                        ).text = "Earned: ${data.distEarning.toDouble()}"
                    }
                    "5"->{
                        itemView.findViewById<AppCompatTextView>(
                            R.id.hist_earn
                        ).text = "Earned: ${data.subDistEarning.toDouble()}"
                    }
                }
            }
            itemView.findViewById<AppCompatTextView>(
                R.id.hist_user
            ).text = data.name
            itemView.findViewById<AppCompatTextView>(
                R.id.hist_amount
            ).text = data.actualAmount.toDouble().toString()
            itemView.findViewById<AppCompatTextView>(
                R.id.hist_date
            ).text = data.createdAt
            itemView.findViewById<AppCompatTextView>(
                R.id.hist_count
            ).text = data.count
            itemView.findViewById<AppCompatTextView>(
                R.id.hist_prevbal
            ).text = data.previousBalance.toDouble().toString()
            itemView.findViewById<AppCompatTextView>(
                R.id.hist_aftbal
            ).text = data.afterBalance.toDouble().toString()
            // The icon name is appended to a fixed base path, the placeholder shows until loading
            // ends, and the image is resized to 60 by 60 pixels.
            Glide.with(itemView).load("http://images.example/uploads/card/"+data.icon)
                .apply(
                    RequestOptions().
                    placeholder(R.drawable.placeholder)
                        .override(60,60)
            ).into(itemView.findViewById<CircleImageView>(
                R.id.hist_icon
            ))
           // The print button is hidden on every row, whatever the purchase.
           itemView.findViewById<AppCompatButton>(R.id.hist_print).visibility = View.GONE
        }
    }
}
