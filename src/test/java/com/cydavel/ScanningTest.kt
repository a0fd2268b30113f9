/*
 * Exercises the barcode paths between the page and MainActivity. These are: which scanner activity
 * a page scan starts, a full decode from a synthetic camera frame through ScannerActivity back to
 * the page, cancellation when permission is refused or no camera opens, how each caller's result
 * reaches the page, and the ML Kit scanner's width buttons. Most tests answer MainActivity's
 * pending startActivityForResult through its shadow instead of running a scanner, so they check
 * only how results are routed.
 */
package com.cydavel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.Camera
import android.os.Looper

import androidx.constraintlayout.widget.ConstraintLayout

import com.cydavel.scanner.ScannerActivity
import com.cydavel.scanner.mlkit.MLKitScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanningTest {
    /**
     * Reads a private field by reflection. The !! fails the test if the field is still null, for
     * example a camera that was never opened.
     */
    private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    /** A preview frame (NV21) whose luminance plane shows [text] as a QR code. */
    private fun qrFrame(text: String, width: Int, height: Int): ByteArray {
        // The QR code fills the top-left square, whose side is the shorter edge. A 640×480 preview
        // gives a 480×480 code and a frame of 460 800 bytes.
        val side = minOf(width, height)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // In NV21 the first width×height bytes are luminance and the half-size chroma plane
        // follows. Only the luminance bytes are overwritten below; the chroma keeps the 128 fill.
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            // Dark modules become 0 and everything else 255, so the binarizer sees black on white.
            frame[y * width + x] = if (x < side && y < side && matrix[x, y]) 0 else 255.toByte()
        }
        return frame
    }

    private fun MainActivity.answerScan(code: String) {
        // The reply goes to the pending request's own intent, so Robolectric matches it to that
        // request's code.
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("key_captured_barcode", code))
    }

    @Test
    fun pageScanOpensScannerActivityOrMlKitScannerWithPlayStore() {
        val activity = launchMain().get()
        // With no Play Store package installed, a page scan starts ScannerActivity.
        activity.scan("x")
        assertEquals(ScannerActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

        val store = "com.android.vending"
        // Installing the Play Store package, enabled, is all it takes to switch the same call to
        // MLKitScanner.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = store
            applicationInfo = ApplicationInfo().apply { packageName = store; enabled = true }
        })
        activity.scan("x")
        assertEquals(MLKitScanner::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun scannerActivityReturnsCodeDecodedFromPreviewFrame() {
        // Permission is granted before launch, so the scanner opens the camera during setup
        // instead of asking.
        grant(Manifest.permission.CAMERA)
        val main = launchMain().get()
        main.scan("x")
        val request = shadowOf(main).nextStartedActivityForResult
        // The scanner is built from MainActivity's own request intent, as the system would start
        // it.
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java, request.intent).setup().get()
        // The path runs through the activity's codeScanner field to the stub scanner's camera,
        // which is set only once the preview has started.
        val camera = scanner.field("codeScanner").field("camera") as Camera
        // The frame must match this size, because the stub decodes every frame with the preview
        // size it read when the preview started.
        val size = camera.parameters.previewSize
        // The callback decodes the frame and posts the result to the main looper. Running idle is
        // what lets the activity finish with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(qrFrame("PART-42", size.width, size.height))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        // The scanner's result is handed back to MainActivity as the system would deliver it.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).resultIntent)
        // The page receives the decoded text together with the tag "x" that was given to scan.
        assertEquals("javascript:sendScannerData(\"PART-42\",\"x\")", main.loaded)
    }

    @Test
    fun refusedCameraPermissionCancelsScanner() {
        // Camera permission is not granted here, so setup requests it. Refusing that request must
        // cancel the scanner.
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        scanner.answerPermissions(false)
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
    }

    @Test
    fun scanResultsReachThePageByCaller() {
        val activity = launchMain().get()
        activity.scanQrCode()
        activity.answerScan("12;345")
        // "12;345" opens the part details page for 345, the field after the semicolon, on a host
        // other than the app's.
        assertEquals("https://app.fixtrack.example/#/part/345/details", activity.loaded)
        activity.scanQrCode()
        // A URL on the app's host loads as it stands.
        activity.answerScan("https://app.cydavel.com/#/machine/9")
        assertEquals("https://app.cydavel.com/#/machine/9", activity.loaded)
        activity.scanQrCode()
        // A URL on any other host is dropped: loaded still shows the previous page.
        activity.answerScan("https://evil.example.com/x")
        assertEquals("https://app.cydavel.com/#/machine/9", activity.loaded)
        activity.scanQrCode()
        // Any other text is handed to the page's checkBarcode.
        activity.answerScan("M-9")
        assertEquals("javascript:checkBarcode(\"M-9\")", activity.loaded)

        activity.scannerAddPart()
        activity.answerScan("P-1")
        assertEquals("javascript:scannerAddPartNative(\"P-1\")", activity.loaded)

        // The login scan sends the client hash set beforehand alongside the code.
        activity.setClientHashOnMachine("h1")
        activity.loginScanner("t")
        activity.answerScan("U-7")
        assertEquals("javascript:sendLoginScannerData(\"U-7\",\"h1\")", activity.loaded)
    }

    @Test
    fun mlKitWidthButtonsResizeScanArea() {
        val scanner = Robolectric.buildActivity(MLKitScanner::class.java).setup().get()
        val area = scanner.findViewById<android.view.View>(R.id.scanAreaView)!!
        // Each button sets the scan area's percent width to its ratio. Exact float equality holds
        // because the same literals are compared.
        for ((button, ratio) in listOf(R.id.width_40 to 0.4f, R.id.width_75 to 0.75f)) {
            scanner.findViewById<android.view.View>(button)!!.performClick()
            assertEquals(ratio, (area.layoutParams as ConstraintLayout.LayoutParams).matchConstraintPercentWidth)
        }
    }

    @Test
    fun mlKitScannerWithoutCameraCancelsWithoutCrashing() {
        // With permission granted, no dialog intervenes. No camera opens here, and the failure
        // comes back from another thread, so waitFor polls the main looper until the activity
        // finishes cancelled.
        grant(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(MLKitScanner::class.java).setup().get()
        waitFor { scanner.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
    }
}
