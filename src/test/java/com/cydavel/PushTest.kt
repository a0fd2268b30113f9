/*
 * Drives the push service directly under Robolectric, with no activity behind the notification
 * test. One test feeds it two data messages and checks each notification's channel, its title and
 * text, and the intent behind a tap. The other hands it a new token and checks two things: the
 * copy the app keeps, and the javascript call the page receives once Firebase reports the token.
 */
package com.cydavel

import android.app.Notification
import android.app.NotificationManager

import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Every message carries the same title, text and uri. Only the isCritical value varies, so the
     * two notifications can differ only in their channel.
     */
    private fun message(critical: String) = RemoteMessage.Builder("000000000000@fcm.googleapis.com")
        .addData("title", "Pump 7").addData("message", "Pressure low")
        .addData("uri", "https://app.cydavel.com/#/alarm/1").addData("isCritical", critical).build()

    @Test
    fun pushMessageNotifiesOnItsChannelAndTapOpensUri() {
        // These two calls repeat what launchMain does, so the service starts from the same static
        // state and manifest providers as a real app start.
        resetLibraries()
        installManifestProviders()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        service.onMessageReceived(message("true"))
        // The test expects "true" to land on ALERT and "yes" on NORMAL, so any other value counts
        // as not critical.
        service.onMessageReceived(message("yes"))

        // Sorting by channel id puts ALERT before NORMAL. The destructuring then does not depend
        // on the order in which the shadow lists notifications.
        val (alert, normal) = notifications.allNotifications.sortedBy { it.channelId }
        assertEquals(listOf("ALERT", "NORMAL"), listOf(alert.channelId, normal.channelId))
        assertEquals("Pump 7", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Pressure low", normal.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The tap action is a PendingIntent, and the shadow gives back the Intent it wraps.
        val tap = shadowOf(normal.contentIntent).savedIntent
        assertEquals("Open_URI", tap.action)
        assertEquals("https://app.cydavel.com/#/alarm/1", tap.getStringExtra("uri"))
    }

    @Test
    fun newTokenIsStoredAndThePageGetsTheToken() {
        val activity = launchMain().get()
        // This is a separate service instance from the activity. The assertion holds only if
        // onNewToken stores the token where AlertManager reads it back.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-2")
        assertEquals("token-2", AlertManager.getFirebaseToken(activity, null))

        // Google's servers are not here: the token the page asks for is one Firebase already holds.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid", 0).edit()
            .putString("|T|000000000000|*", JSONObject().put("token", "token-2").put("appVersion", "35")
                .put("timestamp", System.currentTimeMillis()).toString()).commit()
        // The token request answers asynchronously. The page call therefore appears only after the
        // main looper has run its callback, which waitFor polls for.
        activity.checkDeviceToken()
        waitFor { activity.loaded!!.startsWith("javascript:setDeviceToken") }
        // If the call never arrives within waitFor's limit, this assertion fails and shows
        // whatever the page was last sent.
        assertEquals("javascript:setDeviceToken(\"token-2\")", activity.loaded)
    }
}
