/*
 * Shows the splash layout, then after 3000 ms routes the user. When App.check() is true it opens
 * PINActivity with extra mode 1 and waits for a result under request code 1212; otherwise it opens
 * AuthActivity and closes itself. Only RESULT_OK for 1212 continues to ScrollingActivity.
 */
package com.galrelix.splash

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.auth.AuthActivity
import com.galrelix.auth.PINActivity
import com.galrelix.home.ScrollingActivity

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.setContextObj(this)
        setContentView(R.layout.activity_splash)
        Handler().postDelayed({
            if (App.check())
                startActivityForResult(Intent(this@SplashActivity, PINActivity::class.java)
                    .putExtra("mode", 1), 1212)
            else {
                startActivity(Intent(this, AuthActivity::class.java))
                finish()
            }
        }, 3000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both conditions must hold, so a cancelled PIN screen or a result for any other request
        // closes the splash and leaves no screen behind.
        if (resultCode == RESULT_OK && requestCode == 1212) {
            startActivity(Intent(this, ScrollingActivity::class.java))
            finish()
        } else finish()
    }
}
