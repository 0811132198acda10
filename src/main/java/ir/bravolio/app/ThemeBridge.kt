/*
 * Receives calls from page JavaScript through the WebView bridge and passes them, after trimming
 * and null checks, to callbacks supplied by whoever builds the bridge. Methods that report an
 * outcome return the strings "1" or "0", and blank input short-circuits to "0" without reaching
 * the callback. The companion holds the two header colors that ThemeScripts embeds into its
 * scripts. It also has helpers that turn a reported color string into an Int and judge whether
 * that color is light.
 */
package ir.bravolio.app

import android.graphics.Color
import android.webkit.CookieManager
import android.webkit.JavascriptInterface

/** JavaScript interface exposed to the web app as [ThemeScripts.BRIDGE_NAME]. */
internal class ThemeBridge(
    private val onThemeColor: (String) -> Unit,
    private val onHardReload: (String?) -> Unit,
    private val onRouteChange: (String) -> Unit,
    private val shellReadyListener: () -> Unit,
    private val systemColorScheme: () -> String,
    private val onOpenExternalUrl: (String) -> Boolean,
    private val onCopyText: (String) -> Boolean,
    private val onReadClipboardText: () -> String,
    private val onDownloadTextFile: (String, String) -> Boolean,
    private val onDownloadTextFileBase64: (String, String) -> Boolean
) {
    /**
     * Null or blank colors are dropped, so the callback only ever receives a non-empty trimmed
     * string such as "#202124".
     */
    @JavascriptInterface
    fun onThemeColor(color: String?) {
        val normalized = color?.trim().orEmpty()
        if (normalized.isNotEmpty()) onThemeColor.invoke(normalized)
    }

    @JavascriptInterface
    fun getSystemColorScheme(): String = systemColorScheme.invoke()

    /**
     * Returns "1" only when the callback reports success; a null or blank url yields "0" without
     * calling it.
     */
    @JavascriptInterface
    fun openExternalUrl(url: String?): String {
        val trimmed = url?.trim().orEmpty()
        if (trimmed.isEmpty()) return "0"
        return if (onOpenExternalUrl.invoke(trimmed)) "1" else "0"
    }

    /**
     * Unlike the other text methods, the text is neither trimmed nor checked for emptiness, so an
     * empty string is still forwarded; only null is rejected.
     */
    @JavascriptInterface
    fun copyText(text: String?): String {
        if (text == null) return "0"
        return if (onCopyText.invoke(text)) "1" else "0"
    }

    @JavascriptInterface
    fun readClipboardText(): String = onReadClipboardText.invoke()

    @JavascriptInterface
    fun downloadTextFile(fileName: String?, content: String?): String {
        val safeName = fileName?.trim().orEmpty()
        if (safeName.isEmpty() || content == null) return "0"
        return if (onDownloadTextFile.invoke(safeName, content)) "1" else "0"
    }

    /**
     * Name and payload are both trimmed, and either being blank gives "0"; the payload reaches the
     * callback still encoded.
     */
    @JavascriptInterface
    fun downloadTextFileBase64(fileName: String?, contentBase64: String?): String {
        val safeName = fileName?.trim().orEmpty()
        val safeBase64 = contentBase64?.trim().orEmpty()
        if (safeName.isEmpty() || safeBase64.isEmpty()) return "0"
        return if (onDownloadTextFileBase64.invoke(safeName, safeBase64)) "1" else "0"
    }

    /**
     * Returns an empty string while no token has been stored.
     */
    @JavascriptInterface
    fun getFcmToken(): String = PushTokenHolder.latestToken.orEmpty()

    @JavascriptInterface
    fun getAppVersion(): String = "1.0.3"

    @JavascriptInterface
    fun onThemeChanged(mode: String?) {
        // Native bars are driven by onThemeColor after DOM applies the scheme.
    }

    @JavascriptInterface
    fun onRouteChange(url: String?) {
        val normalized = url?.trim().orEmpty()
        if (normalized.isNotEmpty()) onRouteChange.invoke(normalized)
    }

    @JavascriptInterface
    fun onShellReady() {
        shellReadyListener.invoke()
    }

    /**
     * Persists cookies to disk. Invoked from a short-lived background thread so the
     * calling thread never blocks on disk I/O.
     */
    @JavascriptInterface
    fun flushCookies() {
        Thread {
            // runCatching keeps a failing flush from ending the thread with an uncaught exception.
            runCatching { CookieManager.getInstance().flush() }
        }.start()
    }

    /** Requests a hard reload of [url]; a blank or missing url is passed on as null. */
    @JavascriptInterface
    fun hardReload(url: String?) {
        val safe = url?.trim().orEmpty().ifEmpty { null }
        onHardReload.invoke(safe)
    }

    companion object {
        const val DEFAULT_THEME_COLOR = "#FFFFFF"
        const val DARK_HEADER_COLOR = "#202124"

        fun parseColorOrDefault(hex: String, fallback: Int = Color.parseColor(DEFAULT_THEME_COLOR)): Int {
            // Adds a leading # when it is missing, so "202124" and " #202124 " both parse; text
            // Color.parseColor rejects returns the fallback.
            val normalized = if (hex.trim().startsWith("#")) hex.trim() else "#${hex.trim()}"
            return try {
                Color.parseColor(normalized)
            } catch (_: IllegalArgumentException) {
                fallback
            }
        }

        fun isLightBackground(color: Int): Boolean {
            val r = Color.red(color) / 255.0
            val g = Color.green(color) / 255.0
            val b = Color.blue(color) / 255.0
            // Weighted brightness on a 0..1 scale; #202124 gives about 0.299*0.125 + 0.587*0.129 +
            // 0.114*0.141 ≈ 0.13, so it counts as dark, while #FFFFFF gives 1.0 and counts as
            // light.
            val luminance = 0.299 * r + 0.587 * g + 0.114 * b
            return luminance > 0.62
        }
    }
}
