/*
 * Hosts the web application in a WebView and acts as its native bridge. Page JavaScript calls the
 * @JavascriptInterface methods registered under JS_INTERFACE_KEY, and the activity answers by
 * loading javascript: URLs that call page functions such as sendScannerData or nfcTagWritten.
 * Scanner, permission and save-file requests go through activity-result launchers. The context for
 * each request (scan action, NFC action, location action, PDF payload) is kept in a field that is
 * set before the launch and cleared once the result has been sent back. NFC uses foreground
 * dispatch: tag intents arrive in onNewIntent, which writes payloadToNfc if one is queued and
 * otherwise reads the tag.
 */
package com.cydavel

import android.Manifest
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ContextMenu
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.cydavel.databinding.ActivityMainBinding
import com.cydavel.scanner.ScannerActivity
import com.cydavel.scanner.mlkit.MLKitScanner
import com.cydavel.scanner.readNFCTag
import com.cydavel.webview.FileUtils
import com.cydavel.webview.MyWebChromeClient
import com.cydavel.webview.MyWebViewClient
import com.cydavel.webview.UrlUtils
import com.cydavel.webview.WebViewUtils

import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before setupUi, so every later member can rely on it being initialised.
     */
    lateinit var binding: ActivityMainBinding

    //Nfc
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Set by startNfcReading and cleared by stopNFCReading, so callers know whether dispatch has
     * to be disabled. It is set even when the device has no NFC adapter.
     */
    var nfcScanning = false
    /**
     * A queued write request. While it is non-null, the next NFC intent is written to rather than
     * read, and onResume re-enables dispatch for it.
     */
    var payloadToNfc: PayloadToNfc? = null

    /**
     * The action passed to scan(), echoed back with the generic scan result and then reset to
     * empty.
     */
    private var scanAction = ""
    /**
     * The action passed to scanNFC(). A non-empty value makes onResume restart NFC dispatch, and
     * it is echoed back with the tag data.
     */
    private var scanNFCAction = ""

    /**
     * Loaded from shared preferences when loginScanner starts, then passed back to the page
     * together with the scanned login code.
     */
    private var clientHash = ""

    /**
     * Holds the base64 PDF data between opening the document picker and writing the chosen file,
     * and is cleared on cancel or after the write.
     */
    private var pdfStringToSave = ""

    /**
     * The action passed to showLocation, returned with the permission result and then cleared.
     */
    private var locationAction = ""

    companion object {
        /**
         * The global name under which the page sees this activity, and the name the injected blob
         * script calls as Android.getBase64FromBlobData.
         */
        const val JS_INTERFACE_KEY = "Android"
        private const val TAG = "MainActivity"
    }


    /**
     * Registered in onResume and unregistered in onPause, so completed downloads are opened only
     * while the activity is in the foreground.
     */
    private val downloadCompletedListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            val action = intent.action
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == action) {
                // A missing extra yields 0, which is still passed on to FileUtils.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                FileUtils.openDownloadedAttachment(this@MainActivity, downloadId)
            }
        }
    }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * The page gets true only if every requested permission was granted; one denial makes the
     * whole result false.
     */
    private val requestLocationPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        sendPermissionLocationResult(permissions.all { it.value })
    }


    /**
     * A cancelled picker clears the pending PDF, so stale data is never written on a later save.
     */
    private val savePdfLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                performSaveToFile(result)
            } else {
                pdfStringToSave = ""
                Toast.makeText(this, "Directory not selected", Toast.LENGTH_LONG).show()
            }
        }

    /**
     * The boolean is written into the script as the text "true" or "false". locationAction is
     * cleared afterwards so that the next request starts empty.
     */
    private fun sendPermissionLocationResult(allAreGranted: Boolean) {
        binding.webView.loadUrl(
            "javascript:locationPermissionResult(\"" + allAreGranted + "\",\"" + locationAction + "\");"
        )
        locationAction = ""
    }

    /**
     * Handles scans started from scanQrCode. The result goes to one of three places: loaded as a
     * URL, opened as a part-details page, or passed to the page's checkBarcode.
     */
    private val barcodeReaderActivityRequestLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        if (activityResult.resultCode == RESULT_OK) {
            val intent = activityResult.data!!
            val barcode = intent.getStringExtra("key_captured_barcode")!!
            Log.e("sscanner result", barcode)
            //branie drugi kod
            val arrOfStr = barcode.split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
            // This is a case-insensitive substring test, so any code containing "com" anywhere
            // takes this branch. Such a code is loaded only if it is also a network URL that
            // passes isExternalUrlSafe; otherwise nothing happens.
            if (barcode.lowercase(Locale.getDefault())
                    .contains("com")
            ) {
                if (URLUtil.isNetworkUrl(barcode) && with(UrlUtils) { barcode.isExternalUrlSafe() }) {
                    binding.webView.loadUrl(barcode)
                }
            } else {
                // "A;42" splits into two parts and opens the details page for "42". "A;42;" also
                // gives two parts, because trailing empty parts are dropped. "A;;42" gives three
                // parts and goes to checkBarcode.
                if (arrOfStr.size == 2) {
                    binding.webView.loadUrl("https://app.fixtrack.example/#/part/" + arrOfStr[1] + "/details")
                } else {
                    Log.e("barcode", barcode)
                    // JSONObject.quote wraps the text in double quotes and escapes it, so the
                    // scanned value arrives as one JavaScript string literal.
                    binding.webView.loadUrl("javascript:checkBarcode(" + JSONObject.quote(barcode) + ")")
                }
            }
        }
    }

    /**
     * Unlike the other scan handlers, this one skips a RESULT_OK that carries no data instead of
     * dereferencing it.
     */
    private val barcodeReaderActivityAddPartLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        if (activityResult.resultCode == RESULT_OK) {
            if (activityResult.data != null) {
                val intent = activityResult.data!!
                val barcode = intent.getStringExtra("key_captured_barcode")!!
                Log.e("scanner result", barcode)
                binding.webView.loadUrl("javascript:scannerAddPartNative(" + JSONObject.quote(barcode) + ")")
            }
        }
    }

    private val barcodeReaderActivityLoginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        if (activityResult.resultCode == RESULT_OK) {
            val intent = activityResult.data!!
            val barcode = intent.getStringExtra("key_captured_barcode")
            // If the extra is absent, barcode is null and toString() sends the literal text
            // "null".
            binding.webView.loadUrl("javascript:sendLoginScannerData(" + JSONObject.quote(barcode.toString()) + ",\"" + clientHash + "\")")
        }
    }

    private val genericScannerActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        if (activityResult.resultCode == RESULT_OK) {
            val intent = activityResult.data!!
            val barcode = intent.getStringExtra("key_captured_barcode")
            binding.webView.loadUrl(
                "javascript:sendScannerData(" + JSONObject.quote(barcode.toString()) + ",\"" + scanAction + "\")"
            )
            // Reset only on RESULT_OK. A cancelled scan leaves the old action in place until the
            // next scan() overwrites it.
            scanAction = ""
        }
    }

    //Activity methods
    override fun onCreate(savedInstanceState: Bundle?) {
        // Lets the screen turn off normally while this activity is showing.
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)

        // The splash screen is started on top with its transition suppressed, while this activity
        // goes on inflating its layout and loading the page underneath.
        startSplashActivity()
        binding = ActivityMainBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        updateFirebaseTokenFCM()
        showDialogIfNeeded(savedInstanceState)
        setupUi()
        // The deep link is used only on this first load. When offline, the retry button calls
        // loadMainUrl(null), so it always loads the home page.
        val deepLinkingURL = setupDeepLink()
        if (isConnectedNetwork()) {
            loadMainUrl(deepLinkingURL)
        } else {
            showOffline()
        }

        // Null on devices without NFC. In that case startNfcReading and stopNFCReading return
        // early, after they have updated nfcScanning.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        checkNotificationPermission()
    }

    private fun checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !with(PermissionUtils) { hasNotificationPermission() }) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun showDialogIfNeeded(savedInstanceState: Bundle?) {
        // in order app not to display alerts and updates on each rotation
        if (savedInstanceState == null) {
            AlertManager.appLaunched(this)
        }
    }

    /**
     * FLAG_ACTIVITY_NO_ANIMATION together with overridePendingTransition(0, 0) keeps the splash
     * from sliding in over the main screen.
     */
    private fun startSplashActivity() {
        val intentSplash = Intent(applicationContext, SplashScreen::class.java)
        intentSplash.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intentSplash)
        overridePendingTransition(0, 0)
    }

    private fun updateFirebaseTokenFCM() {
        FirebaseInstallations.getInstance().id
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(
                        TAG,
                        "getInstanceId failed", task.exception
                    )
                    return@addOnCompleteListener
                }
                // Reached only after the success check, so the result is expected to be present.
                val token = task.result!!
                AlertManager.updateFirebaseToken(this, token)
                Log.d(TAG, "Firebase installation id received")
            }
    }

    private fun setupDeepLink(): String? {
        Log.i("intent", intent.getStringExtra("uri").toString())
        Log.i("intent.getData", intent.data.toString())
        // The "uri" extra takes precedence over the intent's data URI. When both are missing, null
        // is returned and the home page is loaded.
        return intent.getStringExtra("uri") ?: intent.data?.toString()
    }

    private fun setupUi() {
        binding.progressBar.indeterminateDrawable.setColorFilter(
            resources.getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY
        )
        // Hides the WebView before retrying; nothing here makes it visible again.
        binding.tryAgainButton.setOnClickListener {
            binding.webView.visibility = View.GONE
            loadMainUrl(null)
        }
        setupWebView()
    }

    /**
     * Both custom clients are added as lifecycle observers so they follow the activity's
     * lifecycle. onDestroy later swaps them for plain clients.
     */
    private fun setupWebView() {
        val myWebChromeClient = MyWebChromeClient(this)
        lifecycle.addObserver(myWebChromeClient)
        val myWebViewClient = MyWebViewClient(this)
        lifecycle.addObserver(myWebViewClient)
        binding.webView.webViewClient = myWebViewClient
        binding.webView.webChromeClient = myWebChromeClient
        // An outside app cannot fetch blob: URLs, so for those a script is injected that reads the
        // blob inside the page and sends it back as base64. Any other URL is handed to an
        // ACTION_VIEW activity, or a toast is shown if no activity can handle it.
        binding.webView.setDownloadListener { url, _, _, _, _ ->
            Log.d("BLOB", url)
            if (url.startsWith("blob")) {
                binding.webView.loadUrl(getBase64StringFromBlobUrl(url))
            } else {
                val i = Intent(Intent.ACTION_VIEW)
                i.setData(Uri.parse(url))
                if (i.resolveActivity(packageManager) != null) {
                    startActivity(i)
                } else {
                    Toast.makeText(
                        this,
                        "Can't open this link: $url",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        this.registerForContextMenu(binding.webView)
        // Exposes every @JavascriptInterface method of this activity to the page under
        // JS_INTERFACE_KEY.
        binding.webView.addJavascriptInterface(this, JS_INTERFACE_KEY)
        WebViewUtils.setupSetting(binding.webView)
    }

    override fun onCreateContextMenu(
        contextMenu: ContextMenu,
        view: View,
        contextMenuInfo: ContextMenu.ContextMenuInfo?
    ) {
        val contextMenuItemId = 1
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo)
        val webViewHitTestResult = binding.webView.hitTestResult
        // The menu entry appears only when a long press hits an image or an image inside a link;
        // for both types, extra holds the image URL.
        if (webViewHitTestResult.type == WebView.HitTestResult.IMAGE_TYPE || webViewHitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            contextMenu.setHeaderTitle("Download images")
            contextMenu.add(0, contextMenuItemId, 0, "Download the image")
                .setOnMenuItemClickListener {
                    val downloadImageURL = webViewHitTestResult.extra
                    downloadImage(downloadImageURL)
                    // Returning false leaves the menu item unconsumed, so normal menu handling
                    // continues.
                    false
                }
        }
    }

    /**
     * The toast is shown as soon as the request is queued, not when the download finishes. An
     * invalid or null URL shows the error toast instead.
     */
    private fun downloadImage(downloadImageURL: String?) {
        if (URLUtil.isValidUrl(downloadImageURL)) {
            val request = DownloadManager.Request(Uri.parse(downloadImageURL))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
            Toast.makeText(
                this,
                "Image downloaded successfully.",
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(this, "Sorry...something went wrong.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * super is never called, so the page's onBackPressed function alone decides what back does,
     * including whether to leave.
     */
    override fun onBackPressed() {
        binding.webView.loadUrl("javascript:onBackPressed(\"" + binding.webView.url + "\")")
    }

    /**
     * hideOffline runs first so that a retry clears the offline view. An invalid deep link shows a
     * toast and then falls through to the home URL.
     */
    private fun loadMainUrl(deepLinkingURL: String?) {
        hideOffline()
        if (!(deepLinkingURL.isNullOrEmpty())) {
            Log.i("MainActivity", " deepLinkingURL $deepLinkingURL")
            if (URLUtil.isValidUrl(deepLinkingURL) && with(UrlUtils) { deepLinkingURL.isExternalUrlSafe() }) {
                binding.webView.loadUrl(deepLinkingURL)
                return
            } else {
                Toast.makeText(this, "URL is not valid", Toast.LENGTH_SHORT).show()
            }
        }

        val urlToLoad = "https://app.fixtrack.example"
        Log.i("MainActivity", " HOME_URL $urlToLoad")
        binding.webView.loadUrl(urlToLoad)
    }

    fun isConnectedNetwork(): Boolean {
        return isInternetAvailable(this)
    }

    override fun onPause() {
        super.onPause()
        if (nfcScanning) {
            stopNFCReading()
        }
        binding.webView.onPause()
        // Paired with the registration at the end of onResume. Unregistering a receiver that was
        // never registered would throw.
        this.unregisterReceiver(downloadCompletedListener)
    }

    public override fun onResume() {
        super.onResume()
        // onPause stops dispatch but leaves the pending read action or write payload in place, so
        // the request resumes here.
        if (scanNFCAction.isNotEmpty() || payloadToNfc != null) {
            startNfcReading()
        }
        binding.webView.onResume()
        val webUrl = binding.webView.url
        if (webUrl != null) {
            // A case-insensitive check: pages whose URL contains "andon-panel" but not "login" are
            // reloaded each time the activity resumes.
            if (webUrl.lowercase(Locale.getDefault()).contains("andon-panel") && !webUrl.lowercase(Locale.getDefault())
                    .contains("login")
            ) {
                binding.webView.reload()
            }
        }

        ContextCompat.registerReceiver(
            this,
            downloadCompletedListener,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    /**
     * Foreground dispatch delivers tags here, because startNfcReading uses a single-top
     * PendingIntent that targets this activity.
     */
    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return

        if (payloadToNfc != null) {
            // write to NFC
            lifecycleScope.launch(Dispatchers.Main) {
                // The payload is read inside the coroutine, before the write is attempted.
                val valueToWrite = payloadToNfc!!.text
                val readOnly = payloadToNfc!!.readOnly
                val nfcResult = NFC.writeNFCMessage(intent, valueToWrite, readOnly)
                // Cleared whatever the write result is, so each writeNFC call writes at most one
                // tag.
                payloadToNfc = null
                if (nfcScanning) {
                    stopNFCReading()
                }
                // nfcResult is inserted as text into a quoted argument, and a "Message written"
                // toast follows in every case.
                binding.webView.loadUrl("javascript:nfcTagWritten(\"$nfcResult\")")
                Toast.makeText(
                    applicationContext,
                    "Message written",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            // read from NFC
            readNFCTag(this, intent) { nfcTagJsonData ->
                binding.webView.loadUrl(
                    "javascript:sendScannerNFCData(" + JSONObject.quote(nfcTagJsonData.toString()) + "," + JSONObject.quote(scanNFCAction) + ")"
                )
                // Cleared so that a later read without a new scanNFC call reports an empty action.
                scanNFCAction = ""
                if (nfcScanning) {
                    stopNFCReading()
                }
            }
        }
    }

    //Nfc
    private fun startNfcReading() {
        // Set before the adapter check, so stopNFCReading is still triggered later even on devices
        // without NFC.
        nfcScanning = true
        val adapter = nfcAdapter ?: return
        // SINGLE_TOP routes the tag intent to onNewIntent of this running instance instead of
        // creating a new activity.
        val intent = Intent(this, this.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // FLAG_MUTABLE lets the system add the tag extras to this intent when it fires.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
        val filters = arrayOf(IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED))
        adapter.enableForegroundDispatch(this, pendingIntent, filters, null)
        // Tells the page whether NFC is switched on, passed as "true" or "false".
        binding.webView.loadUrl("javascript:nfcListeningStarted(\"${adapter.isEnabled}\")")
    }

    fun stopNFCReading() {
        nfcScanning = false
        val adapter = nfcAdapter ?: return
        adapter.disableForegroundDispatch(this)
        binding.webView.loadUrl("javascript:nfcListeningStopped()")
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy")

        // Replacing the clients and removing the bridge stops the WebView from calling back into
        // this activity once it is destroyed.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.webChromeClient = WebChromeClient()
        binding.webView.removeJavascriptInterface(JS_INTERFACE_KEY)

        super.onDestroy()
    }

    fun hideProgress() {
        binding.progressBar.visibility = View.GONE
    }

    fun showProgress() {
        binding.progressBar.visibility = View.VISIBLE
    }

    fun showOffline() {
        binding.offlineLayout.visibility = View.VISIBLE
    }

    private fun hideOffline() {
        binding.offlineLayout.visibility = View.GONE
    }

    private fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // A missing active network counts as offline, and a connection that is still connecting
        // counts as available.
        return networkInfo?.isConnectedOrConnecting ?: false
    }

    @JavascriptInterface
    fun checkDeviceToken() {
        // @JavascriptInterface methods run on a WebView background thread, so UI and WebView work
        // is posted to the main thread, here and in every bridge method below.
        runOnUiThread {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { askedToken ->
                Log.i("nowyToken", "token received")
                binding.webView.loadUrl("javascript:setDeviceToken(\"$askedToken\")")
            }
        }
    }

    @JavascriptInterface
    fun logout() {
        try {
            Log.d("kasowanie instancji", "")
            // The IOException catch covers only exceptions thrown synchronously by these calls.
            FirebaseMessaging.getInstance().deleteToken()
            FirebaseInstallations.getInstance().delete()
        } catch (e: IOException) {
            Log.d("logout error", "")
            e.printStackTrace()
        }
        // Cookies are removed before the log-off page is loaded; the activity then detaches its
        // clients and finishes.
        runOnUiThread {
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            binding.webView.loadUrl("https://app.fixtrack.example/account/logoff")
            if (Locale.getDefault().displayLanguage == "polski") {
                Toast.makeText(this, "Poprawne wylogowanie z FixTrack", Toast.LENGTH_SHORT)
                    .show()
            } else {
                Toast.makeText(this, "Correct logout from FixTrack", Toast.LENGTH_SHORT).show()
            }
            binding.webView.webChromeClient = WebChromeClient()
            binding.webView.webViewClient = WebViewClient()
            finish()
        }
    }

    @JavascriptInterface
    fun scanQrCode() {
        runOnUiThread {
            val intent = Intent(this, getScannerClass())
            barcodeReaderActivityRequestLauncher.launch(intent)
        }
    }

    @JavascriptInterface
    fun scannerAddPart() {
        runOnUiThread {
            val intent = Intent(this, getScannerClass())
            barcodeReaderActivityAddPartLauncher.launch(intent)
        }
    }

    @JavascriptInterface
    fun loginScanner(token: String) {
        runOnUiThread {
            // Reads the value stored by setClientHashOnMachine at scan time, so the login callback
            // uses the latest hash, or an empty string if none was stored.
            clientHash = getSharedPreferences("CydaVel", MODE_PRIVATE).getString("clientHash", "")!!
            val intent = Intent(this, getScannerClass())
            barcodeReaderActivityLoginLauncher.launch(intent)
        }
    }

    private fun getScannerClass(): Class<out AppCompatActivity> {
        // ML Kit scanning is used when hasGooglePlayServices reports true; otherwise
        // ScannerActivity is used.
        return if (hasGooglePlayServices()) MLKitScanner::class.java else ScannerActivity::class.java
    }

    @JavascriptInterface
    fun pp2(message: String) {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    @JavascriptInterface
    fun scan(action: String) {
        runOnUiThread {
            Log.i("MainActivity", "action $action")
            val intent = Intent(this, getScannerClass())
            // Stored before the scanner is launched so that genericScannerActivityLauncher can
            // return it with the result.
            scanAction = action
            genericScannerActivityLauncher.launch(intent)
        }
    }

    @JavascriptInterface
    fun scanNFC(action: String) {
        runOnUiThread {
            Log.i("MainActivity", "scanNFCAction $action")
            // startNfcReading is called with a non-empty action, so onResume will also restart
            // reading until a tag is read or stopNFC is called.
            scanNFCAction = action
            startNfcReading()
        }
    }

    @JavascriptInterface
    fun stopNFC() {
        runOnUiThread {
            Log.i("MainActivity", "stopNFC")
            scanNFCAction = ""
            payloadToNfc = null
            stopNFCReading()
        }
    }

    @JavascriptInterface
    fun writeNFC(valueToWrite: String, readOnly: Boolean) {
        runOnUiThread {
            Log.i("MainActivity", "writeNFC")
            // A queued payload switches onNewIntent to write mode for the next tag. Clearing
            // scanNFCAction means only the write keeps dispatch alive across resumes.
            payloadToNfc = PayloadToNfc(valueToWrite, readOnly)
            scanNFCAction = ""
            startNfcReading()
        }
    }

    @JavascriptInterface
    fun setClientHashOnMachine(clientHash: String) {
        runOnUiThread {
            Log.i("clientHash", "received")
            Log.i("MainActivity", "action ")
            // This preferences file and key are the same ones loginScanner reads back.
            val sharedPreferences = getSharedPreferences("CydaVel", MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("clientHash", clientHash)
            editor.apply()
        }
    }

    @JavascriptInterface
    fun setAppVersion(version: String) {
        runOnUiThread {
            Log.i("version", version)
            Log.i("MainActivity", "setAppVersion")
            val sharedPreferences = getSharedPreferences("CydaVel", MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("CydaVelAppVersion", version)
            editor.apply()
        }
    }

    @JavascriptInterface
    fun checkAppVersion() {
        runOnUiThread {
            Log.i("MainActivity", "checkAppVersion")
            val sharedPreferences = getSharedPreferences("CydaVel", MODE_PRIVATE)
            // Defaults to an empty string if setAppVersion has never been called, so the page then
            // receives "".
            val versionGot = sharedPreferences.getString("CydaVelAppVersion", "")
            binding.webView.loadUrl("javascript:sendAppVersion(\"$versionGot\")")
        }
    }

    @JavascriptInterface
    fun refreshApp() {
        runOnUiThread {
            Log.i("MainActivity", "refreshApp")
            binding.webView.reload()
        }
    }

    @JavascriptInterface
    fun getBase64FromBlobData(base64Data: String) {
        runOnUiThread { convertBase64StringToPdfAndStoreIt(base64Data) }
    }

    @JavascriptInterface
    fun showLocation(action: String) {
        runOnUiThread {
            locationAction = action
            if (with(PermissionUtils) { hasLocationPermissions() }) {
                sendPermissionLocationResult(true)
            } else {
                // The answer comes asynchronously through requestLocationPermissionsLauncher,
                // which also calls sendPermissionLocationResult.
                requestLocationPermissionsLauncher.launch(PermissionUtils.locationPermissions.toTypedArray())
            }
        }
    }

    /**
     * The script fetches the blob with XMLHttpRequest, turns it into a data URL with FileReader
     * and passes it to getBase64FromBlobData. Responses other than 200 produce no callback.
     */
    private fun getBase64StringFromBlobUrl(blobUrl: String): String {
        return if (blobUrl.startsWith("blob")) {
            "javascript: var xhr = new XMLHttpRequest();" + "xhr.open('GET', '" + blobUrl + "', true);" +
                    "xhr.setRequestHeader('Content-type','application/pdf');" +
                    "xhr.responseType = 'blob';" + "xhr.onload = function(e) {" + "    if (this.status == 200) {" + "        var blobPdf = this.response;" + "        var reader = new FileReader();" + "        reader.readAsDataURL(blobPdf);" + "        reader.onloadend = function() {" + "            base64data = reader.result;" + "            Android.getBase64FromBlobData(base64data);" + "        }" + "    }" + "};" + "xhr.send();"
        } else {
            "javascript: console.log('It is not a Blob URL');"
        }
    }

    /**
     * The data is kept in a field because the write can only happen after the user picks a
     * location in savePdfLauncher.
     */
    private fun convertBase64StringToPdfAndStoreIt(base64Pdf: String) {
        pdfStringToSave = base64Pdf
        // The name is a fixed prefix, the current date and time in the device's locale format, and
        // "_.pdf".
        val currentDateTime = DateFormat.getDateTimeInstance().format(Date())
        val fileName = "fixtrack_" + currentDateTime + "_.pdf"
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType("application/pdf")
        intent.putExtra(Intent.EXTRA_TITLE, fileName)
        savePdfLauncher.launch(intent)
    }

    /**
     * Reached only on RESULT_OK, where the picker's intent and its document URI are expected to be
     * present.
     */
    private fun performSaveToFile(result: ActivityResult) {
        val data = result.data!!
        val fileUri = data.data!!
        val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Takes persistable read and write access so that the chosen URI stays usable beyond this
        // result.
        contentResolver.takePersistableUriPermission(fileUri, takeFlags)
        lifecycleScope.launch {
            with(FileUtils) { this@MainActivity.writeFile(pdfStringToSave, fileUri) }
            // Cleared only after writeFile returns, so the payload stays in memory for the whole
            // write.
            pdfStringToSave = ""
        }
    }

    private fun hasGooglePlayServices(): Boolean {
        return try {
            val gApi = GoogleApiAvailability.getInstance()
            val code = gApi.isGooglePlayServicesAvailable(this)
            val result = listOf(
                ConnectionResult.SUCCESS,
                ConnectionResult.SERVICE_UPDATING,
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            )
            result.contains(code)
            // the decision rests only on whether the Play Store app is enabled
            getPackageInfoCompat(packageManager, "com.android.vending", 0).applicationInfo?.enabled ?: false
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The PackageInfoFlags overload exists only from API 33 (TIRAMISU), so older devices use the
     * int overload. A missing package throws NameNotFoundException, which hasGooglePlayServices
     * turns into false.
     */
    private fun getPackageInfoCompat(packageManager: PackageManager, packageName: String, flags: Int = 0): PackageInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            packageManager.getPackageInfo(packageName, flags)
        }
    }
}
