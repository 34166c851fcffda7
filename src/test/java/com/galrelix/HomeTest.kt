/*
 * Checks the home screen against the test server: the balance line and the drawer header follow
 * every change to the stored user, the news pager reloads on the refresh action and on resume, and
 * an error reply to a request shows the server's status message and then logs the user out.
 */
package com.galrelix

import androidx.appcompat.widget.Toolbar
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import com.galrelix.app.App
import com.galrelix.auth.AuthActivity
import com.galrelix.home.ScrollingActivity
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w360dp-h1600dp")
class HomeTest : AppTest() {
    /**
     * The balance view's texts come first, then those of the drawer header.
     */
    private fun shown(home: ScrollingActivity) = texts(home.findViewById(R.id.home_balance)) +
        texts(home.findViewById<NavigationView>(R.id.navigation).getHeaderView(0))

    @Test fun headerAndBalanceShowTheUserAndFollowEveryBalanceUpdate() {
        val home = home()
        assertEquals(listOf("BAL= 980000.0", "Demo Brand", "brand@demowallet.example", "980000.0"), shown(home))
        val sp = home.getSharedPreferences("auth_user", 0)
        for (balance in listOf("12.5", "7")) {
            // Stores a copy of the saved user JSON with only the balance changed, given as a
            // string.
            App.setUser(JSONObject(sp.getString("auth_user", "")!!).put("balance", balance).toString())
            settle()
            // Expected values use Double.toString, so "7" is shown as "7.0" and "12.5" stays
            // "12.5".
            val b = balance.toDouble().toString()
            assertEquals(listOf("BAL= $b", "Demo Brand", "brand@demowallet.example", b), shown(home))
        }
    }

    @Test fun newsPagerIsFilledAndRefreshed() {
        val home = home()
        val pager = home.findViewById<ViewPager>(R.id.news_pager)
        assertEquals(3, pager.adapter!!.count)
        assertEquals(listOf("Welcome", "Welcome to DemoWallet: cards, funds and reports in one place."),
            texts(pager).filter { it.startsWith("Welcome") })
        // The refresh is detected by identity, since the reloaded adapter has the same count of 3.
        val before = pager.adapter
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_refresh, 0)
        waitFor("news refresh") { pager.adapter !== before }
        assertEquals(3, pager.adapter!!.count)
        val shown = pager.adapter
        // Pausing then resuming the activity must set a new adapter again.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(home); callActivityOnResume(home) }
        waitFor("news after resume") { pager.adapter !== shown }
    }

    @Test fun errorResponseShowsItsStatusAndLogsOut() {
        val home = home()
        val sp = home.getSharedPreferences("auth_user", 0)
        // commit() writes the rejected token synchronously, before the next request reads it.
        sp.edit().putString("auth_user", JSONObject(sp.getString("auth_user", "")!!).put("tocken", "bogus").toString()).commit()
        // Opening the wallet sends a request with the bad token, which the server answers with
        // FAILURE.
        home.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.nav_wallet, 0)
        val dialog = alert("FAILURE")
        assertEquals("Your session has expired, please log in again", text(dialog, cn.pedant.SweetAlert.R.id.content_text))
        confirm(dialog)
        assertFalse(App.check())
        follow(home, AuthActivity::class.java)
    }
}
