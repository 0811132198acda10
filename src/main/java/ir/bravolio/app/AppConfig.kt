/*
 * Holds the fixed site settings shared by the session, push and launch code: user-agent strings,
 * the hosts the app accepts as its own, and two URL helpers. allowedHosts is rebuilt on each read
 * from a static set plus the host parsed from the base site address. isExternalPaymentUrl picks
 * URLs to open outside the WebView, and withWebViewBypass marks a URL with allowWebView=1.
 */
package ir.bravolio.app

import android.net.Uri

object AppConfig {
    const val APP_USER_AGENT_TOKEN = "SampleApp/Android"

    const val APP_USER_AGENT_SUFFIX = "SampleApp/Android"

    // پسوند user-agent به همراه نسخه‌ی برنامه.
    val appUserAgentSuffix: String
        get() = "SampleApp/Android/1.0.3"

    private val staticAllowedHosts = setOf(
        "appsite.example",
        "www.appsite.example",
        "api.appsite.example",
        "localhost",
        "10.0.2.2",
        "127.0.0.1"
    )

    /**
     * Set union adds nothing when the parsed host is already listed. If parsing throws or yields
     * no host, the static set is returned alone.
     */
    val allowedHosts: Set<String>
        get() {
            val baseHost = runCatching {
                Uri.parse("https://appsite.example").host?.lowercase()
            }.getOrNull()
            return if (baseHost.isNullOrBlank()) {
                staticAllowedHosts
            } else {
                staticAllowedHosts + baseHost
            }
        }

    // درگاه پرداخت یا مسیر پرداخت کیف پول، بیرون از WebView باز می‌شود.
    fun isExternalPaymentUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase().orEmpty()
        val path = uri.path.orEmpty()
        // Any host containing that text counts as external, whatever its path.
        if (host.contains("zibal")) return true
        // A payments path with no host, such as the relative "/user/wallet/payments/42", still
        // returns false.
        if (!path.contains("/user/wallet/payments/")) return false
        return host.isNotEmpty()
    }

    // پارامتر allowWebView=1 را در صورت نبودن اضافه می‌کند.
    fun withWebViewBypass(url: String): String {
        val uri = Uri.parse(url)
        // Only the first allowWebView value is checked, so a URL carrying allowWebView=0 gets a
        // second allowWebView=1 appended.
        if (uri.getQueryParameter("allowWebView") == "1") return url
        return uri.buildUpon()
            .appendQueryParameter("allowWebView", "1")
            .build()
            .toString()
    }
}
