/*
 * Shows a splash layout with white status and navigation bars, then finishes itself after
 * Config.SPLASH_TIMEOUT milliseconds (1500 ms). It starts no other activity, so closing it only
 * reveals whatever is beneath it.
 */
package com.cydavel

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class SplashScreen : AppCompatActivity() {
    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(window) {
            clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            navigationBarColor = ContextCompat.getColor(
                this@SplashScreen, R.color.colorWhite
            )
            statusBarColor = ContextCompat.getColor(
                this@SplashScreen, R.color.colorWhite
            )
        }

        setContentView(R.layout.splash_screen)

        // Handler for delay logic
        Handler(Looper.myLooper()!!).postDelayed({
            // finish is the only action after the delay; the runnable runs on the looper of the
            // thread running onCreate.
            finish()
        }, Config.SPLASH_TIMEOUT.toLong())
        // supportActionBar is null when the theme has no action bar, making this a no-op.
        supportActionBar?.hide()
    }
}
