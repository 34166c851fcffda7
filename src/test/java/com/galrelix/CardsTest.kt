/*
 * Drives the card screens through the home activity, end to end. Each test logs in with home(),
 * taps a category tile on the dashboard list, then reads or taps rows of the card list, the
 * purchase form and the detail dialog. A RecyclerView is always laid out in a fixed box before its
 * rows are read, so its children exist. A tap always waits for the wanted text and then settles
 * network calls. Assertions compare lists of visible texts, so they depend on layout order and on
 * the names, prices, balances and codes the backend serves for each login.
 */
package com.galrelix

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.galrelix.app.App
import com.galrelix.auth.AuthActivity
import com.galrelix.cards.CardDetailFragment
import com.galrelix.cards.DetailAdapter
import com.galrelix.home.ScrollingActivity
import com.google.android.material.navigation.NavigationView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Card list (CardListFragment), purchase (PurchaseFragment) and card detail (CardDetailFragment). */
class CardsTest : AppTest() {
    /**
     * The fragment currently in the container; the !! fails the test at once if none is attached.
     */
    private fun ScrollingActivity.screen(): Fragment = supportFragmentManager.findFragmentById(R.id.container)!!

    /**
     * Returns each laid-out row's visible texts in layout order; titles() takes the first one as
     * the row's title.
     */
    private fun rows(list: RecyclerView): List<List<String>> {
        // Robolectric creates no child views without a measure and layout pass. measure(0, 0)
        // passes UNSPECIFIED specs, and the 1000 by 4000 bounds are tall enough for every row
        // these tests expect.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    /** The card titles listed once the list holds [first] (none when [first] is empty). */
    private fun titles(home: ScrollingActivity, first: String): List<String> {
        val list = home.screen().requireView().findViewById<RecyclerView>(R.id.cards_rv)
        // Polls until an adapter is set and either [first] is among the first texts, or [first] is
        // empty and no row is bound. The empty case lets a test wait for a search that matches
        // nothing.
        waitFor("card $first") { list.adapter != null && rows(list).map { it[0] }.let { first in it || first == "" && it.isEmpty() } }
        return rows(list).map { it[0] }
    }

    private fun tap(home: ScrollingActivity, rv: Int, title: String) {
        val list = home.screen().requireView().findViewById<RecyclerView>(rv)
        // Matches [title] anywhere among a row's texts, not only as its first one; the click goes
        // to the first child that matches.
        waitFor("tile $title") { list.adapter != null && rows(list).any { title in it } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { title in texts(it) }.performClick()
        // Lets the request started by the click finish before the caller reads the next screen.
        settle()
    }

    /**
     * Searches only the fragment in the container, so ids that also exist in other screens are not
     * picked up.
     */
    private fun ScrollingActivity.view(id: Int): View = screen().requireView().findViewById(id)

    /**
     * Sets isChecked directly instead of clicking, so only the change of checked state reaches the
     * screen.
     */
    private fun pick(home: ScrollingActivity, size: Int) { (home.view(size) as RadioButton).isChecked = true }

    /** Opens [card] from the dashboard's [category], after checking the VOIP [size] radio if given. */
    private fun open(home: ScrollingActivity, category: String, card: String, size: Int? = null) {
        tap(home, R.id.cat_rv, category)
        // Must come after the category tap, since view() searches the screen that the tap opens.
        size?.let { pick(home, it) }
        tap(home, R.id.cards_rv, card)
    }

    /** Sets the quantity by taps on + and confirms the purchase. */
    private fun buy(home: ScrollingActivity, more: Int): CardDetailFragment {
        // Raises the counter by [more] from its current value. In purchaseKeepsQuantityInLimit...
        // the counter is at 0 after the decrements, so buy(home, 2) orders two and two voucher
        // rows come back.
        repeat(more) { home.view(R.id.increment).performClick() }
        home.view(R.id.purchase_buy).performClick()
        // The buy button raises a dialog titled "Are you sure!"; the purchase goes on only after
        // it is confirmed.
        confirm(alert("Are you sure!"))
        // Waits for the fragment tagged "detail", which appears once the purchase reply is
        // handled; the cast fails the test if another type holds that tag.
        waitFor("card detail") { home.supportFragmentManager.findFragmentByTag("detail") != null }
        settle()
        return home.supportFragmentManager.findFragmentByTag("detail") as CardDetailFragment
    }

    /**
     * The balance in three places: the home banner's first text, the drawer header's first text,
     * and App.user().balance. The last keeps two decimals, e.g. "397.00" beside "397.0".
     */
    private fun balances(home: ScrollingActivity) = listOf(texts(home.findViewById(R.id.home_balance))[0],
        texts(home.findViewById<NavigationView>(R.id.navigation).getHeaderView(0).findViewById(R.id.header_balance))[0], App.user()!!.balance)

    /**
     * VOIP shows the size radios and lists STANDARD and PLUS with no size checked. Each size radio
     * swaps the list, a refresh rebuilds it, and Gaming hides the radios.
     */
    @Test fun voipCardsAreListedBySizeAndRefreshed() {
        val home = home()
        tap(home, R.id.cat_rv, "VOIP")
        assertEquals(View.VISIBLE, home.view(R.id.sizes).visibility)
        assertEquals(listOf("VOIP STANDARD", "VOIP PLUS"), titles(home, "VOIP PLUS"))
        pick(home, R.id.size_1)
        assertEquals(listOf("VOIP MINI"), titles(home, "VOIP MINI"))
        (home.view(R.id.cards_rv) as RecyclerView).adapter = null
        home.view(R.id.card_refresh).performClick()
        assertEquals(listOf("VOIP MINI"), titles(home, "VOIP MINI"))
        pick(home, R.id.size_3)
        assertEquals(listOf("VOIP MAX"), titles(home, "VOIP MAX"))
        // Back returns to the dashboard; settle lets the pop finish before the next tap.
        home.onBackPressed(); settle()
        tap(home, R.id.cat_rv, "Gaming")
        assertEquals(View.GONE, home.view(R.id.sizes).visibility)
        assertEquals(listOf("GAME PASS 10"), titles(home, "GAME PASS 10"))
    }

    /**
     * Matching ignores case and accepts part of a name, e.g. "VoIP S" finds VOIP STANDARD. "mini"
     * finds nothing because VOIP MINI is not in the list shown with no size checked. An empty
     * query brings both cards back, and the same SearchView then filters the Gaming list.
     */
    @Test fun searchMatchesNamesAmongCardsOfTheCheckedSizeOrAllCards() {
        val home = home()
        tap(home, R.id.cat_rv, "VOIP")
        titles(home, "VOIP PLUS")
        val search = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("plus", false)
        assertEquals(listOf("VOIP PLUS"), titles(home, "VOIP PLUS"))
        search.setQuery("VoIP S", false)
        assertEquals(listOf("VOIP STANDARD"), titles(home, "VOIP STANDARD"))
        search.setQuery("mini", false)
        // titles(home, "") waits until the list has no rows.
        assertEquals(listOf<String>(), titles(home, ""))
        search.setQuery("", false)
        assertEquals(listOf("VOIP STANDARD", "VOIP PLUS"), titles(home, "VOIP PLUS"))
        home.onBackPressed(); settle()
        tap(home, R.id.cat_rv, "Gaming")
        titles(home, "GAME PASS 10")
        search.setQuery("pass", false)
        assertEquals(listOf("GAME PASS 10"), titles(home, "GAME PASS 10"))
    }

    /**
     * At 10.0 each, two taps on + give "2" and "20.0". Three taps on − stop at 0, not −1. Buying
     * at 0 raises a warning, and buying two lowers every shown balance to 397.
     */
    @Test fun purchaseKeepsQuantityInLimitAndLowersTheBalanceEverywhere() {
        val home = home("retailer", "retail123")
        open(home, "Gaming", "GAME PASS 10")
        // Counter and total texts, with null for one that shows no text.
        val shown = { listOf(R.id.counter, R.id.purchase_total).map { texts(home.view(it)).firstOrNull() } }
        assertEquals(listOf("Game Pass 10", "10 credits for the game store", "GP", "10.0", "1"), texts(home.screen().requireView()).take(5))
        repeat(2) { home.view(R.id.increment).performClick() }
        assertEquals(listOf("2", "20.0"), shown())
        repeat(3) { home.view(R.id.decrement).performClick() }
        assertEquals(listOf("0", "0.0"), shown())
        home.view(R.id.purchase_buy).performClick()
        val warning = alert("Warning")
        assertEquals("Please choose quantity atleast 1", text(warning, cn.pedant.SweetAlert.R.id.content_text))
        confirm(warning)
        val detail = buy(home, 2)
        assertEquals(listOf("BAL= 397.0", "397.0", "397.00"), balances(home))
        // Each voucher row shows the name, the price with two decimals, a label, and the code
        // split into blocks.
        assertEquals(listOf(listOf("Game Pass 10", "10.00", "Voucher Code : ", "GP123 4567 8901 23456"),
            listOf("Game Pass 10", "10.00", "Voucher Code : ", "GP654 3210 9876 54321")), rows(detail.requireView().findViewById(R.id.detail_rv)))
        detail.dismiss()
        // Opens the wallet through the drawer menu; the wait passes only once the wallet shows the
        // reduced balance.
        home.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.nav_wallet, 0)
        settle()
        waitFor("wallet balance from the server") { texts(home.view(R.id.wallet_balance)) == listOf("397.0") }
    }

    /**
     * shop2 holds 90.00. Five VOIP MAX need 100.00, i.e. 20.00 each, so the purchase is refused,
     * the refusal text is shown, and all three balances stay at 90.
     */
    @Test fun refusedPurchaseShowsTheReasonAndKeepsTheBalance() {
        val home = home("shop2", "shop2pass")
        open(home, "VOIP", "VOIP MAX", size = R.id.size_3)
        repeat(5) { home.view(R.id.increment).performClick() }
        assertEquals("5", texts(home.view(R.id.counter))[0])
        home.view(R.id.purchase_buy).performClick()
        confirm(alert("Are you sure!"))
        assertEquals("Insufficient balance: 100.00 needed, 90.00 available", text(alert("FAILURE"), cn.pedant.SweetAlert.R.id.content_text))
        assertEquals(listOf("BAL= 90.0", "90.0", "90.00"), balances(home))
    }

    @Test fun expiredSessionShowsTheServersReasonAndLogsOut() {
        val home = home()
        tap(home, R.id.cat_rv, "VOIP")
        titles(home, "VOIP PLUS")
        server.stop()
        // A new server instance on a new port, reached by setting backend.url again; the app has
        // not logged in to this instance.
        server = BackendServer(0).apply { start() }
        System.setProperty("backend.url", "http://127.0.0.1:${server.port}")
        home.view(R.id.card_refresh).performClick()
        val alert = alert("FAILURE")
        assertEquals("Your session has expired, please log in again", text(alert, cn.pedant.SweetAlert.R.id.content_text))
        confirm(alert)
        assertNull(App.user())
        // Drains every started intent and passes if any of them targeted AuthActivity, whatever
        // else was started before it.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.any { it.component?.className == AuthActivity::class.java.name })
    }

    /**
     * Covers the detail dialog: its voucher rows, sharing with no number (image files and a
     * chooser), sharing to a number with and without the chat app installed, and closing.
     */
    @Test fun cardDetailListsVouchersSharesThemAndCloses() {
        val home = home("retailer", "retail123")
        open(home, "VOIP", "VOIP STANDARD")
        val detail = buy(home, 1)
        val view = detail.requireView()
        assertEquals(listOf(listOf("VoIP Standard", "5.00", "Username : ", "7202000005", "Password : ", "pw25"),
            listOf("VoIP Standard", "5.00", "Username : ", "7202000006", "Password : ", "pw26")), rows(view.findViewById(R.id.detail_rv)))
        val started = { generateSequence { shadowOf(home).nextStartedActivity }.toList() }
        started() // drops what was started before
        view.findViewById<View>(R.id.about_share).performClick()
        // Sharing writes one JPEG per voucher under cacheDir/images, named by its index.
        assertEquals(listOf("card_0.jpg", "card_1.jpg"), File(home.cacheDir, "images").list()!!.sorted())
        // single fails if the click started no chooser or more than one.
        val chooser = started().single { it.action == Intent.ACTION_CHOOSER }
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, "image/*"), listOf(send.action, send.type))
        val authority = home.getString(R.string.provider)
        // The stream Uris reach the same files through the R.string.provider authority, in index
        // order.
        assertEquals((0..1).map { Uri.parse("content://$authority/images/card_$it.jpg") }, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))

        // With a number in the field, sharing goes to a VIEW intent for that number instead of the
        // chooser.
        view.findViewById<EditText>(R.id.whatsapp_number).setText("0500000004")
        view.findViewById<View>(R.id.about_share).performClick()
        // With no activity of that package able to take the VIEW intent, only a toast appears.
        assertEquals("No Whatsapp Installed in Phone", ShadowToast.getTextOfLatestToast())
        val whatsapp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(home.packageManager).addActivityIfNotPresent(whatsapp)
        // Registering com.whatsapp.Main with a DEFAULT-category VIEW filter for https lets the
        // package manager resolve the intent on the next click.
        shadowOf(home.packageManager).addIntentFilterForActivity(whatsapp,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        view.findViewById<View>(R.id.about_share).performClick()
        val chat = started().single { it.action == Intent.ACTION_VIEW }
        assertEquals(listOf("com.whatsapp", "api.whatsapp.com", "0500000004"), listOf(chat.`package`, chat.data!!.host, chat.data!!.getQueryParameter("phone")))
        // The message carries the last voucher's credentials, username 7202000006.
        assertTrue(chat.data!!.getQueryParameter("text")!!.contains("username: 7202000006\npassword: pw26"))

        // about_ok dismisses the dialog; settle lets the removal finish so the tag lookup returns
        // null.
        view.findViewById<View>(R.id.about_ok).performClick()
        settle()
        assertNull(home.supportFragmentManager.findFragmentByTag("detail"))
    }

    /**
     * Runs DetailAdapter alone in a bare activity, one voucher at a time. The voucher's username
     * is the code, and only the fourth argument is set, to "2".
     */
    @Test fun voucherCodesAreGroupedByTheirLength() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fun shown(code: String): String {
            val adapter = DetailAdapter(JSONArray().put(JSONObject().put("username", code).put("password", "")), "", "2", "", "")
            val holder = adapter.onCreateViewHolder(FrameLayout(activity), 0)
            adapter.onBindViewHolder(holder, 0)
            return holder.itemView.findViewById<TextView>(R.id.detail_pin).text.toString()
        }
        // Codes are split by length: 12 characters as 4-4-4, 14 as 3-4-4-3, 16 as 4-4-4-4, 18 as
        // 5-4-4-5. A 13-character code is shown unchanged, e.g. "551200000001" becomes "5512 0000
        // 0001".
        assertEquals(listOf("5512 0000 0001", "501 4000 0000 001", "5016 0000 0000 0001", "GP123 4567 8901 23456", "5513000000001"),
            listOf("551200000001", "50140000000001", "5016000000000001", "GP1234567890123456", "5513000000001").map(::shown))
    }
}
