package com.galrelix

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import backend.BackendServer
import com.androidnetworking.common.ANRequest
import com.galrelix.auth.AuthActivity
import com.google.android.material.textfield.TextInputLayout
import com.galrelix.auth.PINActivity
import com.galrelix.home.ScrollingActivity
import com.galrelix.splash.SplashActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Runs the app under Robolectric against the backend stand-in, doing the host's part: it starts the activities the app asks for. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: BackendServer

    @Before fun startBackend() {
        server = BackendServer(0)
        server.start()
        System.setProperty("backend.url", "http://127.0.0.1:${server.port}")
    }

    @After fun stopBackend() {
        server.stop()
        // Receivers of this test's screens stay in the static LocalBroadcastManager: the next test gets a new one.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until [done] holds; replies come in on OkHttp's threads. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Lets queued network calls finish and their callbacks run. */
    fun settle() {
        val end = System.currentTimeMillis() + 10000
        var quiet = 0
        while (quiet < 15 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            quiet = if (ANRequest.client().dispatcher.runningCallsCount() == 0) quiet + 1 else 0
        }
    }

    private val requestCodes = HashMap<Activity, Int>()

    /** Starts the activity [from] asked for, with the intent it gave. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val shadow = shadowOf(from)
        val intent = shadow.nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        check(intent.component?.className == type.name) { "expected ${type.simpleName}, got ${intent.component}" }
        var code = -1
        while (code == -1) {
            val started = shadow.nextStartedActivityForResult ?: break
            if (started.intent === intent) code = started.requestCode
        }
        return Robolectric.buildActivity(type, intent).setup().get().also { requestCodes[it] = code }
    }

    /** Hands a finished activity's result back to the one that started it for a result. */
    fun returnResult(child: Activity, parent: Activity) {
        check(child.isFinishing) { "${child.javaClass.simpleName} did not finish" }
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(parent, requestCodes.getValue(child), shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    fun splash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return splash
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** The SweetAlert dialog on top, once it shows [title]. */
    fun alert(title: String): Dialog {
        waitFor("alert $title") { ShadowDialog.getLatestDialog()?.let { it.isShowing && text(it, cn.pedant.SweetAlert.R.id.title_text) == title } == true }
        return ShadowDialog.getLatestDialog()
    }

    fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    fun confirm(dialog: Dialog) = dialog.findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()

    /** Every visible text on the screen, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> listOfNotNull((view as? TextInputLayout)?.hint?.toString()) +
            (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens a screen of [home] with [open] while the backend holds its replies, leaves it, then lets the late reply in. */
    fun leaveBeforeReply(home: ScrollingActivity, open: () -> Unit) {
        synchronized(server) {
            open()
            home.supportFragmentManager.executePendingTransactions()
            home.supportFragmentManager.popBackStackImmediate()
        }
        settle()
    }

    /** Logs in through the login screen, sets [pin] on first use, and returns the home screen. */
    fun home(username: String = "brand", password: String = "brand123", pin: String = "1234"): ScrollingActivity {
        val auth = follow(splash(), AuthActivity::class.java)
        type(auth, R.id.email, username)
        type(auth, R.id.password, password)
        auth.findViewById<View>(R.id.login).performClick()
        waitFor("login") { shadowOf(auth).peekNextStartedActivity()?.component?.className == PINActivity::class.java.name }
        val setPin = follow(auth, PINActivity::class.java)
        type(setPin, R.id.pin_1, pin)
        type(setPin, R.id.pin_2, pin)
        val checkPin = follow(setPin, PINActivity::class.java)
        type(checkPin, R.id.pin_1, pin)
        returnResult(checkPin, setPin)
        returnResult(setPin, auth)
        val home = follow(auth, ScrollingActivity::class.java)
        settle()
        return home
    }
}
