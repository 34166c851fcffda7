/*
 * Turns a JSON array of news entries into ViewPager pages, one page per array element.
 * instantiateItem inflates a news_item view and fills its text and title from the entry. When the
 * entry has a card object, it is parsed into a Card with Gson, its icon is loaded with Glide, its
 * name replaces the title, and a tap opens a PurchaseFragment. The fields json and card are
 * overwritten on every page build, so they follow the page the pager created last, not the one on
 * screen.
 */
package com.galrelix.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.cards.PurchaseFragment
import com.galrelix.pojos.Card

import org.json.JSONArray
import org.json.JSONObject

class NewsAdapter(val context: Context, val news: JSONArray) : PagerAdapter() {
    lateinit var json: JSONObject
    var card: Card? = null

    /**
     * Each array element is one page, so an empty array gives a pager with no pages.
     */
    override fun getCount(): Int {
        return news.length()
    }

    /**
     * Pages are keyed by their own view, which is the value instantiateItem returns.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a null root, the layout_ attributes on the root of news_item are not applied; the
        // container sizes the page itself.
        val itemView = inflater.inflate(R.layout.news_item, null)

        json = news.optJSONObject(position)

        val txt = itemView.findViewById<AppCompatTextView>(R.id.news_text)
        txt.text = json.optString("news")
        itemView.findViewById<AppCompatTextView>(R.id.news_title).text = json.optString("title")

        val image = json.optString("image", "")
        if (image != "") {

        }

        // Skips the card block when the key is missing, holds JSON null or holds an empty string.
        if (!json.isNull("card") && json.opt("card") != "") {
            val json1 = json.optJSONObject("card").toString()
            val parsed = Gson().fromJson(json1, Card::class.java)
            card = parsed
            if (parsed != null) {
                // The placeholder shows until the image arrives, and the image is decoded at 60 by
                // 60 pixels.
                Glide.with(context).load("http://demowallet.example/uploads/card/" + parsed.icon)
                    .apply(RequestOptions().placeholder(R.drawable.news).override(60, 60))
                    .into(itemView.findViewById<ImageView>(R.id.news_icon))
                itemView.findViewById<AppCompatTextView>(R.id.news_title).text = parsed.name
                // Each page opens the card it was built with
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        App.replaceFragment(PurchaseFragment.newInstance(parsed))
                    }

                })
            }
        } else {
            // Clears a card left over from an earlier page, so card is null for entries without
            // one.
            card = null
        }

        // destroyItem removes this same view, found through the returned object.
        container.addView(itemView, 0)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * 1f makes each page fill the full pager width.
     */
    override fun getPageWidth(position: Int): Float {
        return 1f
    }
}
