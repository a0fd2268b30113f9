/*
 * Maps URLs that should leave the WebView to Android intents, returning null for ordinary pages so
 * the caller keeps them in the app. It also offers a string check for allowed external URLs.
 * Branch order decides the result because the when takes the first match.
 */
package com.cydavel.webview

import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri

object UrlUtils {
    /**
     * Creates the necessary Intent for URL schemes that are not loaded within the WebView.
     * This function handles schemes like mailto, whatsapp, geo, market, and others.
     *
     * @param url The URL being loaded.
     * @return An Intent if a special scheme is detected; otherwise, null.
     */
    fun createIntentForUrl(url: String): Intent? {
        return when {
            // Email
            url.startsWith("mailto:") -> Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            // Checked before the whatsapp: branch, so any URL containing the WhatsApp API host is
            // simply viewed, whatever its scheme.
            url.startsWith("share:") || url.contains("api.whatsapp.com") -> Intent(Intent.ACTION_VIEW, url.toUri())
            // WhatsApp
            url.startsWith("whatsapp:") -> Intent().apply {
                setPackage("com.whatsapp")
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url.toUri().getQueryParameter("text"))
            }
            // Map / GEO
            url.startsWith("geo:") || url.contains("maps:") -> Intent(Intent.ACTION_VIEW, url.toUri())

            // Play Store and Google Maps links
            url.startsWith("market:") -> Intent(Intent.ACTION_VIEW, url.toUri())
            url.startsWith("https://maps.app.goo.gl") -> Intent(Intent.ACTION_VIEW, url.toUri())
            url.contains("maps.google.com") -> Intent(Intent.ACTION_VIEW, url.toUri())

            // Android Intent scheme (e.g., for deep linking into other apps)
            url.startsWith("intent:") -> runCatching { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) }.getOrNull()?.apply {
                // A page may open other apps' browsable screens only, not a named component.
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }

            // Phone and SMS
            url.startsWith("tel:") -> Intent(Intent.ACTION_VIEW, url.toUri())
            url.startsWith("sms:") -> Intent(Intent.ACTION_VIEW, url.toUri())

            // Play store link
            url.startsWith("https://play.google.com") -> Intent(Intent.ACTION_VIEW, url.toUri())

            else -> null
        }
    }

    fun String.isExternalUrlSafe(): Boolean =
        toUri().host == "app.cydavel.com" &&
            !contains("javascript:") &&
            !contains("file://") &&
            startsWith("https://")
}
