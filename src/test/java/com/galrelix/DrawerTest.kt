/*
 * Opens each item of the navigation drawer's menu on the home screen and checks where it leads:
 * the about dialog, the screen placed in R.id.container, the PIN reset and the logout. Settings
 * and logout both show a confirmation alert first, which the test confirms before it checks the
 * stored preferences and the activity that follows.
 */
package com.galrelix

import android.view.View
import androidx.fragment.app.DialogFragment
import com.galrelix.app.App
import com.galrelix.auth.AuthActivity
import com.galrelix.auth.PINActivity
import com.galrelix.history.DHistoryFragment
import com.galrelix.history.DailyHistoryFragment
import com.galrelix.history.EHistoryFragment
import com.galrelix.history.FHistoryFragment
import com.galrelix.history.PHistoryFragment
import com.galrelix.home.ScrollingActivity
import com.galrelix.profile.ProfileFragment
import com.galrelix.wallet.WalletFragment
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class DrawerTest : AppTest() {
    private fun pick(home: ScrollingActivity, item: Int) {
        // performIdentifierAction runs the item's selection handling without opening the drawer;
        // settle lets the resulting transaction finish.
        home.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(item, 0)
        settle()
    }

    @Test fun aboutOpensAndOkDismisses() {
        val home = home()
        pick(home, R.id.nav_about)
        // The cast fails the test if the fragment under the tag "about" is not a dialog.
        val about = home.supportFragmentManager.findFragmentByTag("about") as DialogFragment
        assert(about.dialog!!.isShowing)
        assert("Galrelix Wallet" in texts(about.requireView()))
        about.requireView().findViewById<View>(R.id.about_ok).performClick()
        settle()
        assertNull(home.supportFragmentManager.findFragmentByTag("about"))
    }

    @Test fun itemsOpenTheirScreens() {
        val home = home()
        // All items are picked in turn on one activity, each starting from the screen the previous
        // item left.
        mapOf(R.id.nav_daily to DailyHistoryFragment::class.java, R.id.nav_due to DHistoryFragment::class.java,
            R.id.nav_earnings to EHistoryFragment::class.java, R.id.nav_funds to FHistoryFragment::class.java,
            R.id.nav_purchases to PHistoryFragment::class.java, R.id.nav_wallet to WalletFragment::class.java,
            R.id.nav_profile to ProfileFragment::class.java).forEach { (item, screen) ->
            pick(home, item)
            // Compares exact classes, so a subclass of the expected screen would fail.
            assertEquals(screen, home.supportFragmentManager.findFragmentById(R.id.container)!!.javaClass)
        }
    }

    @Test fun settingsConfirmsThenAsksForANewPin() {
        val home = home()
        pick(home, R.id.nav_settings)
        confirm(alert("are you sure!"))
        val sp = home.getSharedPreferences("auth_user", 0)
        // The stored PIN is cleared once the alert is confirmed.
        assertNull(sp.getString("pin", null))
        val setPin = follow(home, PINActivity::class.java)
        // A visible pin_2_layout means the PIN screen opened in its set-and-confirm mode.
        assertEquals(View.VISIBLE, setPin.findViewById<View>(R.id.pin_2_layout).visibility)
        type(setPin, R.id.pin_1, "5678")
        type(setPin, R.id.pin_2, "5678")
        // Two matching entries store the new PIN with no further tap.
        assertEquals("5678", sp.getString("pin", null))
    }

    @Test fun logoutConfirmsThenLogsOut() {
        val home = home()
        pick(home, R.id.nav_logout)
        confirm(alert("are you sure!"))
        // After confirming, App.check() reports that no user is logged in.
        assertFalse(App.check())
        follow(home, AuthActivity::class.java)
    }
}
