/*
 * Pins the app's plain rules under Robolectric. It covers which links count as safe app URLs,
 * which URL schemes become outside intents, and which URLs count as downloads or file links. It
 * also covers how the rate-prompt launch counter in shared preferences advances, resets and stops.
 */
package com.cydavel

import android.content.Intent

import com.cydavel.webview.FileUtils
import com.cydavel.webview.UrlUtils
import com.cydavel.webview.UrlUtils.isExternalUrlSafe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun onlyHttpsAppUrlsWithoutScriptOrFileAreSafe() {
        assertTrue("https://app.cydavel.com/#/orders".isExternalUrlSafe())
        for (url in listOf("http://app.cydavel.com/", "https://evil.example/", "https://app.cydavel.com/javascript:alert(1)", "https://app.cydavel.com/?f=file://x", "https://evil.example/?next=app.cydavel.com")) {
            // The URL is passed as the message, so a failure names the case that broke.
            assertFalse(url, url.isExternalUrlSafe())
        }
    }

    @Test
    fun specialSchemesGetIntentsAndPagesDoNot() {
        assertEquals(Intent.ACTION_SENDTO, UrlUtils.createIntentForUrl("mailto:team@cydavel.com")!!.action)
        // A whatsapp: link becomes a SEND aimed at that app's package, and its text parameter
        // becomes EXTRA_TEXT.
        val whatsapp = UrlUtils.createIntentForUrl("whatsapp://send?text=hi")!!
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp", "hi"), listOf(whatsapp.action, whatsapp.`package`, whatsapp.getStringExtra(Intent.EXTRA_TEXT)))
        val zxing = UrlUtils.createIntentForUrl("intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end")!!
        assertEquals(listOf(Intent.ACTION_VIEW, "zxing://scan/", "com.google.zxing.client.android"), listOf(zxing.action, zxing.dataString, zxing.`package`))
        // These schemes, and the https form of the WhatsApp send link, pass through unchanged as
        // ACTION_VIEW with the URL as data.
        for (url in listOf("tel:123", "sms:123", "geo:50,19", "market://details?id=x", "https://api.whatsapp.com/send")) {
            val intent = UrlUtils.createIntentForUrl(url)!!
            assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(intent.action, intent.dataString))
        }
        // Null means the URL gets no outside intent.
        assertNull(UrlUtils.createIntentForUrl("https://app.cydavel.com/#/orders"))
    }

    @Test
    fun downloadsAreKnownByExtensionAndFileName() {
        // Only a URL ending exactly in lowercase ".pdf" counts as a download. The test expects
        // false for ".PDF", for a query after the extension, for a bare host and for a string with
        // no dot.
        assertTrue(FileUtils.shouldDownloadFileForUrl("https://files.example/manual.pdf"))
        for (url in listOf("https://files.example/manual.PDF", "https://files.example/a.pdf?x=1", "https://files.example", "nodot")) {
            assertFalse(url, FileUtils.shouldDownloadFileForUrl(url))
        }
        // A last path segment is enough here even with a query and fragment after it. Null, a bare
        // host, a trailing slash and non-URL text all give false.
        assertTrue(FileUtils.hasValidFileUrl("https://files.example/manual?v=2#top"))
        for (url in listOf(null, "https://files.example", "https://files.example/", "no url")) {
            assertFalse("$url", FileUtils.hasValidFileUrl(url))
        }
    }

    @Test
    fun launchesAreCountedUntilBothLimitsHoldAndStopOnceDeclined() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("rate_prefs", 0)
        // Three fresh launches leave the count at 3 and stamp the first launch time.
        repeat(3) { AlertManager.appLaunched(app) }
        assertEquals(3, prefs.getInt("launched_count_rate", -1))
        assertTrue(prefs.getLong("first_launch_date", 0) > 0)

        // This is the prompt delay in milliseconds: days × 24 h × 60 min × 60 s × 1000.
        val days = Config.RATE_DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L
        // With the first launch backdated by the full delay, the next launch is expected to reset
        // the count from 3 to 0 rather than raise it to 4.
        prefs.edit().putLong("first_launch_date", System.currentTimeMillis() - days).commit()
        AlertManager.appLaunched(app)
        assertEquals(0, prefs.getInt("launched_count_rate", -1))

        // Once the decline flag is set, a launch leaves the count at 0 instead of 1, so counting
        // stops entirely.
        prefs.edit().putBoolean("don't_show_again_rater", true).commit()
        AlertManager.appLaunched(app)
        assertEquals(0, prefs.getInt("launched_count_rate", -1))
    }
}
