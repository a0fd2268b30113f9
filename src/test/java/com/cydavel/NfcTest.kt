package com.cydavel

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NfcTest {
    private fun tagIntent(vararg records: NdefRecord) = Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
        .putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x04, 0x1A, -0x01))
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(records)))

    private fun read(intent: Intent): String? {
        var text: String? = null
        NFC.readNfcData(intent) { text = it }
        return text
    }

    @Before
    fun nfcHardware() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    @Test
    fun pageNfcScanSendsTagToPageAndResumesListening() {
        val controller = launchMain()
        val activity = controller.get()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        activity.scanNFC("read")
        assertSame(activity, adapter.enabledActivity)
        controller.pause()
        assertSame(activity, adapter.disabledActivity)
        controller.resume()
        assertSame(activity, adapter.enabledActivity)

        controller.newIntent(tagIntent(NdefRecord.createTextRecord("en", "Pump 7")))
        val tag = JSONObject().put("id", "041AFF").put("data", "Pump 7").toString()
        assertEquals("javascript:sendScannerNFCData(${JSONObject.quote(tag)},\"read\")", activity.pageCalls.dropLast(1).last())
        assertEquals("javascript:nfcListeningStopped()", activity.loaded)
    }

    @Test
    fun pageNfcWriteAnswersForTheNextTag() {
        val controller = launchMain()
        val activity = controller.get()
        activity.writeNFC("Pump 7", true)
        assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).enabledActivity)
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()))
        waitFor { activity.pageCalls.any { it.startsWith("javascript:nfcTagWritten") } }
        // A tag without NDEF support can't be written: the page hears false.
        assertEquals("javascript:nfcTagWritten(\"false\")", activity.loaded)
        assertEquals("Message written", ShadowToast.getTextOfLatestToast())
        assertNull(activity.payloadToNfc)
    }

    @Test
    fun pageStopNfcStopsListening() {
        val activity = launchMain().get()
        activity.scanNFC("read")
        activity.stopNFC()
        assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).disabledActivity)
        assertEquals("javascript:nfcListeningStopped()", activity.loaded)
    }

    @Test
    fun textRecordsAreDecodedByTheirStatusByte() {
        val utf8 = byteArrayOf(0x02) + "en".toByteArray() + "hi".toByteArray()
        assertEquals("hi", read(tagIntent(NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, ByteArray(0), utf8))))
        val utf16 = byteArrayOf(0x85.toByte()) + "pl-PL".toByteArray() + "Zażółć".toByteArray(Charsets.UTF_16)
        assertEquals("Zażółć", read(tagIntent(NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, ByteArray(0), utf16))))
        assertEquals("https://app.cydavel.com/m/1", read(tagIntent(NdefRecord.createUri("https://app.cydavel.com/m/1"))))
        assertEquals("raw", read(tagIntent(NdefRecord.createMime("application/x-part", "raw".toByteArray()))))
        assertNull(read(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtras(tagIntent(NdefRecord.createTextRecord("en", "x")))))
        assertNull(read(Intent(NfcAdapter.ACTION_TAG_DISCOVERED)))
    }
}
