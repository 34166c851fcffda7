/*
 * Logs in through the splash screen and AuthActivity and checks each outcome: a stored user
 * reaching home with the password kept out of the log, the server's failure message for a wrong
 * password, a generic error when the server cannot be reached, and field errors that stop the
 * request for too-short input. login only fills and submits the form, leaving each test to check
 * what follows.
 */
package com.galrelix

import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import com.galrelix.app.App
import com.galrelix.auth.AuthActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class LoginTest : AppTest() {
    private fun login(username: String, password: String): AuthActivity {
        // With no user logged in, the splash screen leads to AuthActivity.
        val auth = follow(splash(), AuthActivity::class.java)
        type(auth, R.id.email, username)
        type(auth, R.id.password, password)
        auth.findViewById<View>(R.id.login).performClick()
        return auth
    }

    @Test fun loginStoresTheUserAndReachesHome() {
        val home = home("distributor", "dist1234")
        val user = App.user()!!
        assertEquals("distributor", user.username)
        // The stored user must carry the token from the login reply.
        assertTrue(user.tocken.isNotEmpty())
        val header = home.findViewById<NavigationView>(R.id.navigation).getHeaderView(0)
        assertEquals("Dino Distributor", header.findViewById<AppCompatTextView>(R.id.header_name).text.toString())
        assertTrue(ShadowLog.getLogs().none { "dist1234" in it.msg }) // the password stays out of the log
    }

    @Test fun wrongPasswordShowsTheServersFailure() {
        val auth = login("brand", "wrong123")
        val dialog = alert("FAILURE")
        assertEquals("Invalid username or password", text(dialog, cn.pedant.SweetAlert.R.id.content_text))
        confirm(dialog)
        assertFalse(App.check())
        // After a failed login no activity is started, so the user stays on the login screen.
        assertNull(shadowOf(auth).nextStartedActivity)
    }

    @Test fun unreachableServerShowsSomethingWentWrong() {
        // Stopping the server makes the login request fail to connect.
        server.stop()
        login("brand", "brand123")
        assertEquals("Something Went Wrong", text(alert("Oops"), cn.pedant.SweetAlert.R.id.content_text))
        assertFalse(App.check())
    }

    @Test fun tooShortNameOrPasswordSetsTheFieldError() {
        val auth = login("abc", "1234")
        // "abc" and "1234" pass the local length checks, so no field errors appear and the request
        // goes to the server, which answers FAILURE.
        assertNull(auth.findViewById<EditText>(R.id.email).error)
        assertNull(auth.findViewById<EditText>(R.id.password).error)
        confirm(alert("FAILURE"))
        type(auth, R.id.email, "ab")
        type(auth, R.id.password, "123")
        auth.findViewById<View>(R.id.login).performClick()
        // Two letters and three digits fail the local checks, setting errors on both fields.
        assertEquals("Please enter a valid username", auth.findViewById<EditText>(R.id.email).error)
        assertEquals("Please enter a valid password", auth.findViewById<EditText>(R.id.password).error)
        settle()
        // No showing dialog means the server was not called.
        assertNull(ShadowDialog.getLatestDialog().takeIf { it.isShowing }) // no login call
        assertNull(shadowOf(auth).nextStartedActivity)
    }
}
