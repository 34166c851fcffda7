/*
 * Shows a four-digit PIN screen whose mode depends on the PIN saved in the "auth_user"
 * preferences. With a saved four-character PIN it checks pin_1 against it and returns RESULT_OK on
 * a match. Without one, the user types a PIN and confirms it in pin_2. The PIN is then saved and a
 * second PINActivity is started to check it. That child's RESULT_OK passes back through
 * onActivityResult, so the whole chain returns OK to the caller.
 */
package com.galrelix.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputLayout
import com.galrelix.R
import com.galrelix.app.App
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import org.jetbrains.anko.intentFor

class PINActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    var oldPin: String = ""
    var mode: Int = 0
    /**
     * Counts wrong PINs in verify mode and is kept only for this instance.
     */
    var counter = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        val sp = getSharedPreferences("auth_user", 0)
        // A missing "pin" key gives the empty default, so mode becomes 0; a saved value such as
        // "1234" has length 4 and gives mode 1.
        oldPin = sp.getString("pin", "")!!

        // mode 1 verifies the stored PIN, mode 0 sets a new one
        mode = if (oldPin.length == 4) {

            1
        } else {
            0
        }
        if (mode == 1) {
            // Verify mode needs only pin_1, so the layout around the confirm field is hidden.
            findViewById<TextInputLayout>(R.id.pin_2_layout).visibility = View.GONE
        }

        findViewById<Button>(R.id.logout).setOnClickListener {
            App.logout()
        }

        Log.w("MODE", mode.toString())
        findViewById<EditText>(R.id.pin_1).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
            ) {
                if (s != null) {
                    // The check runs on any edit that leaves exactly four characters. Shorter text
                    // is ignored, and a wrong entry is not cleared, so the user edits the field to
                    // try again.
                    if (s.length == 4) {

                        if (mode == 1) {


                            if (oldPin == s.toString()) {

                                setResult(RESULT_OK)
                                finish()
                            } else {

                                // Trace: three wrong PINs raise counter from 0 to 1, 2 and 3, each
                                // time showing "PIN Doesn't Match". The fourth wrong PIN finds 3,
                                // shows the limit toast and finishes without setResult, so the
                                // caller receives RESULT_CANCELED.
                                if (counter == 3) {
                                    Toast.makeText(
                                            this@PINActivity,
                                            "Maximum Wrong PIN limit Exceeded.",
                                            Toast.LENGTH_LONG
                                    ).show()
                                    finish()
                                } else {
                                    counter++
                                    Toast.makeText(
                                            this@PINActivity,
                                            "PIN Doesn't Match",
                                            Toast.LENGTH_LONG
                                    ).show()
                                }
                            }

                        } else {
                            // In setup mode the fourth digit moves focus to the confirm field.
                            findViewById<EditText>(R.id.pin_2).requestFocus()
                        }

                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        })
        findViewById<EditText>(R.id.pin_2).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
            ) {
                if (s != null) {
                    if (s.length == 4) {
                        // The PIN is saved only when the confirmation equals pin_1. commit()
                        // writes synchronously, so the PINActivity started next already reads the
                        // new PIN in onCreate and opens in verify mode.
                        if (findViewById<EditText>(R.id.pin_1).text.toString() == s.toString()) {
                            val editor = sp.edit()
                            editor.putString("pin", s.toString())
                            editor.commit()
                            // The child asks for the PIN just set; its RESULT_OK reaches
                            // onActivityResult below.
                            startActivityForResult(intentFor<PINActivity>(Pair("mode", 1)), 1212)
                        } else {
                            Toast.makeText(
                                    this@PINActivity,
                                    "Confirm PIN Doesn't Match",
                                    Toast.LENGTH_LONG
                            )
                                    .show()
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        })

        // The banner is fetched without disk caching, so each launch downloads it again; the app
        // icon shows while it loads.
        Glide.with(this)
                .load("http://payments.example/uploads/banner/android_banner.png")
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .apply(RequestOptions().placeholder(R.drawable.icon)).into(findViewById<AppCompatImageView>(R.id.banner_image))

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK is forwarded for any request code before finishing, so a setup screen closes
        // together with the verify screen it started.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * super is not called, so Back does nothing here; the screen closes only through the finish()
     * calls above.
     */
    override fun onBackPressed() {

    }
}
