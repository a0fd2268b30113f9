package com.cydavel

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://app.fixtrack.example"
    private val connectivity get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))

    private fun setOnline(online: Boolean) = connectivity.setActiveNetworkInfo(
        if (online) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null
    )

    @Test
    fun launchOpensSplashCountsLaunchAsksForNotificationsAndLoadsHome() {
        val activity = launchMain().get()
        val web = activity.binding.webView
        assertTrue(activity.startedIntents().any { it.component?.className == SplashScreen::class.java.name })
        assertEquals(1, activity.getSharedPreferences("rate_prefs", 0).getInt("launched_count_rate", 0))
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertSame(activity, shadowOf(web).getJavascriptInterface(MainActivity.JS_INTERFACE_KEY))
        assertEquals(home, activity.loaded)

        shadowOf(web).webViewClient.onPageStarted(web, home, null)
        assertEquals(View.VISIBLE, activity.binding.progressBar.visibility)
        shadowOf(web).webViewClient.onPageFinished(web, home)
        assertEquals(View.GONE, activity.binding.progressBar.visibility)
    }

    @Test
    fun splashClosesItselfAfterTimeout() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.SPLASH_TIMEOUT.toLong()))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun offlineLaunchShowsOfflineLayoutAndTryAgainLoadsHome() {
        setOnline(false)
        val activity = launchMain().get()
        assertEquals(View.VISIBLE, activity.binding.offlineLayout.visibility)
        assertNull(activity.loaded)

        setOnline(true)
        activity.binding.tryAgainButton.performClick()
        assertEquals(View.GONE, activity.binding.offlineLayout.visibility)
        assertEquals(home, activity.loaded)
    }

    @Test
    fun deepLinkLoadsSafeUrlAndFallsBackHomeOtherwise() {
        val safe = "https://app.cydavel.com/#/orders/7"
        assertEquals(safe, launchMain(Intent(Intent.ACTION_VIEW, Uri.parse(safe))).get().loaded)

        val unsafe = launchMain(Intent("Open_URI").putExtra("uri", "http://evil.example")).get()
        assertEquals(home, unsafe.loaded)
        assertEquals("URL is not valid", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun launchStoresInstallationIdAsToken() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rate_prefs", 0)
        launchMain()
        waitFor { prefs.getString("FirebaseToken", null) != null }
        assertTrue(prefs.getString("FirebaseToken", "")!!.isNotEmpty())
    }

    @Test
    fun logoutClearsCookiesLoadsLogOffAndFinishes() {
        val activity = launchMain().get()
        CookieManager.getInstance().setCookie(home, "session=1")
        activity.logout()
        assertNull(CookieManager.getInstance().getCookie(home))
        assertEquals("$home/account/logoff", activity.loaded)
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("logout"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun storedValuesGoBackToThePage() {
        val activity = launchMain().get()
        activity.setAppVersion("2.0.35")
        activity.checkAppVersion()
        assertEquals("javascript:sendAppVersion(\"2.0.35\")", activity.loaded)
        activity.setClientHashOnMachine("hash-1")
        assertEquals("hash-1", activity.getSharedPreferences("CydaVel", 0).getString("clientHash", null))
        activity.refreshApp()
        assertEquals(1, shadowOf(activity.binding.webView).reloadInvocations)
        activity.pp2("hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationIsAskedForAndAnsweredToThePage() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launchMain().get()
        activity.showLocation("near")
        assertArrayEquals(PermissionUtils.locationPermissions.toTypedArray(), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answerPermissions(true)
        assertEquals("javascript:locationPermissionResult(\"true\",\"near\");", activity.loaded)
        activity.showLocation("again")
        assertEquals("javascript:locationPermissionResult(\"true\",\"again\");", activity.loaded)
    }

    @Test
    fun geolocationPromptIsAnsweredWithThePermission() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launchMain().get()
        var answer: Boolean? = null
        shadowOf(activity.binding.webView).webChromeClient.onGeolocationPermissionsShowPrompt(
            home, GeolocationPermissions.Callback { _, allow, _ -> answer = allow })
        activity.answerPermissions(false)
        assertEquals(false, answer)
    }

    @Test
    fun linksOpenOtherAppsTabsOrOfflineLayout() {
        val activity = launchMain().get()
        val web = activity.binding.webView
        val client = shadowOf(web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:team@cydavel.com")))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)

        assertTrue(client.shouldOverrideUrlLoading(web, request("newtab:https://docs.example/manual")))
        assertEquals("https://docs.example/manual", shadowOf(activity).nextStartedActivity.dataString)

        assertTrue(client.shouldOverrideUrlLoading(web, request("https://app.cydavel.com/next")))
        assertEquals("https://app.cydavel.com/next", activity.loaded)

        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123")))
        assertEquals("Can't open this link: tel:123", ShadowToast.getTextOfLatestToast())

        setOnline(false)
        client.onReceivedError(web, request(home), null)
        assertEquals(View.VISIBLE, activity.binding.offlineLayout.visibility)
    }

    @Test
    fun popUpOpensCustomTab() {
        val activity = launchMain().get()
        val web = activity.binding.webView
        shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://docs.example/"))
        shadowOf(web).webChromeClient.onCreateWindow(web, false, true, android.os.Message())
        assertEquals("https://docs.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun fullScreenVideoShowsAndHides() {
        val activity = launchMain().get()
        val chrome = shadowOf(activity.binding.webView).webChromeClient
        val video = View(activity)
        var hidden = false
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertSame(activity.window.decorView, video.parent)
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertTrue(hidden)
    }

    @Test
    fun backButtonAsksThePage() {
        val activity = launchMain().get()
        activity.onBackPressed()
        assertEquals("javascript:onBackPressed(\"$home\")", activity.loaded)
    }

    @Test
    fun pagePermissionRequestsAreGrantedToTheAppOnly() {
        val chrome = shadowOf(launchMain().get().binding.webView).webChromeClient
        val asked = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        for ((origin, expected) in listOf("$home/" to asked, "https://evil.example/" to null)) {
            var granted: Array<String>? = null
            var denied = false
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin(): Uri = Uri.parse(origin)
                override fun getResources() = asked
                override fun grant(resources: Array<String>) { granted = resources }
                override fun deny() { denied = true }
            })
            assertArrayEquals(origin, expected, granted)
            assertEquals(origin, expected == null, denied)
        }
    }

    @Test
    fun resumeReloadsAndonPanelButNotItsLogin() {
        val controller = launchMain()
        val web = controller.get().binding.webView
        web.loadUrl("https://app.fixtrack.example/andon-panel/login")
        controller.pause().resume()
        assertEquals(0, shadowOf(web).reloadInvocations)
        web.loadUrl("https://app.fixtrack.example/andon-panel/3")
        controller.pause().resume()
        assertEquals(1, shadowOf(web).reloadInvocations)
    }
}
