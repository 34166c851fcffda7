/*
 * Covers the PIN screen: choosing a PIN after the first login, where both fields must match, the
 * next start that only checks it, closing after too many wrong entries, and its logout button.
 * pinOnStart logs in once, ends that home screen and starts the splash again, so the PIN check
 * opens as it does on a real restart.
 */
package com.galrelix

import android.app.Activity
import android.view.View
import com.galrelix.app.App
import com.galrelix.auth.AuthActivity
import com.galrelix.auth.PINActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PinTest : AppTest() {
    /**
     * Reads the PIN straight from the "auth_user" preferences; null means none is set.
     */
    private fun storedPin() = RuntimeEnvironment.getApplication().getSharedPreferences("auth_user", 0).getString("pin", null)

    /** Home once (PIN 1234 set), then the app's next start, which asks for the PIN. */
    private fun pinOnStart(): Pair<PINActivity, Activity> {
        home().finish()
        val splash = splash()
        return follow(splash, PINActivity::class.java) to splash
    }

    @Test fun firstLoginSetsAPinThatBothFieldsMustMatch() {
        val auth = follow(splash(), AuthActivity::class.java)
        type(auth, R.id.email, "brand")
        type(auth, R.id.password, "brand123")
        auth.findViewById<View>(R.id.login).performClick()
        // Waits until the login reply has started the next activity.
        waitFor("login") { shadowOf(auth).peekNextStartedActivity() != null }
        val setPin = follow(auth, PINActivity::class.java)
        assertEquals(View.VISIBLE, setPin.findViewById<View>(R.id.pin_2_layout).visibility)
        type(setPin, R.id.pin_1, "1234")
        type(setPin, R.id.pin_2, "4321")
        // A mismatch only shows a toast: nothing is stored and no activity starts.
        assertEquals("Confirm PIN Doesn't Match", ShadowToast.getTextOfLatestToast())
        assertNull(storedPin())
        assertNull(shadowOf(setPin).peekNextStartedActivity())
        type(setPin, R.id.pin_2, "1234")
        // Correcting the second field stores the PIN with no further tap.
        assertEquals("1234", storedPin())
        val checkPin = follow(setPin, PINActivity::class.java)
        // The PINActivity that follows hides the second field, so it only checks the PIN.
        assertEquals(View.GONE, checkPin.findViewById<View>(R.id.pin_2_layout).visibility)
    }

    @Test fun threeWrongPinsAreForgivenTheFourthCloses() {
        val (pin, splash) = pinOnStart()
        repeat(3) {
            // Enters "0000", "0001" and "0002", each one wrong.
            type(pin, R.id.pin_1, "000$it")
            assertEquals("PIN Doesn't Match", ShadowToast.getTextOfLatestToast())
            assertFalse(pin.isFinishing)
        }
        type(pin, R.id.pin_1, "9999")
        assertEquals("Maximum Wrong PIN limit Exceeded.", ShadowToast.getTextOfLatestToast())
        // The PIN screen's result goes back to the splash screen, which then finishes.
        returnResult(pin, splash)
        assertTrue(splash.isFinishing)
    }

    @Test fun logoutButtonLogsOut() {
        val (pin, _) = pinOnStart()
        pin.findViewById<View>(R.id.logout).performClick()
        assertFalse(App.check())
        // Logging out from the PIN screen also clears the stored PIN.
        assertNull(storedPin())
        follow(pin, AuthActivity::class.java)
    }
}
