/*
 * A manual launcher rather than an assertion test: it passes whenever MainActivity starts, and
 * reports through standard output.
 */
package com.cydavel

import android.content.Intent
import android.view.View

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would: `mvn -q test -Dtest=StartApp [-Duri=URL]`. Creates MainActivity
 * from the launcher intent, or from an Open_URI intent carrying the given uri, and prints what the
 * WebView loaded and what shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val uri = System.getProperty("uri")
        // A missing or empty uri property falls back to the launcher intent. setPackage keeps the
        // Open_URI intent aimed at this app.
        val intent = if (uri.isNullOrEmpty()) null
        else Intent("Open_URI").setPackage(RuntimeEnvironment.getApplication().packageName).putExtra("uri", uri)
        val activity = launchMain(intent).get()
        println("Loaded: " + shadowOf(activity.binding.webView).lastLoadedUrl)
        // The offline layout counts as shown only when it is VISIBLE. Otherwise the page is
        // reported.
        println("Shows: " + if (activity.binding.offlineLayout.visibility == View.VISIBLE) "offline layout" else "page")
    }
}
