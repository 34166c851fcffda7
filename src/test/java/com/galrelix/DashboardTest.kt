/*
 * Drives the home screen's category dashboard in Robolectric against the test server, reading each
 * RecyclerView by laying it out and collecting the texts of its child views. The rows and tap
 * helpers look up the list on whatever fragment is currently in R.id.container, so after a tap or
 * back press they read the new screen. The tests cover the user header and the category tiles,
 * where each tile leads (a card list, purchase history or sub-categories), the sub-category
 * refresh, and leaving a screen before its reply arrives.
 */
package com.galrelix

import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.cards.CardListFragment
import com.galrelix.dashboard.DashFragment
import com.galrelix.history.PHistoryFragment
import com.galrelix.home.ScrollingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Dashboard (CatFragment) and sub-categories (DashFragment), reached from home. */
class DashboardTest : AppTest() {
    /**
     * The non-null assertion throws if the container holds no fragment, so a missing screen fails
     * the test at the lookup.
     */
    private fun ScrollingActivity.screen(): Fragment = supportFragmentManager.findFragmentById(R.id.container)!!

    private fun rows(list: RecyclerView): List<List<String>> {
        // Forces a layout pass so the children match the adapter's current items before they are
        // read; only rows that fit in the 4000-pixel height get views and are returned.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    /** The rows of the list [rv] on the current screen, once it has [first]. */
    private fun rows(home: ScrollingActivity, rv: Int, first: String): List<List<String>> {
        val list = home.screen().requireView().findViewById<RecyclerView>(rv)
        // The condition uses list membership, so [first] must equal one whole text of a row, not
        // just a part of it.
        waitFor("row $first") { list.adapter != null && rows(list).any { first in it } }
        // Lays out again, so the returned rows are the ones present after the wait.
        return rows(list)
    }

    /** Taps the tile titled [title] in the list [rv] of the current screen. */
    private fun tap(home: ScrollingActivity, rv: Int, title: String) {
        // Called only for its wait, so the tile exists before it is searched for and clicked.
        rows(home, rv, title)
        val list = home.screen().requireView().findViewById<RecyclerView>(rv)
        (0 until list.childCount).map { list.getChildAt(it) }.first { title in texts(it) }.performClick()
        // Lets the fragment transaction started by the click finish before the caller reads
        // home.screen().
        settle()
    }

    @Test fun dashboardShowsTheUserAndTheCategories() {
        val home = home("retailer", "retail123")
        val tiles = rows(home, R.id.cat_rv, "VOIP")
        // Each view contributes its first text, in the order name, mobile, balance, due.
        assertEquals(listOf("Rami Retailer", "0500000004", "417.0", "300.0"),
            listOf(R.id.name, R.id.mobile, R.id.balance, R.id.due).map { texts(home.screen().requireView().findViewById(it))[0] })
        assertEquals(listOf(listOf("VOIP", "بطاقات الاتصال"), listOf("Mobile Recharge", "شحن الجوال"),
            listOf("Gaming", "ألعاب"), listOf("My Purchases", "مشترياتي")), tiles)
    }

    @Test fun aCategoryOpensCardsHistoryOrSubCategories() {
        val home = home()
        tap(home, R.id.cat_rv, "Gaming")
        val cards = home.screen() as CardListFragment
        // The Gaming tile opens the card list with type "3" and sub_type "0", both as strings.
        assertEquals(listOf("3", "0"), listOf(cards.type, cards.sub_type))
        assertEquals(listOf("GAME PASS 10", "10 credits for the game store", "10.00"), rows(home, R.id.cards_rv, "GAME PASS 10")[0])
        // The back press returns to the dashboard, so the next tap finds cat_rv again.
        home.onBackPressed(); settle()
        tap(home, R.id.cat_rv, "My Purchases")
        assertTrue(home.screen() is PHistoryFragment)
        home.onBackPressed(); settle()
        tap(home, R.id.cat_rv, "Mobile Recharge")
        assertTrue(home.screen() is DashFragment)
    }

    @Test fun subCategoriesLoadRefreshAndOpenTheirCards() {
        val home = home()
        tap(home, R.id.cat_rv, "Mobile Recharge")
        val dash = home.screen().requireView()
        val subs = listOf(listOf("Operator A", "Prepaid recharge of Operator A"), listOf("Operator B", "Prepaid recharge of Operator B"))
        assertEquals("Mobile Recharge", texts(dash.findViewById(R.id.dash_title))[0])
        assertEquals(subs, rows(home, R.id.dash_rv, "Operator B"))
        // Clearing the adapter makes the following rows call wait until the refresh sets a new
        // adapter, so the repeated assertion proves the list was reloaded.
        dash.findViewById<RecyclerView>(R.id.dash_rv).adapter = null
        dash.findViewById<View>(R.id.dash_refresh).performClick()
        assertEquals(subs, rows(home, R.id.dash_rv, "Operator B"))
        tap(home, R.id.dash_rv, "Operator B")
        assertEquals("Operator B", texts(home.screen().requireView().findViewById(R.id.card_list_title))[0])
        assertEquals(listOf(listOf("OPERATOR B 5", "Recharge 5", "5.00")), rows(home, R.id.cards_rv, "OPERATOR B 5"))
    }

    @Test fun leavingBeforeTheReplyKeepsTheAppRunning() {
        val home = home()
        for (tile in listOf("Gaming", "Mobile Recharge")) {
            val tiles = home.screen().requireView().findViewById<RecyclerView>(R.id.cat_rv)
            // rows(tiles) lays the list out first so the tile's view exists before it is clicked
            // inside leaveBeforeReply.
            leaveBeforeReply(home) { rows(tiles); (0 until tiles.childCount).map { tiles.getChildAt(it) }.first { tile in texts(it) }.performClick() }
        }
        val again = Robolectric.buildActivity(ScrollingActivity::class.java)
        // setup() runs the activity's start, which issues the dashboard's own request inside
        // leaveBeforeReply.
        leaveBeforeReply(again.get()) { again.setup() } // the dashboard itself
    }
}
