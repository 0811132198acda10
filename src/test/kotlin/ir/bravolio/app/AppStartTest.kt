/*
 * Starts the application under Robolectric and checks that a notification channel exists. It then
 * saves a route and runs onCreate again, waits until the page's script asset is cached, and checks
 * that the saved page was requested with its path ending in a slash. It also checks the cached
 * asset's MIME type and body, and that its URL is stored for preloading.
 */
package ir.bravolio.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startCreatesTheChannelAndWarmsTheSavedPageAndItsAssets() {
        val app = RuntimeEnvironment.getApplication() as BravolioApp
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(notifications.getNotificationChannel(NotificationHelper.CHANNEL_ID))

        // use closes the local server when the block ends.
        LocalSite().use { site ->
            LastUrlStore.save(app, site.url("/shop?allowWebView=1"))
            // Called a second time, after the route is saved, so start-up warms that page instead
            // of the base site.
            app.onCreate()
            val asset = site.url("/_next/static/app.js")
            awaitMain { WebAssetCache.resolve(app, asset) != null }
            // The request path has gained a trailing slash ("/shop" becomes "/shop/"), so the
            // warm-up uses the normalised route.
            assertTrue(site.requests.contains("/shop/?allowWebView=1"))
            val cached = WebAssetCache.resolve(app, asset)!!
            assertEquals("application/javascript", cached.mimeType)
            assertEquals("console.log('app');", cached.data.reader().readText())
            assertEquals(listOf(asset), StaticAssetPrefetch.getStored(app))
        }
    }
}
