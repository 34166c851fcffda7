/*
 * Shows one row per entry of a JSON array, with every row sharing the icon, name and rate given to
 * the constructor. onCreateViewHolder inflates detail_item, and onBindViewHolder passes the array
 * object at that position to ViewHolder.bind. bind loads the icon with Glide and then chooses one
 * of two layouts. When "password" is empty or null, it hides the username fields and shows
 * "username" as a voucher code grouped by getStructuredCard2. Otherwise it shows the username and
 * password unchanged.
 */
package com.galrelix.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrelix.R

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Arrays

import org.json.JSONArray
import org.json.JSONObject

class DetailAdapter(
    var json: JSONArray,
    var name: String,
    var type: String,
    var rate: String,
    var icon: String
) :
    RecyclerView.Adapter<DetailAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.detail_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * position runs from 0 to json.length() - 1, because getItemCount reports the array length.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cardNoJSONObject = json.optJSONObject(position)
        holder.bind(cardNoJSONObject, name, type, rate)
    }

    override fun getItemCount(): Int {
        return json.length()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cardNoJSONObject: JSONObject, name: String, type: String, rate: String) {
            // Glide fetches the image from a fixed base path plus icon and sizes it to 60x60
            // pixels. The placeholder shows until the load finishes.
            Glide.with(itemView)
                .load("http://cards.example/uploads/card/$icon")
                .apply(RequestOptions().placeholder(R.drawable.placeholder).override(60, 60))
                .into(itemView.findViewById<CircleImageView>(R.id.detail_icon))
            val detail_name = itemView.findViewById<AppCompatTextView>(R.id.detail_name)
            detail_name.text = name

            val detail_rate = itemView.findViewById<AppCompatTextView>(R.id.detail_rate)
            detail_rate.text = rate

            // isNull catches an explicit JSON null, which optString turns into the text "null"
            // rather than the empty fallback.
            if (cardNoJSONObject.optString("password", "") == "" || cardNoJSONObject.isNull("password")) {
                val detail_username_label = itemView.findViewById<AppCompatTextView>(R.id.detail_username_label)
                detail_username_label.visibility = View.GONE

                val detail_username = itemView.findViewById<AppCompatTextView>(R.id.detail_username)
                detail_username.visibility = View.GONE

                val detail_pin_label = itemView.findViewById<AppCompatTextView>(R.id.detail_pin_label)
                // The label is set on each bind because a recycled holder may still show "Password
                // : " from an earlier row.
                detail_pin_label.text = "Voucher Code : "

                val detail_pin = itemView.findViewById<AppCompatTextView>(R.id.detail_pin)
                detail_pin.text = getStructuredCard2(cardNoJSONObject.optString("username"))

            } else {
                // Holders are recycled, so this branch must undo the GONE visibility and label
                // text that the voucher branch may have left behind.
                itemView.findViewById<AppCompatTextView>(R.id.detail_username_label).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.detail_pin_label).text = "Password : "
                val detail_username = itemView.findViewById<AppCompatTextView>(R.id.detail_username)
                detail_username.visibility = View.VISIBLE
                detail_username.text = cardNoJSONObject.optString("username")

                val detail_pin = itemView.findViewById<AppCompatTextView>(R.id.detail_pin)
                detail_pin.text = cardNoJSONObject.optString("password")
            }
        }

        // Splits the code into space-separated groups chosen by its length; other lengths are returned unchanged.
        fun getStructuredCard2(str: String): String {
            // rest shrinks by each group's length as the loop consumes the code from the front.
            var rest = str
            val listOfSplits: MutableList<Int> = ArrayList()
            // Each pattern sums to the length that selects it, so the loop uses up the whole
            // string and substring never runs past the end. For example, 15 characters
            // "ABCDEFGHIJKLMNO" with 3,4,1,4,3 gives "ABC DEFG H IJKL MNO".
            when (str.length) {
                10 -> {
                    listOfSplits.addAll(
                        Arrays.asList(5, 5)
                    )
                }
                11 -> {
                    listOfSplits.addAll(
                        Arrays.asList(4, 3, 4)
                    )
                }
                12 -> {
                    listOfSplits.addAll(
                        Arrays.asList(4, 4, 4)
                    )
                }
                14 -> {
                    listOfSplits.addAll(
                        Arrays.asList(3, 4, 4, 3)
                    )
                }
                15 -> {
                    listOfSplits.addAll(
                        Arrays.asList(3, 4, 1, 4, 3)
                    )
                }
                16 -> {
                    listOfSplits.addAll(
                        Arrays.asList(4, 4, 4, 4)
                    )
                }
                17 -> {
                    listOfSplits.addAll(
                        Arrays.asList(4, 4, 1, 4, 4)
                    )
                }
                18 -> {
                    listOfSplits.addAll(
                        Arrays.asList(5, 4, 4, 5)
                    )
                }
                19 -> {
                    listOfSplits.addAll(
                        Arrays.asList(5, 4, 1, 4, 5)
                    )
                }
                20 -> {
                    listOfSplits.addAll(
                        Arrays.asList(5, 5, 5, 5)
                    )
                }
            }
            val li = ArrayList<String>()
            // Each pass cuts the next group off the front of rest, keeping groups in their
            // original order.
            for (i in listOfSplits.indices) {
                // Prints the remaining text to standard output before and after each cut.
                println("b-$rest")
                val part = rest.substring(0, listOfSplits[i])
                li.add(part)
                rest = rest.substring(listOfSplits[i], rest.length)
                println("a-$rest")
            }
            var final = li.joinToString(" ")
            // A length outside the table, such as 13 or 0, leaves no groups, so the code is
            // returned unchanged.
            if (li.size == 0) {
                final = str
            }
            println("final2$final")
            return final
        }


    }
}
