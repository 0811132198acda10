/*
 * Receives Firebase Cloud Messaging events. New tokens are stored and announced with a broadcast
 * limited to this app's package. Incoming messages are turned into a notification that opens
 * MainActivity, with an optional deep link in the intent data. Title and body come from the
 * notification payload first and from data keys second. Messages with no body, missing permission
 * or disabled notifications are logged and dropped.
 */
package ir.bravolio.app

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class BravolioFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Stored before the broadcast so receivers of ACTION_FCM_TOKEN_REFRESHED can read the new
        // value.
        PushTokenHolder.latestToken = token
        Log.i(TAG, "FCM token refreshed (len=${token.length})")
        sendBroadcast(Intent(ACTION_FCM_TOKEN_REFRESHED).setPackage(packageName))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.i(TAG, "FCM message from=${message.from} notif=${message.notification != null} dataKeys=${message.data.keys}")
        // Falls back from the notification title to data["title"] to the app name, so the title is
        // never null.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: getString(R.string.app_name)
        val body = message.notification?.body
            ?: message.data["body"]
        // A data-only message without a "body" key also lands here and shows nothing.
        if (body.isNullOrBlank()) {
            Log.w(TAG, "FCM message ignored: empty body")
            return
        }
        val link = message.data["link"]

        showNotification(title, body, link, message.messageId)
    }

    private fun showNotification(title: String, body: String, link: String?, messageId: String?) {
        NotificationHelper.ensureDefaultChannel(this)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Older
        // versions skip this check and rely on the enabled check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                Log.w(TAG, "POST_NOTIFICATIONS not granted — cannot show FCM")
                return
            }
        }
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Log.w(TAG, "Notifications disabled by user/system — cannot show FCM")
            return
        }
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new one
            // on top of it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (!link.isNullOrBlank()) {
                data = Uri.parse(
                    if (link.startsWith("http")) link else "https://appsite.example".trimEnd('/') + "/" + link.trimStart('/')
                )
            }
        }
        // The request code keeps each message's PendingIntent separate, so links do not overwrite
        // each other. FLAG_UPDATE_CURRENT makes a repeated messageId replace the earlier intent's
        // data. Without an id, the truncated clock is used.
        val pendingIntent = PendingIntent.getActivity(
            this,
            messageId?.hashCode() ?: System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setColor(ContextCompat.getColor(this, R.color.notification_accent))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        // The modulo keeps the millisecond clock within Int range, so each post usually gets a
        // fresh id and stacks rather than replacing. Two posts in the same millisecond share an
        // id.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        try {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(id, notification)
            Log.i(TAG, "Notification posted id=$id")
        } catch (e: SecurityException) {
            Log.e(TAG, "POST_NOTIFICATIONS missing", e)
        }
    }

    companion object {
        private const val TAG = "GotFcm"
        const val ACTION_FCM_TOKEN_REFRESHED = "ir.bravolio.app.FCM_TOKEN_REFRESHED"
    }
}
