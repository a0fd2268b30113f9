package com.cydavel.scanner

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter

import com.cydavel.NFC

import org.json.JSONObject

/**
 * Reads the tag carried by a discovered-tag intent and hands on its id (hex of EXTRA_ID) and its
 * decoded text as "data". Nothing is handed on when the tag holds no readable message.
 */
fun readNFCTag(context: Context, intent: Intent, onRead: (JSONObject) -> Unit) {
    NFC.readNfcData(intent) { payload ->
        val id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) ?: ByteArray(0)
        onRead(JSONObject().put("id", id.joinToString("") { "%02X".format(it) }).put("data", payload))
    }
}
