/*
 * Shows a list of Fund records in a RecyclerView. Each row is inflated from the purchase_item
 * layout. The holder then fills in the name, amount, creation date and before and after balances,
 * and hides four other views in the layout.
 */
package com.galrelix.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.galrelix.R
import com.galrelix.pojos.Fund

import de.hdodenhof.circleimageview.CircleImageView

class FHAdapter(
    var data: ArrayList<Fund>,
    var credit: Boolean
) : RecyclerView.Adapter<FHAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.purchase_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * The row count follows the list size, so an empty list shows no rows.
     */
    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes the list directly, so the list must not shrink without telling the
        // adapter.
        holder.bind(data[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each bind looks the views up again and hides the same four views, so a recycled row
         * never keeps earlier state.
         */
        fun bind(data: Fund) {
            itemView.apply {
                val user = findViewById<AppCompatTextView>(R.id.hist_user)
                user.text = data.name

                val amount = findViewById<AppCompatTextView>(R.id.hist_amount)
                // The value is turned into a Double before the string is made, so 5 shows as
                // "5.0".
                amount.text = data.amount.toDouble().toString()

                val date = findViewById<AppCompatTextView>(R.id.hist_date)
                date.text = data.createdAt

                val prevBalance = findViewById<AppCompatTextView>(R.id.hist_prevbal)
                prevBalance.text = data.previousBalance.toDouble().toString()

                val afterBalance = findViewById<AppCompatTextView>(R.id.hist_aftbal)
                afterBalance.text = data.afterBalance.toDouble().toString()

                val print = findViewById<AppCompatButton>(R.id.hist_print)
                print.visibility = View.GONE

                val countLabel = findViewById<AppCompatTextView>(R.id.hist_count_label)
                countLabel.visibility = View.GONE

                val icon = findViewById<CircleImageView>(R.id.hist_icon)
                icon.visibility = View.GONE

                val rate = findViewById<AppCompatTextView>(R.id.hist_rate)
                rate.visibility = View.GONE
            }
        }

    }

}
