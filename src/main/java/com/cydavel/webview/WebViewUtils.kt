package com.cydavel.webview

import android.annotation.SuppressLint
import android.webkit.WebView

object WebViewUtils {
    /**
     * Settings the page's jobs rest on: scripts and storage for the web app, file and content
     * access for uploads, geolocation, new windows for onCreateWindow and media without a gesture.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun setupSetting(webView: WebView) {
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            setGeolocationEnabled(true)
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            mediaPlaybackRequiresUserGesture = false
        }
    }
}
