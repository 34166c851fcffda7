/*
 * Hosts the sign-in screen. On create it registers itself with App, then starts ScrollingActivity
 * and finishes when App.check() is true, and in every case places a LoginFragment into the
 * activity_auth frame layout. Location permission can be requested under code 101, and the result
 * is only logged. Leaving by Back needs two presses within two seconds.
 */
package com.galrelix.auth

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.cards.CardDetailFragment
import com.galrelix.home.ScrollingActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class AuthActivity : AppCompatActivity() {
    private val TAG = "PermissionDemo"
    private val RECORD_REQUEST_CODE = 101
    private var doubleBackToExitPressedOnce = false


    /**
     * The base context is wrapped before super, so layout inflation in this activity goes through
     * ViewPump.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.setContextObj(this)

        Log.w("CArd", CardDetailFragment().getStructuredCard2("1810 851 3783 890"))

        // finish() does not end onCreate, so the layout and fragment below are still set after
        // ScrollingActivity is started.
        if (App.check()) {
            startActivity(Intent(this, ScrollingActivity::class.java))
            finish()
        }
        setContentView(R.layout.activity_auth)
        val fragment = LoginFragment()
        val transaction = supportFragmentManager.beginTransaction()
        // replace() swaps whatever fragment is in the frame layout for the new LoginFragment; the
        // view is looked up only to get its id.
        transaction.replace(findViewById<FrameLayout>(R.id.frameLayout).id, fragment)
                .commit()
    }

    private fun setupPermissions() {
        val permission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission_group.LOCATION)

        if (permission != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Permission to record denied")
            makeRequest()
        }
    }

    private fun makeRequest() {
        // Coarse and fine location are asked for together under RECORD_REQUEST_CODE, which
        // onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION),
                RECORD_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            RECORD_REQUEST_CODE -> {

                // Only grantResults[0], the coarse-location answer, decides what is logged; an
                // empty array, as for a cancelled request, counts as denied.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    Log.w(TAG, "Permission has been denied by user")
                } else {
                    Log.w(TAG, "Permission has been granted by user")
                }
            }
        }
    }

    override fun onBackPressed() {
        // The first press sets the flag and posts a reset 2000 ms later, so presses at 0 s and 1.5
        // s exit, while presses at 0 s and 2.5 s only show the toast twice.
        if (doubleBackToExitPressedOnce) {
            finish()
        }
        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
        Handler().postDelayed(Runnable { doubleBackToExitPressedOnce = false }, 2000)

    }
}
