package com.cydavel

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.android.internal.view.menu.ContextMenuBuilder

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private fun Activity.resolvable(intent: Intent) = shadowOf(packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "other.app.Main" } })

    private fun MainActivity.downloads() = shadowOf(getSystemService(DownloadManager::class.java))

    /** The page's file input, as the WebView hands it to the app. */
    private fun MainActivity.showFileChooser(callback: ValueCallback<Array<Uri>>) = shadowOf(binding.webView).webChromeClient.onShowFileChooser(
        binding.webView, callback, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })

    @Test
    fun blobPdfIsSavedWhereTheUserChoosesAndOpened() {
        val activity = launchMain().get()
        val web = activity.binding.webView
        shadowOf(web).downloadListener.onDownloadStart("blob:https://app.cydavel.com/1", "", "", "application/pdf", 0)
        assertTrue(activity.loaded!!.contains("Android.getBase64FromBlobData"))

        activity.getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString("%PDF-1.4 report".toByteArray(), Base64.DEFAULT))
        val save = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.action)
        val file = File(activity.cacheDir, "report.pdf")
        activity.startedIntents()
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { file.length() > 0 && shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("%PDF-1.4 report", file.readText())
        val open = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", open.type)

        activity.getBase64FromBlobData("not base64")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Download failed") }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"))
    }

    @Test
    fun otherDownloadUrlsOpenInAViewer() {
        val activity = launchMain().get()
        val url = "https://files.example/report.xlsx"
        activity.resolvable(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        shadowOf(activity.binding.webView).downloadListener.onDownloadStart(url, "", "", "", 0)
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun fileLinksAndPopUpsDownloadWithCookiesAndOpenWhenDone() {
        val activity = launchMain().get()
        val web = activity.binding.webView
        CookieManager.getInstance().setCookie("https://files.example", "session=abc")
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://files.example/manual.pdf")))
        val request = shadowOf(activity.downloads().getRequest(0))
        assertEquals("https://files.example/manual.pdf", request.uri.toString())
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("session=abc") })
        request.status = DownloadManager.STATUS_SUCCESSFUL
        activity.startedIntents()
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://files.example/plan.docx"))
        shadowOf(web).webChromeClient.onCreateWindow(web, false, true, android.os.Message())
        assertEquals(2, activity.downloads().requestCount)
    }

    @Test
    fun imageIsDownloadedFromTheContextMenu() {
        val activity = launchMain().get()
        val web = activity.binding.webView
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://files.example/pump.png"))
        val menu = ContextMenuBuilder(activity)
        activity.onCreateContextMenu(menu, web, null)
        menu.performIdentifierAction(1, 0)
        assertEquals("https://files.example/pump.png", shadowOf(activity.downloads().getRequest(0)).uri.toString())
    }

    @Test
    fun uploadOffersCameraAndPickerAndHandsChosenFilesToThePage() {
        grant(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val activity = launchMain().get()
        activity.resolvable(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        var chosen: Array<Uri>? = null
        fun choose(): Intent {
            activity.showFileChooser { chosen = it }
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        var chooser = choose()
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.first()
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.cydavel.qrmaintcom.provider", photo.authority)
        activity.contentResolver.openOutputStream(photo)!!.use { it.write(1) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals("file", chosen!!.single().scheme)

        chooser = choose()
        val picked = Uri.parse("content://other.app/doc/7")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen)

        chooser = choose()
        val two = arrayOf(Uri.parse("content://other.app/doc/8"), Uri.parse("content://other.app/doc/9"))
        val clip = ClipData.newRawUri(null, two[0]).apply { addItem(ClipData.Item(two[1])) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(two, chosen)
    }

    @Test
    fun refusedPermissionAnswersTheFileInputWithNothing() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launchMain().get()
        var answered = false
        activity.showFileChooser { answered = it == null }
        activity.answerPermissions(false)
        assertTrue(answered)
    }
}
