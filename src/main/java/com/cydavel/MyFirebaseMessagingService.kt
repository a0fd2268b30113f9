/*
 * Turns incoming push messages into notifications and saves newly issued tokens through
 * AlertManager. For each message, sendNotification picks a random id and builds an "Open_URI"
 * intent carrying the message's uri. It wraps that intent in a PendingIntent, chooses the ALERT or
 * NORMAL channel from the isCritical field, makes sure both channels exist, and posts the
 * notification. The same random id serves as both the PendingIntent request code and the
 * notification id.
 */
package com.cydavel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = ">>>>>>>>>"
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.e(TAG, "onMessageReceived: ${remoteMessage.data["uri"]}")
        sendNotification(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Replaces the stored token, so getFirebaseToken returns the newest one.
        AlertManager.updateFirebaseToken(this, token)
    }

    private fun sendNotification(remoteMessage: RemoteMessage ) {
        // nextInt(8999) returns 0..8998, so ids range from 1000 to 9998. A repeated id replaces
        // the earlier notification that used it.
        val randomInt = Random().nextInt(8999) + 1000
        // The tap opens an activity only if one declares this action; the uri extra is null when
        // the message data has no uri key.
        val intent = Intent("Open_URI")
        intent.putExtra("uri", remoteMessage.data["uri"])
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pendingIntent = getPendingIntent(randomInt, intent)
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Only the exact string "true" selects ALERT; a missing or other value selects NORMAL.
        val notificationBuilder =
            NotificationCompat.Builder(
                this,
                if (remoteMessage.data["isCritical"] == "true") "ALERT" else "NORMAL"
            )
                .setSmallIcon(R.drawable.push)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setContentTitle(remoteMessage.data["title"])
                .setContentText(remoteMessage.data["message"])
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(pendingIntent)

        // For critical messages the plain title is replaced by the same text wrapped in red HTML
        // font markup.
        if(remoteMessage.data["isCritical"] == "true"){
            notificationBuilder.setContentTitle(HtmlCompat.fromHtml("<font color=\"red\">" + remoteMessage.data["title"] + "</font>",0))
        }
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Builds an android.resource URI for the raw alert sound, which only the ALERT channel
        // uses.
        val path: Uri =
            Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + applicationContext.packageName + "/" + R.raw.alert)

        // Runs before every notify so the channel id used above exists. Recreating an existing
        // channel keeps its first importance and sound.
        createChannel(notificationManager, path)

        notificationManager.notify(
            randomInt, /* ID of notification */
            notificationBuilder.build()
        )
    }
    private fun createChannel(notificationManager: NotificationManager, path :Uri) {
        // Channels exist only from API 26. Below that there are no channels, and the builder's own
        // setSound applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            // Create the NotificationChannel
            val name = "Normal"
            val importance = NotificationManager.IMPORTANCE_HIGH

            // NORMAL keeps the system's default channel sound; from API 26 the channel, not the
            // builder, decides the sound.
            val normalChannel =
                NotificationChannel("NORMAL", name, importance)
            notificationManager.createNotificationChannel(normalChannel)

            val criticalName = "Alert"
            val criticalImportance = NotificationManager.IMPORTANCE_HIGH

            val alertChannel =
                NotificationChannel("ALERT", criticalName, criticalImportance)
            alertChannel.setSound(path, audioAttributes)
            notificationManager.createNotificationChannel(alertChannel)
        }
    }
    private fun getPendingIntent(notificationId: Int,  intent: Intent): PendingIntent {
        // From API 31 a mutability flag is mandatory, so FLAG_IMMUTABLE is added.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent with the same
        // request code.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        else
            PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
