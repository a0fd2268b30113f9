/*
 * Routes a WebView's navigation for MainActivity. Each link first goes to UrlUtils for an
 * external-app intent, then to the newtab: custom-tab path, then to handleUrl, which checks the
 * network and either loads domain pages in place, starts a file download, or returns false so the
 * WebView loads the page itself. Page start and finish toggle the activity's progress display and
 * set its title. As a lifecycle observer, onCreate registers the storage-permission launcher that
 * handleUrlSpecial needs, so it must run before any download link is followed. onDestroy drops the
 * activity so later callbacks return early.
 */
package com.cydavel.webview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.cydavel.MainActivity
import com.cydavel.PermissionUtils
import com.cydavel.R

class MyWebViewClient(
    activity: MainActivity?,
) : WebViewClient(), DefaultLifecycleObserver {
    /**
     * Nullable so onDestroy can release it; every callback reads it through a local or ?. and
     * stops when it is null.
     */
    private var activity: MainActivity? = null

    /**
     * Taken once at construction from the activity passed in, so a null activity throws there.
     */
    private val mRegistry: ActivityResultRegistry

    /**
     * Holds the URL waiting on the permission result; it is set just before the request and
     * cleared after the result, granted or not.
     */
    private var downloadUrl: String? = null

    /**
     * Assigned only in onCreate; launching it before that throws because the lateinit property is
     * still uninitialized.
     */
    private lateinit var requestStoragePermissionLauncher: ActivityResultLauncher<Array<String>>

    companion object {
        private const val TAG = ">>>>>>>>>>>"
    }

    init {
        this.activity = activity
        this.mRegistry = this.activity!!.activityResultRegistry
    }

    override fun onCreate(owner: LifecycleOwner) {

        // The fixed key identifies this launcher in the activity's registry, and passing the owner
        // ties the registration to the owner's lifecycle.
        requestStoragePermissionLauncher =
            mRegistry.register(
                "requestStoragePermissionLauncherMyWebViewClient", owner, ActivityResultContracts.RequestMultiplePermissions(),
            ) { result: Map<String, Boolean> ->

                val areAllGranted = result.all { it.value }
                // One false in the map skips the download; an empty map counts as granted because
                // all() is true on an empty collection.
                if (areAllGranted) {
                    downloadUrl?.let { activity?.let { it1 -> with(FileUtils) { it1.downloadFile(it) } } }
                }
                // Cleared in every outcome so a later grant cannot replay an old URL.
                downloadUrl = null
            }

    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // From here on, each callback sees null and does nothing.
        activity = null
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        url: String,
    ) {
        val activity = this.activity ?: return
        // The offline screen appears only with no connection and a resumed activity; errors while
        // connected or in the background leave the WebView visible.
        if (!activity.isConnectedNetwork() && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            view.visibility = View.GONE
            activity.showOffline()
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // Same offline handling as the older overload; request and error are not read.
        val activity = this.activity ?: return
        if (!activity.isConnectedNetwork() && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            view.visibility = View.GONE
            activity.showOffline()
        }
    }


    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean = handleShouldOverrideUrlLoading(view, request.url.toString())

    private fun handleShouldOverrideUrlLoading(
        view: WebView,
        url: String,
    ): Boolean {

        // Order matters: a URL that maps to an intent never reaches the newtab or network checks.
        // If no app handles it, a toast is shown and the link is still consumed by returning true.
        val intent = UrlUtils.createIntentForUrl(url)
        return if (intent != null) {
            try {
                activity?.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, "Can't open this link: $url", Toast.LENGTH_SHORT).show()
            }
            true
        } else {
            // Reached only when no intent matched; the return value of handleUrl decides whether
            // the WebView loads the URL itself (false).
            if (handleNewTab(view, url)) {
                return true
            }
            handleUrl(view, url)
        }
    }

    override fun onPageStarted(
        view: WebView,
        url: String,
        favicon: Bitmap?,
    ) {
        activity?.showProgress()
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        val activity = this.activity ?: return
        activity.title = view.title
        activity.hideProgress()
        super.onPageFinished(view, url)

        // Persists the cookies from this page load to storage.
        CookieManager.getInstance().flush()
    }

    private fun handleUrl(
        view: WebView,
        url: String,
    ): Boolean {
        Log.e(TAG, "handleUrl : $url")
        val activity = this.activity ?: return false
        // Any host containing the WhatsApp domain goes to another app as its own document and
        // task, kept out of history, before the network check runs.
        if (Uri.parse(url).host?.contains("whatsapp.com") == true) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            activity.startActivity(intent)
            return true
        }
        // When offline and not resumed, this falls through to false, so the WebView attempts the
        // load itself.
        if (activity.isConnectedNetwork()) {
            return handleUrlSpecial(view, url)
        } else if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            view.visibility = View.GONE
            activity.showOffline()
            return true
        }
        return false
    }

    private fun handleNewTab(
        view: WebView,
        url: String,
    ): Boolean {
        val activity = activity ?: return false
        val result = view.hitTestResult

        // The hit-test extra is read only for the log line below.
        val data = result.extra

        Log.i(TAG, " data :$data")

        // Custom tab colours all come from colorPrimaryDark.
        if (url.startsWith("newtab:")) {
            val colorParams =
                CustomTabColorSchemeParams.Builder()
                    .setNavigationBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
                    .setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
                    .setSecondaryToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
                    .build()

            val intentBuilder = CustomTabsIntent.Builder()
            intentBuilder.setDefaultColorSchemeParams(colorParams)
            val customTabsIntent = intentBuilder.build()

            var url = url
            if (url.startsWith("newtab:")) {
                url = url.substring(7)
            }

            customTabsIntent.launchUrl(activity, Uri.parse(url))
            view.stopLoading()
            return true
        }
        return false
    }

    private fun handleUrlSpecial(
        view: WebView,
        url: String,
    ): Boolean {
        val activity = activity ?: return false
        // Hosts containing the checked domain are loaded explicitly, and returning true cancels
        // the original navigation.
        if (Uri.parse(url).host?.contains("cydavel.com") == true) {
            view.loadUrl(url)
            return true
        }
        if (FileUtils.shouldDownloadFileForUrl(url)) {
            // Stops the load and steps back once in history when possible, so the WebView does not
            // stay on the download link.
            view.stopLoading()
            if (view.canGoBack()) {
                view.goBack()
            }
            // Without permission, the URL is parked in downloadUrl and the launcher callback
            // downloads it after a full grant. With permission, the download starts at once.
            if (!with(PermissionUtils) { activity.hasStoragePermission() }) {
                downloadUrl = url
                requestStoragePermissionLauncher.launch(PermissionUtils.storagePermissions.toTypedArray())
            } else {
                downloadUrl = null
                with(FileUtils) { activity.downloadFile(url) }
            }
            return true
        }
        // Any other URL returns false, leaving the load to the WebView.
        return false
    }
}
