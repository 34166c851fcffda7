/*
 * Shows cards in a RecyclerView and filters them by name and by a numeric size. The full list
 * stays in cards, while filtered_cards holds what is shown and is what getItemCount and
 * onBindViewHolder read. The filter builds a new list in performFiltering and publishResults swaps
 * it in and redraws. A size of 0 means no size limit; otherwise only cards whose sizeType equals
 * the size as text are kept.
 */
package com.galrelix.cards

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.pojos.Card
import kotlinx.android.synthetic.main.card_item.view.*

class CardAdapter(var cards: ArrayList<Card>, var rv: RecyclerView, var size: Int) : RecyclerView.Adapter<CardAdapter.ViewHolder>(), Filterable {
    // With size 3 only cards whose sizeType is "3" show at start; with 0 this is the cards list
    // itself, not a copy.
    var filtered_cards: ArrayList<Card> = if (size != 0) getSized(size) else cards

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.card_item, parent, false)
        return ViewHolder(view)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // A null or empty query shows every card allowed by the current size, as at start.
                val filteredList: ArrayList<Card> = if (constraint == null || constraint.isEmpty()) {
                    val sized = if (size != 0) {
                        getSized(size)
                    } else {
                        cards
                    }
                    Log.w("filter", sized.toString())
                    sized
                } else {
                    val matches = ArrayList<Card>()
                    for (card in cards) {
                        // Name matching ignores case; with a size other than 0 a match must also
                        // have a sizeType equal to size as text.
                        if (card.name.toLowerCase().contains(constraint.toString().toLowerCase()) && (size == 0 || card.sizeType.equals(size.toString()))) {
                            matches.add(card)
                        }
                    }
                    Log.w("filter2", matches.toString())
                    matches
                }
                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults
            }
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results != null) {
                    // The cast holds because performFiltering always stores an ArrayList of Card
                    // in values.
                    filtered_cards = results.values as ArrayList<Card>
                    Log.w("filter3", filtered_cards.toString())
                    notifyDataSetChanged()
                }
            }
        }
    }

    // Returns cards itself when size is 0, otherwise a new list; size 12 keeps only cards whose
    // sizeType is exactly "12".
    public fun getSized(size: Int): ArrayList<Card> {
        if (size == 0) {
            return cards
        } else {
            return ArrayList(cards.filter { it.sizeType.equals(size.toString()) })
        }
    }

    // Only stores the size, so the shown list changes at the next filter run, not at once.
    public fun setVOIPSize(size: Int) {
        this.size = size
    }

    override fun getItemCount(): Int {
        return filtered_cards.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(filtered_cards[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(card: Card) {
            itemView.apply {
                // Icons load at 80 by 80 pixels, with the app icon drawable shown until each
                // loads.
                val requestOptions = RequestOptions().placeholder(R.drawable.icon).override(80, 80)
                // load image into ImageView
                Glide.with(this).load("http://payments.example/uploads/card/" + card.icon).apply(requestOptions).into(card_icon)
                card_title.text = card.name.toUpperCase()
                card_text.text = card.description
                card_rate.text = card.rate
                // Tapping a row opens the purchase screen for that card.
                setOnClickListener {
                    App.replaceFragment(PurchaseFragment.newInstance(card))
                }
            }
        }
    }
}
