/*
 * Shows a JSON array of card groups as a RecyclerView list, with one dash_item2 row per array
 * entry showing its name, its "descrption" text and an optional icon loaded through Glide. Tapping
 * a row replaces the current fragment with a CardListFragment built from that entry's type, id and
 * name. The adapter reads the array held in dash directly, so the item count and the bound data
 * follow whatever array is currently assigned.
 */
package com.galrelix.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.cards.CardListFragment
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONArray
import org.json.JSONObject

class DashAdapter(var dash: JSONArray) : RecyclerView.Adapter<DashAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.dash_item2, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The count comes from the array length, so every position passed to onBindViewHolder is a
        // valid index for optJSONObject.
        return dash.length()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(dash.optJSONObject(position))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(card: JSONObject) {
            itemView.findViewById<AppCompatTextView>(R.id.card_title).text = card.optString("name")
            itemView.findViewById<AppCompatTextView>(R.id.card_title_arabic).text = card.optString("descrption")
            // The icon is requested only when the entry has a non-empty "icon" value; otherwise
            // Glide is not called for this row.
            if (card.optString("icon", "") != "")
                Glide.with(itemView).load("http://paydesk.example/uploads/card/" + card.optString("icon", ""))
                    .apply(RequestOptions().placeholder(R.drawable.icon))
                    .into(itemView.findViewById<CircleImageView>(R.id.card_icon))
            itemView.setOnClickListener{
                App.replaceFragment(CardListFragment.newInstance(card.optString("type"), card.optString("id"), card.optString("name")))
            }
        }

    }

}
