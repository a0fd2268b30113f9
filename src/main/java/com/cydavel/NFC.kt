/*
 * Writes one text record to an NFC tag and reads the first record of a discovered tag back as a
 * string. writeNFCMessage takes the tag from the intent, wraps the payload in a text record and
 * passes it to writeMessageToTag. That method does the blocking connect and write on the IO
 * dispatcher and reports success as a Boolean. readNfcData handles only ACTION_TAG_DISCOVERED
 * intents and passes the decoded string to the callback; every failure is logged and the callback
 * is skipped.
 */
package com.cydavel

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.experimental.and

object NFC {
    suspend fun writeNFCMessage(intent: Intent, payload: String?, readOnly :Boolean): Boolean {
        val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)

        // Without a tag extra, nothing is written and the result is false.
        if (tag == null) {
            return false
        }
        // A null language makes createTextRecord use the default locale's language code.
        val records = arrayOf<NdefRecord>(
            NdefRecord.createTextRecord(null, payload)
        )
        val nfcMessage = NdefMessage(records)
        return writeMessageToTag(nfcMessage, tag, readOnly)
    }


    private suspend fun writeMessageToTag(nfcMessage: NdefMessage?, tag: Tag?, readOnly: Boolean): Boolean {

            // connect and writeNdefMessage block on I/O, so they run on the IO dispatcher and the
            // caller only suspends.
            return withContext(Dispatchers.IO) {
                try {
                    val nDefTag = Ndef.get(tag)

                    // Ndef.get returns null for tags without NDEF support, which leads to the run
                    // branch below.
                    nDefTag?.use {

                        it.connect()

                        // A tag reporting itself as not writable gives false without any write
                        // attempt.
                        if (it.isWritable) {
                            it.writeNdefMessage(nfcMessage)

                            // makeReadOnly is permanent: once it succeeds, the tag can never be
                            // written again.
                            if (readOnly) {
                                it.makeReadOnly()
                            }

                            it.close()
                            Log.e("NFC", "nDefTag ok")
                            return@withContext true  // Return true for success
                        } else {
                            Log.e("NFC", "read only")
                            return@withContext false // Return false for read-only tag
                        }
                    } ?: run {

                        Log.e("NFC", "unsuported")
                        return@withContext false // Return false for unsupported tag
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("NFC", "$e")
                    false // Return false for any exception
                }
            }

    }



    fun readNfcData(intent: Intent, action :(payload :String)->Unit) {
        // Intents with other actions, such as NDEF_DISCOVERED, are ignored silently.
        if (intent.action == NfcAdapter.ACTION_TAG_DISCOVERED) {
            try {
                val rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES) ?: return

                Log.d("TAG_NFC", "messages: ${rawMessages.size}")

                // Only the first message and its first record are read; any others are dropped.
                val nDefMessage: NdefMessage = rawMessages.firstOrNull() as? NdefMessage ?: return
                val payload = nDefMessage.records.firstOrNull()?.payload ?: return
                val mime = nDefMessage.records.firstOrNull()?.toMimeType()
                val textData = if (mime == "text/plain") {
                    // Text-record status byte: bit 7 clear means UTF-8, and bits 0–5 hold the
                    // language-code length. For status 0x02 with "en", text starts at offset 3 and
                    // has size − 3 bytes.
                    val isUTF8 = payload[0] and 128.toByte() == 0.toByte()
                    val languageCodeLength = payload[0].toInt() and 63
                    val textEncoding = if (isUTF8) "UTF-8" else "UTF-16"
                    val textLength = payload.size - 1 - languageCodeLength
                    String(
                        payload,
                        languageCodeLength + 1,
                        textLength,
                        charset(textEncoding)
                    )
                } else {
                    // For non-text records, the record's URI is used when toUri yields one;
                    // otherwise the raw payload is decoded as UTF-8.
                    nDefMessage.records.firstOrNull()?.toUri()?.toString() ?: String(
                        payload, 0, payload.size, charset(
                            "UTF-8"
                        )
                    )
                }
                Log.d("TAG_NFC", "mime: $mime")
                Log.d("TAG_NFC", "textData: $textData")
                action(textData)
            } catch (e: Throwable) {
                Log.e("TAG_NFC", "readNFCTag: $e")
            }
        }
    }
}
