/*
 * Runs once per process start and warms up cookies, the notification channel, the WebView and
 * network connections before any screen opens.
 */
package ir.bravolio.app

import android.app.Application
import android.webkit.CookieManager

class BravolioApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // A failure here is swallowed so startup carries on.
        runCatching { CookieManager.getInstance() }
        NotificationHelper.ensureDefaultChannel(this)
        WebViewPrewarm.start(this)
        // Expired sessions come back as null and are cleared inside get, so only a recent URL is
        // warmed. It goes first and the base site second.
        val lastUrl = LastUrlStore.get(this)
        NetworkWarmup.start(
            this,
            buildList {
                if (!lastUrl.isNullOrBlank()) add(lastUrl)
                add("https://appsite.example")
            }
        )
    }
}
