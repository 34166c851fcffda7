/*
 * Tests the history screens opened from the navigation drawer (purchases, earnings, daily sales,
 * funds and dues), each a RecyclerView with a summary line in R.id.title. open picks the drawer
 * item and waits for the list's adapter. rows flattens each row to one string with its date-time
 * stamp removed, so expectations do not depend on when the data was created. scrollToEnd pages
 * through a list at a fixed size, and pickDate and filterTo drive the date pickers and the filter
 * button. The earnings test first buys cards directly over HTTP so that the list spans ten pages.
 */
package com.galrelix

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.history.EHistoryFragment
import com.galrelix.history.PHistoryFragment
import com.galrelix.home.ScrollingActivity
import com.google.android.material.navigation.NavigationView
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

class HistoryTest : AppTest() {
    private fun open(home: ScrollingActivity, item: Int): RecyclerView {
        home.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(item, 0)
        settle()
        // history_rv is looked up on the activity, so it is the list of whichever history screen
        // was just opened.
        val rv = home.findViewById<RecyclerView>(R.id.history_rv)
        waitFor("history rows") { rv.adapter != null }
        return rv
    }

    /** The visible texts of every row, one string per row, timestamps left out. */
    private fun rows(rv: RecyclerView): List<String> {
        // The 100000-pixel height lets every loaded row get a view, unlike the short layout used
        // in scrollToEnd.
        rv.measure(0, 0); rv.layout(0, 0, 320, 100000)
        // The regex drops a ten-character run of digits and hyphens, a space, an eight-character
        // run of digits and colons and its trailing space, the shape of a yyyy-MM-dd HH:mm:ss
        // stamp.
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString(" ").replace(Regex("[-0-9]{10} [:0-9]{8} "), "") }
    }

    private fun title(home: ScrollingActivity) = home.findViewById<TextView>(R.id.title).text.toString()

    /** Scrolls to the end of the list, as a user does, until no further page comes; the list stays where it was scrolled to. */
    private fun scrollToEnd(rv: RecyclerView, loading: () -> Boolean) {
        // Starting at -1 makes the loop run at least once.
        var n = -1
        // The loop ends when a whole pass adds no items, so the item count before and after the
        // scroll are equal.
        while (n != rv.adapter!!.itemCount) {
            n = rv.adapter!!.itemCount
            // An exact 320x470 size shows about a screenful, so scrolling moves the list rather
            // than showing every row.
            rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 320, 470)
            // Scrolling far past the end reaches the last item, which is where the list is
            // expected to ask for its next page.
            rv.scrollBy(0, 1000000)
            settle()
            // Waits on the fragment's own isLoading flag, passed in by the caller.
            waitFor("page") { !loading() }
            rv.layout(0, 0, 320, 470)
            // A zero first visible position after the new page arrives means the list was reset to
            // its top.
            check((rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0) { "the list went back to its top" }
        }
    }

    private fun pickDate(home: ScrollingActivity, field: Int, date: LocalDate) {
        home.findViewById<View>(field).performClick()
        // Takes the dialog the click just opened; the cast fails if it is not a date picker.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so March (monthValue 3) is passed as 2.
        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** Filters the list to the one day [day]. */
    private fun filterTo(home: ScrollingActivity, day: LocalDate) {
        pickDate(home, R.id.from, day)
        pickDate(home, R.id.to, day)
        // No settle here; callers wait on the title or the rows themselves.
        home.findViewById<View>(R.id.filter).performClick()
    }

    @Test fun purchasesListPagesOnScrollAndPrintOpensTheVouchers() {
        val home = home("retailer", "retail123")
        val rv = open(home, R.id.nav_purchases)
        assertEquals("Total: 83.00 | Count: 17 | Profit: 0.83", title(home))
        // Only the first page of ten rows is loaded, while the summary counts 17.
        assertEquals(10, rows(rv).size)
        assertEquals("VoIP Mini Rami Retailer 2.0 2.0 Count :  1 419.0 417.0 Print", rows(rv)[0])
        rv.getChildAt(0).findViewById<View>(R.id.hist_print).performClick()
        waitFor("card detail") { home.supportFragmentManager.findFragmentByTag("detail") != null }
        settle()
        val detail = (home.supportFragmentManager.findFragmentByTag("detail") as DialogFragment).requireView()
        assertEquals(listOf("VoIP Mini 2.00 Username :  7101000004 Password :  pw14"), rows(detail.findViewById(R.id.detail_rv)))
        detail.findViewById<View>(R.id.about_ok).performClick()
        scrollToEnd(rv) { (home.supportFragmentManager.findFragmentById(R.id.container) as PHistoryFragment).isLoading }
        // Paging ends with 12 items in the adapter.
        assertEquals(12, rv.adapter!!.itemCount)
    }

    @Test fun filterShowsOnlyTheChosenDaysEvenAfterAPagedFirstLoad() {
        val home = home("retailer", "retail123")
        val rv = open(home, R.id.nav_purchases)
        // The day is relative to today, so the expectations hold whatever day the test runs.
        val day = LocalDate.now().minusDays(9)
        filterTo(home, day)
        assertEquals(day.toString(), home.findViewById<TextView>(R.id.from).text.toString())
        // The filtered reply arrives asynchronously, so the test waits on the title's prefix
        // before reading the rows.
        waitFor("filtered") { title(home).startsWith("Total: 9.00") }
        settle()
        assertEquals("Total: 9.00 | Count: 3 | Profit: 0.11", title(home))
        assertEquals(listOf("Operator A 5 Rami Retailer 5.0 5.0 Count :  1 496.0 491.0 Print",
            "VoIP Mini Rami Retailer 2.0 4.0 Count :  2 500.0 496.0 Print"), rows(rv))
        // No purchases match tomorrow, so the list empties.
        filterTo(home, LocalDate.now().plusDays(1))
        waitFor("no rows") { rows(rv).isEmpty() }
    }

    @Test fun earningsPagePastPageNine() {
        val http = OkHttpClient()
        // Posts a form-encoded request to the test server with the token header and parses the
        // reply as JSON; body!! fails the test on an empty body.
        fun post(path: String, token: String, vararg form: Pair<String, String>) = http.newCall(Request.Builder()
            .url("http://127.0.0.1:${server.port}/api/v2/$path").header("token", token)
            .post(FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()).build())
            .execute().use { JSONObject(it.body!!.string()) }
        // The login reply carries the token under the field "tocken".
        val token = post("login", "", "username" to "brand", "password" to "brand123").getJSONObject("user").getString("tocken")
        // 14 seed purchases + 82 = 96 rows: ten pages, the last one asked for as page=10
        repeat(82) { assertEquals("SUCCESS", post("card/buy", token, "card" to "5", "quantity" to "1").getString("status")) }
        val home = home("brand", "brand123")
        val rv = open(home, R.id.nav_earnings)
        // The screen opens with only the first page of ten rows.
        assertEquals(10, rv.adapter!!.itemCount)
        scrollToEnd(rv) { (home.supportFragmentManager.findFragmentById(R.id.container) as EHistoryFragment).isLoading }
        // After paging, all 96 rows are loaded.
        assertEquals(96, rv.adapter!!.itemCount)
        assertEquals("Operator A 5 Demo Brand 5.0 5.0 Count :  1 Earned: 0.25 979595.0 979590.0", rows(rv)[0])
    }

    @Test fun dailyShowsTodaysSalesPerCard() {
        val home = home()
        val rv = open(home, R.id.nav_daily)
        assertEquals("Count: 4 | Profit: 0.81 | Total: 17.00", title(home))
        // Each daily row reads card name, count, profit and total.
        assertEquals(listOf("VoIP Mini 1 0.16 2.00", "Operator A 5 2 0.25 10.00", "VoIP Standard 1 0.40 5.00"), rows(rv))
        filterTo(home, LocalDate.now().plusDays(1))
        waitFor("no rows") { rows(rv).isEmpty() }
    }

    @Test fun fundsShowReceivedOrTransferredByTheRadio() {
        val home = home("distributor", "dist1234")
        val rv = open(home, R.id.nav_funds)
        assertEquals("Total: 5000.00", title(home))
        assertEquals(listOf("Mona Master 5000.0 0.0 5000.0"), rows(rv))
        // Checking the debit radio and filtering switches the list from received to transferred
        // funds.
        home.findViewById<RadioButton>(R.id.debit).isChecked = true
        home.findViewById<View>(R.id.filter).performClick()
        // The title changes only when the new reply arrives.
        waitFor("transferred") { title(home) == "Total: 600.00" }
        settle()
        assertEquals(listOf("Sara Shop 100.0 4500.0 4400.0", "Rami Retailer 500.0 5000.0 4500.0"), rows(rv))
    }

    @Test fun dueShowsTheDuesOfMyUsers() {
        val home = home("distributor", "dist1234")
        val rv = open(home, R.id.nav_due)
        assertEquals("Total: 300.00", title(home))
        assertEquals(listOf("Rami Retailer DUE2 0.00 200.00 500.00 500.00 300.00", "Rami Retailer DUE1 500.00 0.00 500.00 0.00 500.00"), rows(rv))
    }

    @Test fun leavingBeforeTheReplyKeepsTheAppRunning() {
        val home = home()
        for (item in listOf(R.id.nav_purchases, R.id.nav_earnings, R.id.nav_daily, R.id.nav_funds, R.id.nav_due))
            // Each drawer item is opened from the same activity, with leaveBeforeReply wrapping
            // the selection.
            leaveBeforeReply(home) { home.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(item, 0) }
    }
}
