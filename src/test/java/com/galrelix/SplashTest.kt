/*
 * Checks where the splash screen sends the user. Without a login it opens the login screen. After
 * home() has logged in and set a PIN, it asks for the PIN in mode 1, and on that result it starts
 * home and finishes itself.
 */
package com.galrelix

import com.galrelix.auth.AuthActivity
import com.galrelix.auth.PINActivity
import com.galrelix.home.ScrollingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SplashTest : AppTest() {
    @Test fun loggedOutUserGoesToLogin() {
        follow(splash(), AuthActivity::class.java)
    }

    @Test fun loggedInUserPassesThePinToHome() {
        // home() logs in and sets the PIN first, so the next splash takes the logged-in path.
        home().finish()
        val splash = splash()
        val pin = follow(splash, PINActivity::class.java)
        assertEquals(1, pin.intent.getIntExtra("mode", 0))
        type(pin, R.id.pin_1, "1234")
        returnResult(pin, splash)
        follow(splash, ScrollingActivity::class.java)
        assertEquals(true, splash.isFinishing)
    }
}
