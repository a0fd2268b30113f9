/*
 * Helpers that let a WebView activity handle files. They decide from a URL's extension whether to
 * download it, then enqueue the download with DownloadManager, sending the page's cookies along.
 * They can open a finished download, or write a base64 PDF data URL to a document URI and open it.
 * They also create timestamped temp files for camera capture. downloadFile drops the id that
 * enqueue returns, so openDownloadedAttachment must get its id from elsewhere. Both
 * openDownloadedAttachment and writeFile end in openSavedFile, which hands the URI to a chooser
 * with read permission.
 */
package com.cydavel.webview

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

object FileUtils {

    private const val TAG = ">>>>>>>>>>>"
    private val downloadableExtension = listOf(
        ".epub",
        ".pdf",
        ".pptx",
        ".docx",
        ".doc",
        ".xlsx",
        ".mp3",
        ".mp4",
        ".wav"
    )

    fun shouldDownloadFileForUrl(url : String) : Boolean {
        return if (url.contains(".")){
            downloadableExtension.contains(url.substring(url.lastIndexOf(".")))
        } else {
            false
        }
    }

    /**
     * The query filters by id, so an unknown id yields an empty cursor and nothing happens. Only a
     * successful download with a non-null content URI is opened, using the MIME type
     * DownloadManager recorded for it.
     */
    fun openDownloadedAttachment(context: AppCompatActivity, downloadId: Long) {

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query: DownloadManager.Query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val cursor: Cursor = downloadManager.query(query)
        if (cursor.moveToFirst()) {
            val downloadStatus: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))
            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                Log.d("texts", "Download done")
                val fileUri: Uri? = downloadManager.getUriForDownloadedFile(downloadId)
                Log.d("texts", "Download uri: $fileUri")

                fileUri?.let { uri ->

                    context.openSavedFile(uri, downloadMimeType)
                }
            }
        }
        // The cursor is closed whether or not a row was found.
        cursor.close()
    }

    /**
     * The authority must match a FileProvider declared as "<package>.provider". Otherwise
     * getUriForFile throws IllegalArgumentException.
     */
    fun AppCompatActivity.getUri(file: File): Uri = FileProvider.getUriForFile(
        /* context = */ this,
        /* authority = */ "$packageName.provider",
        /* file = */ file
    )

    /**
     * Any exception raised while building or enqueueing the request, such as an unparsable URI, is
     * caught and shown in a toast instead of crashing the activity.
     */
    fun AppCompatActivity.downloadFile(url: String) {
        try {
            val fileName = getFileNameFromURL(url)
            Toast.makeText(this, "Downloading file...", Toast.LENGTH_SHORT).show()

            val request = DownloadManager.Request(Uri.parse(url))
            // Copies the WebView's cookies for this URL so the download runs in the same session
            // as the page.
            val cookie = CookieManager.getInstance().getCookie(url)
            request.addRequestHeader("Cookie", cookie)
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            // The file is saved under the public Downloads directory, named after the last URL
            // path segment.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, fileName
            )
            val dm = (getSystemService(Context.DOWNLOAD_SERVICE)) as DownloadManager
            dm.enqueue(request)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Download failed: $e", Toast.LENGTH_SHORT).show()
        }
    }

    private fun getFileNameFromURL(url: String?): String {
        if (url == null) {
            return ""
        }
        try {
            val resource = URL(url)
            val host = resource.host
            if (host.isNotEmpty() && url.endsWith(host)) {
                return ""
            }
        } catch (e: MalformedURLException) {
            return ""
        }

        val startIndex = url.lastIndexOf('?').let { if (it == -1) url.length else it }
        val lastSeparatorIndex =
            url.substring(0, startIndex).lastIndexOf('/') + 1
        val endIndex = url.lastIndexOf('#').let { if (it == -1) url.length else it }

        return url.substring(lastSeparatorIndex, min(startIndex, endIndex))
    }

    fun hasValidFileUrl(url: String?): Boolean {
        if (url == null) {
            return false
        }

        try {
            val resource = URL(url)
            val host = resource.host
            if (host.isNotEmpty() && url.endsWith(host)) {
                return false
            }

        } catch (e: MalformedURLException) {
            return false
        }


        val startIndex = url.lastIndexOf('?').let { if (it == -1) url.length else it }
        val lastSeparatorIndex =
            url.substring(0, startIndex).lastIndexOf('/') + 1
        val endIndex = url.lastIndexOf('#').let { if (it == -1) url.length else it }
        return lastSeparatorIndex > -1 && endIndex > lastSeparatorIndex
    }

    /**
     * A US locale keeps the timestamp in ASCII digits. createTempFile adds random characters, so
     * two files made in the same second don't collide. Returns null if the directory can't be
     * created, and lets an IOException from createTempFile propagate.
     */
    @Throws(IOException::class)
    fun createImageFile(mediaStorageDir: File): File? {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "JPEG_$timeStamp"

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "Oops! Failed create WebView directory")
                return null
            }
        }

        return File.createTempFile(
            /* prefix = */ imageFileName,
            /* suffix = */ ".jpg",
            /* directory = */ mediaStorageDir
        )
    }

    /**
     * Same as createImageFile, but uses the "VID_" prefix and the ".mp4" suffix.
     */
    @Throws(IOException::class)
    fun createVideoFile(mediaStorageDir: File): File? {
        // Create a video file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val videoFileName = "VID_$timeStamp"

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "Oops! Failed create WebView directory")
                return null
            }
        }

        return File.createTempFile(
            /* prefix = */ videoFileName,
            /* suffix = */ ".mp4",
            /* directory = */ mediaStorageDir
        )
    }

    /**
     * Decoding and writing run on the IO dispatcher. The toast and the open step switch back to
     * Main, since they touch the UI.
     */
    suspend fun AppCompatActivity.writeFile(content: String, fileUri: Uri) = withContext(Dispatchers.IO) {
        try {
            val file = DocumentFile.fromSingleUri(this@writeFile, fileUri)!!
            val pfd = contentResolver.openFileDescriptor(file.uri, "w")

            val fos = FileOutputStream(pfd!!.fileDescriptor)
            // Only a leading PDF data-URL header is removed. Any other header stays in the string,
            // so decoding throws and the catch reports the failure.
            val pureBase64Encoded = content.replaceFirst(Regex("^data:application/pdf;base64,"), "")
            val decodedContent = android.util.Base64.decode(pureBase64Encoded, android.util.Base64.DEFAULT)
            fos.write(decodedContent)

            fos.close()
            pfd.close()
            withContext(Dispatchers.Main) {
                Toast.makeText(this@writeFile, "Download ok", Toast.LENGTH_SHORT).show()
                this@writeFile.openSavedFile(file.uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf") ?: "application/pdf")
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                Toast.makeText(this@writeFile, "Download failed: $e", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The chooser lets the user pick a viewer each time. FLAG_GRANT_READ_URI_PERMISSION lets that
     * app read a content URI it otherwise couldn't access.
     */
    fun AppCompatActivity.openSavedFile(fileUri: Uri, mimeType: String) {
        val openFileIntent = Intent(Intent.ACTION_VIEW)
        openFileIntent.setDataAndType(fileUri, mimeType)
        openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooserIntent = Intent.createChooser(openFileIntent, null)

        try {
            startActivity(chooserIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Can't find app to open this file.", Toast.LENGTH_SHORT)
                .show()
        }
    }
}
