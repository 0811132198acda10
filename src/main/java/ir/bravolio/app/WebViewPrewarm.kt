package ir.bravolio.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewPrewarm — pre-creates a single WebView on the main thread right
 * after process start, so the first screen doesn't pay the WebView
 * cold-init cost when it needs one.
 *
 * The pre-created WebView is handed out via [claim].
 *
 * If no claim happens within 12 seconds, the WebView is destroyed to free
 * its memory.
 */
object WebViewPrewarm {
    @Volatile private var prewarmed: WebView? = null
    @Volatile private var started: Boolean = false

    fun start(application: Application) {
        // The check and set are not atomic, so the guard holds only when start is called from one
        // thread, such as Application.onCreate.
        if (started) return
        started = true
        // WebView must be created and used on the main thread, so all setup runs in a posted task.
        Handler(Looper.getMainLooper()).post {
            try {
                if (BuildConfig.DEBUG) {
                    WebView.setWebContentsDebuggingEnabled(true)
                }
                // The last stored URL is preferred so the warm page matches what the first screen
                // is likely to open; both paths pass through withWebViewBypass.
                val url = LastUrlStore.get(application.applicationContext)
                    ?.let { AppConfig.withWebViewBypass(it) }
                    ?: AppConfig.withWebViewBypass("https://webapp.example")
                val webView = WebView(application.applicationContext)
                webView.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    setSafeBrowsingEnabled(false)
                }
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        // No further action.
                    }
                }
                webView.loadUrl(url)
                prewarmed = webView
                // Release memory if unclaimed after 12 seconds.
                Handler(Looper.getMainLooper()).postDelayed({
                    // Only a WebView still unclaimed is destroyed; once claim() has cleared the
                    // field, this finds null and leaves the caller's instance alone.
                    val orphan = prewarmed ?: return@postDelayed
                    prewarmed = null
                    try { orphan.destroy() } catch (_: Throwable) {}
                }, 12_000L)
            } catch (_: Exception) {
                // Best-effort; failures are ignored.
            }
        }
    }

    /**
     * Hands out the pre-warmed WebView. Returns null if the pre-warm hasn't
     * finished yet or if it timed out — caller must fall back to creating
     * its own.
     */
    fun claim(): WebView? {
        val wv = prewarmed ?: return null
        // Clearing the field first hands out the instance at most once.
        prewarmed = null
        // Detach from any current parent
        (wv.parent as? ViewGroup)?.removeView(wv)
        return wv
    }
}
