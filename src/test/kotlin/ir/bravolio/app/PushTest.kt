/*
 * Feeds RemoteMessages to the messaging service and checks the posted notifications through the
 * NotificationManager shadow, with notification permission granted before each test. It also
 * checks how notification taps, token refreshes and the permission prompt reach MainActivity.
 */
package ir.bravolio.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
    private val service = Robolectric.buildService(BravolioFirebaseMessagingService::class.java).create().get()

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Builds a message from a fixed sender and message id; only the data pairs change between
     * tests.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m1").setData(data.toMap()).build()

    @Test
    fun aMessageWithARelativeLinkPostsANotificationWhoseTapOpensMainActivityThere() {
        // Keys starting with gcm.n. mark a notification message. The relative link "/shop/1" is
        // resolved against the base site.
        service.onMessageReceived(
            message("gcm.n.e" to "1", "gcm.n.title" to "Sale", "gcm.n.body" to "Half price", "link" to "/shop/1")
        )
        val posted = notifications.allNotifications.single()
        assertEquals(NotificationHelper.CHANNEL_ID, posted.channelId)
        assertEquals("Sale", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://appsite.example/shop/1", tap.dataString)

        // Starting from the tap intent loads the link with the bypass parameter added.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("https://appsite.example/shop/1?allowWebView=1", shadowOf(activity.views().webView).lastLoadedUrl)
    }

    @Test
    fun dataOnlyMessagesPostTheSameWayAndAnEmptyBodyPostsNothing() {
        // A blank body posts nothing, even when a title is given.
        service.onMessageReceived(message("title" to "Hi", "body" to " "))
        assertTrue(notifications.allNotifications.isEmpty())

        // With no title the app name is used, and with no link the tap intent carries no data.
        service.onMessageReceived(message("body" to "Your order shipped"))
        val posted = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE))
        assertNull(shadowOf(posted.contentIntent).savedIntent.data)
    }

    @Test
    fun aNewTokenIsKeptForTheBridgeAndHandedToTheRunningPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.views().webView
        // The new token is kept for the bridge to return and also reaches the running page as a
        // quoted JavaScript string.
        service.onNewToken("token-1")
        val bridge = shadowOf(webView).getJavascriptInterface(ThemeScripts.BRIDGE_NAME) as ThemeBridge
        assertEquals("token-1", bridge.getFcmToken())
        awaitMain { shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains("\"token-1\"") }
    }

    @Test
    fun aTapWhileRunningLoadsAnAllowedLinkAndOpensOtherHostsOutside() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = shadowOf(controller.get().views().webView)
        // An allowed link in a new intent loads in the running page with the bypass parameter.
        controller.newIntent(Intent(app, MainActivity::class.java).setData(Uri.parse("https://appsite.example/news/")))
        assertEquals("https://appsite.example/news/?allowWebView=1", webView.lastLoadedUrl)

        // An outside link opens in another app, and the page keeps its last URL.
        controller.newIntent(Intent(app, MainActivity::class.java).setData(Uri.parse("https://other.example/news")))
        assertEquals("https://other.example/news", shadowOf(controller.get()).nextStartedActivity.dataString)
        assertEquals("https://appsite.example/news/?allowWebView=1", webView.lastLoadedUrl)
    }

    @Test
    fun notificationPermissionIsExplainedThenRequestedOnceTheSiteHasLoaded() {
        // Denied, so setup with no earlier successful load shows no dialog until the shell reports
        // ready.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        val bridge = shadowOf(activity.views().webView).getJavascriptInterface(ThemeScripts.BRIDGE_NAME) as ThemeBridge
        bridge.onShellReady()
        awaitMain { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            app.getString(R.string.permission_notifications_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        // Accepting the rationale launches the system request for the notification permission
        // alone.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, a new activity shows no rationale, so the latest dialog
        // is still the old one.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
