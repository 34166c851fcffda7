/*
 * Exercises the wallet screen as the brand and distributor accounts. It covers listing users with
 * balance and due, changing a package, searching, creating a user through sign-up and logging in
 * as that user, credit deposits and payments against the due, and leaving before a reply arrives.
 * The helpers open drawer items, wait until the progress dialog is gone, and lay out the user list
 * by hand so its rows can be read as views.
 */
package com.galrelix

import android.view.View
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.galrelix.auth.SignUpFragment
import com.galrelix.home.ScrollingActivity
import com.galrelix.wallet.DepositFragment
import com.galrelix.wallet.WalletFragment
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class WalletTest : AppTest() {
    private fun open(home: ScrollingActivity, item: Int) {
        home.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(item, 0)
        settle()
    }

    /**
     * The fragment now in the main container, used to check which screen the app switched to.
     */
    private fun current(home: ScrollingActivity) = home.supportFragmentManager.findFragmentById(R.id.container)

    /** Waits until the progress dialog of the last request is gone. */
    private fun loaded() = waitFor("reply") { ShadowDialog.getLatestDialog()?.isShowing != true }

    /**
     * Waits for the list reply, because loaded only works while the latest dialog is the request's
     * progress dialog.
     */
    private fun wallet(home: ScrollingActivity) = open(home, R.id.nav_wallet).also { loaded() }

    /**
     * Asks the server for the list again, so later checks see stored values rather than local
     * edits.
     */
    private fun refresh(home: ScrollingActivity) = home.findViewById<View>(R.id.wallet_refresh).performClick().also { loaded() }

    private fun content(title: String) = text(alert(title), cn.pedant.SweetAlert.R.id.content_text)

    /**
     * The recycler is measured and given a 4000 px tall layout so it creates a child for every
     * row; it only creates rows that fit its height, so a small height would drop rows.
     */
    private fun rows(home: ScrollingActivity): List<View> {
        val rv = home.findViewById<RecyclerView>(R.id.wallet_rv)
        rv.measure(0, 0); rv.layout(0, 0, 320, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * first throws if no row shows that name, which fails the test at the lookup.
     */
    private fun row(home: ScrollingActivity, name: String) = rows(home).first { it.findViewById<TextView>(R.id.user_name).text == name }

    /**
     * Each row becomes its name, balance and due joined by spaces, for example "name 15000.0
     * 0.00".
     */
    private fun rowTexts(home: ScrollingActivity) = rows(home).map { r ->
        listOf(R.id.user_name, R.id.user_balance, R.id.user_due).joinToString(" ") { r.findViewById<TextView>(it).text }
    }

    @Test fun walletListsMyUsersAndUpdatesTheirPackage() {
        val home = home("brand", "brand123")
        wallet(home)
        assertEquals("980000.0", home.findViewById<TextView>(R.id.wallet_balance).text.toString())
        assertEquals(listOf("Mona Master 15000.0 0.00"), rowTexts(home))
        val spinner = row(home, "Mona Master").findViewById<Spinner>(R.id.spinner)
        assertEquals("Platinum", spinner.selectedItem)
        // Index 2 is the Gold package, as the success message below confirms.
        spinner.setSelection(2)
        row(home, "Mona Master").findViewById<View>(R.id.user_update_package).performClick()
        confirm(alert("are you sure!"))
        assertEquals("Package Gold set for Mona Master", content("SUCCESS"))
        refresh(home)
        // After a refresh the spinner must come back as Gold, so the package was stored on the
        // server.
        assertEquals("Gold", row(home, "Mona Master").findViewById<Spinner>(R.id.spinner).selectedItem)
    }

    /**
     * Search must match names regardless of case, part of an email, or a full mobile number; an
     * empty query brings back both users in list order.
     */
    @Test fun searchFiltersMyUsersByNameEmailOrMobile() {
        val home = home("distributor", "dist1234")
        wallet(home)
        val search = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        fun find(query: String): List<String> {
            // The query is set without submitting, so filtering has to follow the text change;
            // settle lets it run.
            search.setQuery(query, false)
            settle()
            return rows(home).map { it.findViewById<TextView>(R.id.user_name).text.toString() }
        }
        assertEquals(listOf("Sara Shop"), find("sara"))
        assertEquals(listOf("Sara Shop"), find("Sara"))
        assertEquals(listOf("Rami Retailer"), find("retail@"))
        assertEquals(listOf("Sara Shop"), find("0500000005"))
        assertEquals(listOf("Rami Retailer", "Sara Shop"), find(""))
    }

    @Test fun signUpChecksFieldsAndTheNewUserCanLogIn() {
        val home = home("distributor", "dist1234")
        wallet(home)
        home.findViewById<View>(R.id.wallet_create).performClick()
        settle()
        // A distributor may only create retailers, so only the retailer choice is visible.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(R.id.s_master, R.id.s_dist, R.id.s_retailer).map { home.findViewById<View>(it).visibility })
        assertTrue(current(home) is SignUpFragment)
        fun submit() = home.findViewById<View>(R.id.signup).performClick()
        fun error() = home.findViewById<TextView>(R.id.user_name).error?.toString()
        type(home, R.id.s_name, "Ned")
        submit()
        assertEquals("Invalid Name", error())
        // A nine-digit mobile is rejected below, while the ten-digit one typed next passes local
        // checks.
        listOf(R.id.s_name to "Nadia Newshop", R.id.s_uname to "retailer", R.id.s_email to "nadia@shop.example", R.id.s_mobile to "050000009")
            .forEach { type(home, it.first, it.second) }
        submit()
        assertEquals("Invalid Mobile", error())
        type(home, R.id.s_mobile, "0500000009")
        type(home, R.id.s_password, "pass5")
        submit()
        // The taken username is refused by the server, not by the form, so it comes back as a
        // FAILURE alert.
        assertEquals("Username retailer is already taken", content("FAILURE"))
        confirm(alert("FAILURE"))
        type(home, R.id.s_uname, "nadia")
        submit()
        assertEquals("New User has created", content("Success"))
        confirm(alert("Success"))
        settle()
        // After the success alert is dismissed, the app returns to the wallet list.
        assertTrue(current(home) is WalletFragment)
        refresh(home)
        // The new user is listed last, with zero balance and due.
        assertEquals("Nadia Newshop 0.0 0.00", rowTexts(home).last())

        open(home, R.id.nav_logout)
        confirm(alert("are you sure!"))
        val nadia = home("nadia", "pass5")
        assertEquals("Nadia Newshop", nadia.findViewById<TextView>(R.id.header_name).text.toString())
        wallet(nadia)
        // The new retailer logs in and does not get the create button.
        assertEquals(View.GONE, nadia.findViewById<View>(R.id.wallet_create).visibility)
    }

    @Test fun depositAndPaymentChangeBalancesAndDues() {
        val home = home("distributor", "dist1234")
        wallet(home)
        row(home, "Rami Retailer").findViewById<View>(R.id.user_deposit).performClick()
        settle()
        assertTrue(current(home) is DepositFragment)
        // The deposit form hides the payment field, and the payment form below hides the amount
        // field.
        assertEquals(View.GONE, home.findViewById<View>(R.id.deposit_payment_layout).visibility)
        home.findViewById<RadioButton>(R.id.deposit_credit).isChecked = true
        type(home, R.id.deposit_amount, "50")
        home.findViewById<View>(R.id.deposit_deposit).performClick()
        assertEquals("to deposit 50 to Rami Retailer", content("Are you sure!"))
        confirm(alert("Are you sure!"))
        assertEquals("50.00 deposited to Rami Retailer on credit", content("SUCCESS"))
        confirm(alert("SUCCESS"))
        settle()
        // The home balance is the distributor's own balance after giving 50 on credit.
        assertEquals("BAL= 4345.0", home.findViewById<TextView>(R.id.home_balance).text.toString())
        refresh(home)
        assertEquals(listOf("Rami Retailer 467.0 350.00", "Sara Shop 90.0 0.00"), rowTexts(home))

        fun pay(amount: String, status: String): String {
            row(home, "Rami Retailer").findViewById<View>(R.id.user_payment).performClick()
            settle()
            assertEquals(View.GONE, home.findViewById<View>(R.id.deposit_amount_layout).visibility)
            type(home, R.id.deposit_payment, amount)
            home.findViewById<View>(R.id.deposit_deposit).performClick()
            confirm(alert("Are you sure!"))
            return content(status).also { confirm(alert(status)); settle() }
        }
        // A payment of 400 is refused because it exceeds the due of 350.00; a payment of 100 then
        // leaves 350.00 − 100 = 250.00.
        assertEquals("Payment is more than the due of 350.00", pay("400", "FAILURE"))
        assertEquals("Payment of 100.00 received from Rami Retailer", pay("100", "SUCCESS"))
        refresh(home)
        assertEquals("Rami Retailer 467.0 250.00", rowTexts(home).first())
    }

    /**
     * Holding the server's lock delays the wallet reply until after the screen has been popped;
     * the test passes if the late reply does not crash the app.
     */
    @Test fun leavingBeforeTheReplyKeepsTheAppRunning() {
        val home = home()
        leaveBeforeReply(home) { home.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.nav_wallet, 0) }
    }
}
