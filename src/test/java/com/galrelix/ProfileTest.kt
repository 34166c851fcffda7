/*
 * Drives the profile screen end to end for the retailer account: it opens the profile from the
 * drawer, checks the four shown fields, edits the name, submits a weak and then an accepted
 * password, and checks the drawer header and the profile after going back. It then logs out and
 * logs in with the new password, which only works if the server stored the change. The helpers
 * share one order: open a drawer item and settle, read the fields, then update through a confirm
 * alert followed by a status alert.
 */
package com.galrelix

import android.view.View
import android.widget.TextView
import com.galrelix.home.ScrollingActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Test

class ProfileTest : AppTest() {
    /**
     * performIdentifierAction runs the drawer item's handler as a tap would; settle then lets the
     * requests the new screen starts finish.
     */
    private fun open(home: ScrollingActivity, item: Int) {
        home.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(item, 0)
        settle()
    }

    private fun shown(home: ScrollingActivity) = listOf(R.id.profile_name, R.id.profile_email, R.id.profile_phone, R.id.profile_address)
        .map { home.findViewById<TextView>(it).text.toString() }

    /**
     * Returns the status alert's message. The "Are you sure!" alert must be confirmed before the
     * update is sent, and the status alert is dismissed so nothing is left showing for the next
     * step.
     */
    private fun update(home: ScrollingActivity, password: String, status: String): String {
        type(home, R.id.profile_password, password)
        home.findViewById<View>(R.id.profile_update_button).performClick()
        confirm(alert("Are you sure!"))
        return text(alert(status), cn.pedant.SweetAlert.R.id.content_text).also { confirm(alert(status)) }
    }

    @Test fun profileEditSavesThroughTheServer() {
        val home = home("retailer", "retail123")
        open(home, R.id.nav_profile)
        assertEquals(listOf("Rami Retailer", "retail@demowallet.example", "0500000004", "Corner Shop 4"), shown(home))
        // Entering edit mode must keep the same values, so the edit form starts from what the
        // server returned.
        home.findViewById<View>(R.id.profile_edit).performClick()
        settle()
        assertEquals(listOf("Rami Retailer", "retail@demowallet.example", "0500000004", "Corner Shop 4"), shown(home))
        type(home, R.id.profile_name, "Rami Renamed")
        assertEquals("Please enter a strong password", update(home, "abc", "FAILURE"))
        assertEquals("Profile updated", update(home, "newpass9", "SUCCESS"))
        assertEquals("Rami Renamed", home.findViewById<TextView>(R.id.header_name).text.toString())
        // Going back must show the saved name, not the one cached before the edit.
        home.onBackPressed()
        settle()
        assertEquals("Rami Renamed", shown(home)[0])

        // Logging in again with "newpass9" proves the password change reached the server.
        open(home, R.id.nav_logout)
        confirm(alert("are you sure!"))
        val again = home("retailer", "newpass9")
        assertEquals("Rami Renamed", again.findViewById<TextView>(R.id.header_name).text.toString())
    }
}
