/*
 * Shared helpers for the Robolectric tests. launchMain mirrors a process start: it clears static
 * library state, runs the manifest's content providers, then builds and resumes MainActivity. The
 * extension properties read what the WebView was sent, and the rest grant or answer permissions,
 * drain the main looper and build WebResourceRequests. Firebase and ML Kit keep singletons in
 * static fields, so anything that starts app code should call resetLibraries first, or one test's
 * instances leak into the next.
 */
package com.cydavel

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.mlkit.common.sdkinternal.MlKitContext

import java.lang.reflect.Modifier

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The host's part of a start that Robolectric 4.18.1 leaves out: the manifest's content providers. */
fun installManifestProviders() {
    val app = RuntimeEnvironment.getApplication()
    // GET_PROVIDERS is needed for the providers list to be filled. The !! fails if the manifest
    // declares none.
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!
        .sortedByDescending { it.initOrder }
        .forEach {
            // Providers are created with higher initOrder first, as Android installs them. Passing
            // the ProviderInfo gives each provider its declared authority.
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
}

/** Forgets the Firebase, its token store and ML Kit instances that an earlier test's app set up (static state). */
fun resetLibraries() {
    FirebaseApp.clearInstancesForTest()
    // Each entry pairs an owner class with the type of static field to clear. The Store type is
    // looked up by name because it is not accessible from here.
    val statics = mapOf(MlKitContext::class.java to MlKitContext::class.java,
        FirebaseMessaging::class.java to Class.forName("com.google.firebase.messaging.Store"))
    for ((owner, type) in statics) {
        // Every static field of the matching type is set to null, so the next access builds a new
        // instance.
        owner.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == type }.forEach { it.isAccessible = true; it.set(null, null) }
    }
}

/** Starts MainActivity as the launcher (or the given intent) does, after the host's providers. */
fun launchMain(intent: Intent? = null): ActivityController<MainActivity> {
    resetLibraries()
    installManifestProviders()
    val app = RuntimeEnvironment.getApplication()
    // setup drives the activity through create, start and resume until it is visible.
    return Robolectric.buildActivity(MainActivity::class.java, intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
}

/** The last URL the page was sent, a page or a javascript: call. */
val MainActivity.loaded: String? get() = shadowOf(binding.webView).lastLoadedUrl

/** Every URL the page was sent, in order (Robolectric's shadow keeps only the last). */
val MainActivity.pageCalls: List<String> get() = Shadow.extract<RecordingWebView>(binding.webView).urls

/**
 * pageCalls casts to this class, so it works only where this shadow is the one in use for WebView.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val urls = mutableListOf<String>()

    @Implementation
    public override fun loadUrl(url: String) {
        // The URL is recorded before delegating, so the parent shadow's lastLoadedUrl still
        // updates.
        urls += url
        super.loadUrl(url)
    }
}

/**
 * The grant applies app-wide, so it must come before the activity checks the permission.
 */
fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

/** Every intent the activity started, the latest first. */
fun Activity.startedIntents(): List<Intent> = generateSequence { shadowOf(this).nextStartedActivity }.toList()

/** Answers the activity's last permission request with [granted] for every permission asked. */
fun Activity.answerPermissions(granted: Boolean) {
    val request = shadowOf(this).lastRequestedPermission
    // The permissions are granted before the result is delivered, so any later permission check
    // agrees with the answer. Every requested permission gets the same result.
    if (granted) shadowOf(application).grantPermissions(*request.requestedPermissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
}

/** Runs the main looper until [done] holds, for work that comes back from other threads. */
fun waitFor(done: () -> Boolean) {
    // The wait is capped at 10 seconds. A timeout returns without failing, so the caller's
    // following assertion reports the problem.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives other threads time to post their results before the next idle.
        Thread.sleep(20)
    }
}

/**
 * A fixed main-frame GET with a user gesture and no headers. Only the URL varies.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
