/*
 * Binds a list of DailyData rows into a RecyclerView, inflating daily_item for each row and
 * filling its name, count, profit and total text views. The profit column is chosen at each bind
 * from the current user's role, so the same data shows a different earning field depending on who
 * is signed in.
 */
package com.galrelix.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.DailyData

/**
 * The list is held by reference, so changes made to it through another holder show only after the
 * adapter is notified or replaced.
 */
class DailyHAdapter (var data: ArrayList<DailyData>): RecyclerView.Adapter<DailyHAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.daily_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position])
    }

    class ViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        fun bind(data: DailyData){
            itemView.findViewById<AppCompatTextView>(R.id.hist_card).apply {
                text = data.name
            }

            itemView.findViewById<AppCompatTextView>(R.id.hist_count).apply {
                text = data.count
            }

            // Role is read from App on every bind: role 5 shows distEarning, 4 shows mastEarning,
            // 2 shows userEarning and 1 shows brandEarning. For any other value, or when there is
            // no user, the profit view is left untouched.
            when(App.user()?.role){
                "5" -> {
                    itemView.findViewById<AppCompatTextView>(R.id.hist_profit).apply {
                        text = data.distEarning
                    }
                }
                "4" -> {
                    itemView.findViewById<AppCompatTextView>(R.id.hist_profit).apply {
                        text = data.mastEarning
                    }
                }
                "2" -> {
                    itemView.findViewById<AppCompatTextView>(R.id.hist_profit).apply {
                        text = data.userEarning
                    }
                }
                "1" -> {
                    itemView.findViewById<AppCompatTextView>(R.id.hist_profit).apply {
                        text = data.brandEarning
                    }
                }
            }

            itemView.findViewById<AppCompatTextView>(R.id.hist_total).apply {
                text = data.total
            }
        }
    }

}
