/*
 * Acts as the WebView's chrome client for one activity, turning page requests for file uploads,
 * downloads, geolocation, camera and microphone access, pop-up windows and fullscreen video into
 * Android intents and runtime permission prompts. It must be added as a lifecycle observer, so
 * that onCreate registers its five result launchers before any page event arrives. When a request
 * needs a permission the app lacks, the pending piece is stored in a field and a permission
 * launcher runs. That piece is the upload callback with its params, the download URL, or the
 * geolocation origin with its callback. The launcher's result handler then resumes or rejects the
 * request and clears the field. onDestroy drops the activity reference, after which every entry
 * point returns early.
 */
package com.cydavel.webview

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.cydavel.MainActivity
import com.cydavel.PermissionUtils
import com.cydavel.R

import java.io.File
import java.io.IOException

class MyWebChromeClient(private var activity: MainActivity?) :
    WebChromeClient(), DefaultLifecycleObserver {

    /**
     * Holds the chooser parameters only while the storage and camera permission request is
     * pending, so the result handler can choose between the audio and general pickers.
     */
    private var fileChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * The WebView's pending upload callback; each path that ends an upload calls it with URIs or
     * null and then sets it to null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * "file:"-prefixed paths of the files the camera apps are told to write into; pickFileResult
     * reads them to return a capture or to delete an empty or cancelled one.
     */
    private var photoPath: String? = null
    private var videoPath: String? = null

    /**
     * URL kept while the storage permission dialog is open; its result handler downloads it if
     * permission is granted.
     */
    private var downloadUrl: String? = null

    /**
     * Origin and WebView callback kept while the location permission dialog is open.
     */
    private var locationCallback: Pair<String, GeolocationPermissions.Callback>? = null

    /**
     * Read once at construction with !!, so the activity must be non-null when this client is
     * built, even though the property is cleared later.
     */
    private val mRegistry = activity!!.activityResultRegistry

    private lateinit var getFileContent: ActivityResultLauncher<Intent>
    private lateinit var getAudioContent: ActivityResultLauncher<Intent>
    private lateinit var requestStoragePermissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var requestLocationPermissionsLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var requestPermissionsLauncher: ActivityResultLauncher<Array<String>>

    /**
     * The fullscreen view the page handed over, with its callback; non-null means a fullscreen
     * view is on screen.
     */
    private var mCustomView: View? = null
    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Orientation and system UI flags saved when fullscreen starts and restored when it ends.
     */
    private var mOriginalOrientation: Int = 0
    private var mOriginalSystemUiVisibility: Int = 0

    /**
     * ActivityResultRegistry rejects a lifecycle-bound registration once the owner has reached
     * STARTED, so this observer must be added early. Any launch before this runs fails on the
     * uninitialized lateinit launchers. Each string key links a result back to its handler.
     */
    override fun onCreate(owner: LifecycleOwner) {
        getFileContent = mRegistry.register(
            "pickFileMyWebChromeClient",
            owner,
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { pickFileResult(it) })

        getAudioContent = mRegistry.register(
            "pickAudioMyWebChromeClient",
            owner,
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { pickAudioResult(it) })

        requestPermissionsLauncher = mRegistry.register(
            "requestPermissionsLauncherMyWebChromeClient",
            owner,
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val isGranted = result.all { (_, b) -> b }
            if (isGranted) {
                // Resumes the upload that onShowFileChooser parked; if no params are stored,
                // nothing is launched.
                fileChooserParams?.let {
                    if (it.acceptTypes.contains("audio/*"))
                        launchGetAudioContent(it)
                    else
                        launchGetFileContent()
                }
            } else {
                // On denial the page's file input gets no files and the callback is released.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
            fileChooserParams = null
        }

        requestStoragePermissionLauncher = mRegistry.register(
            "requestStoragePermissionLauncherMyWebChromeClient",
            owner,
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val isGranted = result.all { (_, b) -> b }
            if (isGranted) {
                downloadUrl?.let { url ->
                    activity?.let { with(FileUtils) { it.downloadFile(url) } }
                }
            }
            // Cleared whether or not permission was granted, so the stored URL serves only this
            // one request.
            downloadUrl = null
        }

        requestLocationPermissionsLauncher = mRegistry.register(
            "requestLocationPermissionsLauncherMyWebChromeClient",
            owner,
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val isGranted = result.all { (_, b) -> b }
            // invoke takes origin, allow and retain; the same result goes to both, so a grant is
            // remembered for the origin and a denial is not.
            locationCallback?.let { (origin, callback) ->
                callback.invoke(origin, isGranted, isGranted)
            }
            locationCallback = null
        }
    }


    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // Later callbacks see a null activity and return early.
        activity = null
    }

    override fun onCloseWindow(window: WebView) {
        super.onCloseWindow(window)
        Log.i(TAG, "onCloseWindow url ${window.url}")
        Log.i(TAG, "onCloseWindow url ${window.originalUrl}")
    }

    /**
     * Returns true only in the branch that supplies a new WebView; link targets are either
     * downloaded or opened in a Custom Tab, and those branches return false.
     */
    override fun onCreateWindow(
        view: WebView, dialog: Boolean, userGesture: Boolean, resultMsg: Message
    ): Boolean {
        val activity = activity ?: return false
        val data = view.hitTestResult
        val url = data.extra
        // The hit test gave no link URL, so a bare WebView is created for the page to load into,
        // and any file URLs it opens go to the download path.
        if (url == null) {
            val newWebView = WebView(view.context)
            newWebView.webChromeClient = WebChromeClient()
            newWebView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    val url = request.url.toString()
                    // For a download, loading stops and the pop-up steps back so it does not stay
                    // on the file URL; the URL then goes to downloadFileFromUrl.
                    if (FileUtils.shouldDownloadFileForUrl(url) || FileUtils.hasValidFileUrl(url)) {
                        view.stopLoading()
                        if (view.canGoBack()) {
                            view.goBack()
                        }
                        downloadFileFromUrl(url)
                        view.stopLoading()
                        return true
                    }
                    return false
                }
            }
            // The message object carries the transport; setting its webView and sending the
            // message hands the new window to the WebView that asked for it.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()
            return true
        } else {
            if (FileUtils.shouldDownloadFileForUrl(url) || FileUtils.hasValidFileUrl(url)) {
                downloadFileFromUrl(url)
                view.stopLoading()
                return false
            } else {
                // The Custom Tab's navigation bar, toolbar and secondary toolbar all get the same
                // app color.
                val params =
                    CustomTabColorSchemeParams.Builder()
                        .setNavigationBarColor(
                            ContextCompat.getColor(
                                activity,
                                R.color.colorPrimaryDark
                            )
                        )
                        .setToolbarColor(
                            ContextCompat.getColor(
                                activity,
                                R.color.colorPrimaryDark
                            )
                        )
                        .setSecondaryToolbarColor(
                            ContextCompat.getColor(
                                activity,
                                R.color.colorPrimaryDark
                            )
                        )
                        .build()
                val builder = CustomTabsIntent.Builder()
                builder.setDefaultColorSchemeParams(params)
                val customTabsIntent = builder.build()
                var path = url
                Log.i("TAG", " data $url")
                if (url.startsWith("newtab:")) {
                    path = url.substring(7)
                }
                customTabsIntent.launchUrl(activity, Uri.parse(path))
                view.stopLoading()
                return false
            }
        }
    }

    /**
     * Downloads at once when storage permission is held; otherwise it parks the URL and asks, and
     * the storage launcher's handler finishes the download.
     */
    private fun downloadFileFromUrl(url: String) {

        val activity = activity ?: return
        val hasStoragePermission = with(PermissionUtils) { activity.hasStoragePermission() }
        if (!hasStoragePermission) {
            downloadUrl = url
            requestStoragePermissionLauncher.launch(PermissionUtils.storagePermissions.toTypedArray())
        } else {
            downloadUrl = null
            with(FileUtils) { activity.downloadFile(url) }
        }
    }


    override fun onJsAlert(
        view: WebView, url: String, message: String, result: JsResult
    ): Boolean {
        Log.i(TAG, " onJsalert")
        return super.onJsAlert(view, url, message, result)
    }


    /**
     * Returns true to take over the callback; without an activity it returns false and does not
     * keep the callback.
     */
    override fun onShowFileChooser(
        webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        val activity = activity ?: return false
        // Only one upload can be pending, so an earlier one is finished with no files before the
        // new callback replaces it.
        if (this.filePathCallback != null) {
            this.filePathCallback?.onReceiveValue(null)
        }
        this.filePathCallback = filePathCallback


        if (with(PermissionUtils) { activity.hasStorageAndCameraPermissions() }) {
            if (fileChooserParams.acceptTypes.contains("audio/*"))
                launchGetAudioContent(fileChooserParams)
            else
                launchGetFileContent()
        } else {
            // Stored so the permission handler can open the same chooser after the grant.
            this.fileChooserParams = fileChooserParams
            requestPermissionsLauncher.launch(with(PermissionUtils) { activity.getStorageAndCameraPermissions() })
        }

        return true
    }

    /**
     * createIntent builds the picker from the page's file input parameters; the result comes back
     * through pickAudioResult.
     */
    private fun launchGetAudioContent(fileChooserParams: WebChromeClient.FileChooserParams) {
        val chooserIntent = fileChooserParams.createIntent()
        getAudioContent.launch(chooserIntent)
    }


    /**
     * Both capture intents are created first, since each sets photoPath or videoPath, which
     * pickFileResult later reads.
     */
    private fun launchGetFileContent() {
        val activity = activity ?: return
        val takePictureIntent = createTakePictureIntent(activity)
        val takeVideoIntent = createTakeVideoIntent(activity)

        // The document picker allows multiple selection and lists images, videos and any other
        // type through EXTRA_MIME_TYPES.
        val contentSelectionIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        contentSelectionIntent.setDataAndType(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "image/* video/* */*"
        )
        contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*", "*/*"))

        val intentArray = createIntentArray(takePictureIntent, takeVideoIntent)

        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Upload")
        // Camera intents are offered as extra entries beside the document picker in the chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
        getFileContent.launch(chooserIntent)
    }

    /**
     * Keeps only the non-null intents; with a null picture intent and a video intent, the result
     * is a one-element array holding the video intent.
     */
    private fun createIntentArray(
        takePictureIntent: Intent?,
        takeVideoIntent: Intent?
    ): Array<Intent> {
        return when {
            takePictureIntent != null && takeVideoIntent != null -> arrayOf(
                takePictureIntent,
                takeVideoIntent
            )
            takePictureIntent != null -> arrayOf(takePictureIntent)
            takeVideoIntent != null -> arrayOf(takeVideoIntent)
            else -> emptyArray()
        }
    }

    /**
     * Returns null only when a camera app exists but the output file can't be created; if no app
     * handles capture, the intent is returned without an output target.
     */
    private fun createTakePictureIntent(activity: AppCompatActivity): Intent? {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            var photoFile: File?
            try {
                photoFile = FileUtils.createImageFile(activity.cacheDir)
                takePictureIntent.putExtra("PhotoPath", photoPath)
            } catch (ex: IOException) {
                Log.e(TAG, "Image file creation failed", ex)
                photoFile = null
            }

            // Records the path the camera will write to and passes the file's URI as EXTRA_OUTPUT.
            if (photoFile != null) {
                photoPath = "file:" + photoFile.absolutePath
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    with(FileUtils) { activity.getUri(photoFile) }
                )
            } else {
                return null
            }
        }
        return takePictureIntent
    }

    /**
     * Follows the same pattern as createTakePictureIntent, for video capture and videoPath.
     */
    private fun createTakeVideoIntent(activity: AppCompatActivity): Intent? {
        val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if (takeVideoIntent.resolveActivity(activity.packageManager) != null) {
            var videoFile: File?
            try {
                videoFile = FileUtils.createVideoFile(activity.cacheDir)
                takeVideoIntent.putExtra("PhotoPath", videoPath)
            } catch (ex: IOException) {
                Log.e(TAG, "Video file creation failed", ex)
                videoFile = null
            }

            if (videoFile != null) {
                videoPath = "file:" + videoFile.absolutePath
                takeVideoIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    with(FileUtils) { activity.getUri(videoFile) }
                )
            } else {
                return null
            }
        }
        return takeVideoIntent
    }


    /**
     * Gives a poster only while a fullscreen view is showing and the activity is still held.
     */
    override fun getDefaultVideoPoster(): Bitmap? {
        return if (mCustomView == null || activity == null) {
            null
        } else BitmapFactory.decodeResource(
            activity!!.applicationContext.resources, R.drawable.video_poster
        )
    }

    /**
     * Removes the fullscreen view, restores the saved flags and orientation, then tells the
     * WebView the view is gone.
     */
    override fun onHideCustomView() {
        val activity = activity ?: return
        val decorView = activity.window.decorView as FrameLayout

        decorView.removeView(mCustomView)
        mCustomView = null
        activity.window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
        activity.requestedOrientation = mOriginalOrientation
        mCustomViewCallback?.onCustomViewHidden()
        mCustomViewCallback = null
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        val activity = activity ?: return
        // A second show request while one is up ends the current fullscreen view and reports the
        // new one as hidden at once, instead of showing it.
        if (mCustomView != null) {
            onHideCustomView()
            callback.onCustomViewHidden()
            return
        }
        mCustomView = view
        // Saved before anything changes, so onHideCustomView can put them back.
        mOriginalSystemUiVisibility = activity.window.decorView.systemUiVisibility
        mOriginalOrientation = activity.requestedOrientation
        mCustomViewCallback = callback
        (activity.window.decorView as FrameLayout).addView(
            mCustomView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        // Hides the status and navigation bars and lays content out behind them; immersive mode
        // keeps the view interactive while the bars stay hidden.
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * With location permission, the origin is allowed and remembered at once; otherwise the
     * callback is parked until the permission dialog answers.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        val activity = activity  ?: return
        val isGranted = with(PermissionUtils) { activity.hasLocationPermissions() }
        if (isGranted) {
            locationCallback = null
            callback.invoke(origin, true, true)
        } else {
            locationCallback = Pair(origin, callback)
            requestLocationPermissionsLauncher.launch(PermissionUtils.locationPermissions.toTypedArray())
        }
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        Log.i(TAG, "progress $newProgress")

        // Only a fully loaded page makes the WebView visible and hides the activity's progress
        // indicator.
        if (newProgress == 100) {
            view.visibility = View.VISIBLE
            activity?.hideProgress()

        }
    }

    /**
     * Grants every requested resource together or denies the whole request; there is no choice per
     * resource.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        Log.d(TAG, "onPermissionRequest ${request.resources.contentToString()}")
        // Only the web app's own pages get the camera and microphone.
        if (request.origin.host == "app.fixtrack.example" || with(UrlUtils) { request.origin.toString().isExternalUrlSafe() }) {
            request.grant(request.resources)
        } else {
            request.deny()
        }
    }

    /**
     * Returns at most one URI, taken from intent.data; a cancel or missing data sends null to the
     * page.
     */
    private fun pickAudioResult(result: ActivityResult) {
        val resultCode = result.resultCode
        val intent = result.data
        var results: Array<Uri>? = null

        if (resultCode == Activity.RESULT_OK && intent != null) {
            val data = intent.data
            if (data != null) {
                results = arrayOf(data)
            }
        }

        filePathCallback?.onReceiveValue(results)
        filePathCallback = null
    }

    /**
     * Document picks arrive as data or clipData, while a camera capture leaves both empty and is
     * found through the saved file paths.
     */
    private fun pickFileResult(result: ActivityResult) {
        val resultCode = result.resultCode
        val intent = result.data
        var results: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK) {
            // With no waiting callback, a successful result is dropped.
            if (filePathCallback == null) return
            if (intent == null || (intent.data == null && intent.clipData == null)) {
                // A zero-length capture file was never written by the camera, so it is deleted
                // instead of returned.
                if (photoPath != null) {
                    val f = File(Uri.parse(photoPath).path!!)
                    if (f.length() > 0) {
                        results = arrayOf(Uri.parse(photoPath))
                    } else {
                        f.delete()
                    }
                }
                if (videoPath != null) {
                    val f = File(Uri.parse(videoPath).path!!)
                    if (f.length() > 0) {
                        results = arrayOf(Uri.parse(videoPath))
                    } else {
                        f.delete()
                    }
                }
            } else {
                // A single pick comes in dataString; several picks come as clipData, so three
                // selected files give a three-element array.
                val dataString = intent.dataString
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                } else if (intent.clipData != null) {
                    val numSelectedFiles = intent.clipData!!.itemCount
                    val tmp: MutableList<Uri> = ArrayList()
                    for (i in 0 until numSelectedFiles) {
                        val fileUri = intent.clipData!!.getItemAt(i).uri
                        tmp.add(fileUri)
                    }
                    results = tmp.toTypedArray()
                }
            }
        } else {
            // On cancel, any prepared capture files are deleted.
            if (photoPath != null) {
                val filePath = Uri.parse(photoPath).path
                if (filePath != null) {
                    val f = File(filePath)
                    f.delete()
                }
            }

            if (videoPath != null) {
                val filePath = Uri.parse(videoPath).path
                if (filePath != null) {
                    val f = File(filePath)
                    f.delete()
                }
            }
        }

        filePathCallback?.onReceiveValue(results)
        filePathCallback = null
    }

    companion object {
        private const val TAG = ">>>>>>>>>>>"
    }
}
