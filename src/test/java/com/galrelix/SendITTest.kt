/*
 * Checks that SendIT.post shows an alert only when the server's status is not success. A deposit
 * to user 4 fails and its message is shown. A deposit of 100 to user 2 succeeds silently, and its
 * effect is seen in the wallet balance. At the end, every dialog shown apart from the "Please
 * wait" progress dialogs must be the single FAILURE alert.
 */
package com.galrelix

import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.galrelix.cardwala.SendIT
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class SendITTest : AppTest() {
    @Test fun postShowsTheServersNonSuccessStatusOnly() {
        val home = home()
        SendIT().post("fund/deposit", "deposit", arrayListOf("user", "amount"), arrayListOf("4", "10"))
        val dialog = alert("FAILURE")
        assertEquals("This user is not in your wallet", text(dialog, cn.pedant.SweetAlert.R.id.content_text))
        confirm(dialog)
        SendIT().post("fund/deposit", "deposit", arrayListOf("user", "amount"), arrayListOf("2", "100"))
        home.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.nav_wallet, 0)
        // 979900.0 is the brand account's 980000.0 balance less the 100 deposited above.
        waitFor("wallet balance") { home.findViewById<AppCompatTextView>(R.id.wallet_balance)?.text.toString() == "979900.0" }
        settle()
        // getShownDialogs covers every dialog shown during this test, including the ones already
        // dismissed.
        val titles = ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(cn.pedant.SweetAlert.R.id.title_text)?.text.toString() }
        assertEquals(listOf("FAILURE"), titles.filter { !it.startsWith("Please wait") })
    }
}
