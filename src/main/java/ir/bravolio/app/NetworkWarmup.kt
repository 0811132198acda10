/*
 * Warms the network in the background on a best-effort basis: start cleans the page URLs, then
 * queues one task prefetching stored assets, one GET per page and one HEAD to the API host. Each
 * page task primes DNS, downloads the HTML, harvests asset URLs through StaticAssetPrefetch,
 * stores them and passes them to WebAssetCache for prefetching. Failures are swallowed, so callers
 * get no result.
 */
package ir.bravolio.app

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.Executors

/**
 * Warms DNS and HTTP connections in parallel for the given pages and the API host,
 * and prefetches static assets found in those pages.
 */
object NetworkWarmup {
    /**
     * Three worker threads, so at most three queued tasks run at once while the rest wait in
     * submission order.
     */
    private val executor = Executors.newFixedThreadPool(3)

    fun start(context: Context, urls: List<String>) {
        val targets = urls
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { AppConfig.withWebViewBypass(it) }
            .distinct()
        // With no usable URL nothing is queued at all, including the stored-asset and API-host
        // warmups.
        if (targets.isEmpty()) return
        executor.execute { StaticAssetPrefetch.warmStored(context) }
        targets.forEach { url ->
            executor.execute { warmPageBlocking(context, url) }
        }
        executor.execute { warmApiHost() }
    }

    fun start(context: Context, baseUrl: String) {
        start(context, listOf(baseUrl))
    }

    private fun warmApiHost() {
        warmHead("https://api.warmup-site.example/")
    }

    private fun warmPageBlocking(context: Context, url: String) {
        var connection: HttpURLConnection? = null
        try {
            val parsed = URL(url)
            parsed.host?.let { host ->
                runCatching { InetAddress.getByName(host) }
            }
            connection = (parsed.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 3_000
                readTimeout = 5_000
                requestMethod = "GET"
                setRequestProperty("User-Agent", AppConfig.appUserAgentSuffix)
                setRequestProperty("Accept", "text/html,application/xhtml+xml")
                useCaches = false
            }
            if (connection.responseCode !in 200..299) return
            val html = BufferedReader(
                InputStreamReader(connection.inputStream, Charsets.UTF_8),
            ).use { it.readText() }
            if (html.isBlank()) return
            val assetUrls = StaticAssetPrefetch.harvestFromHtml(html, url)
            if (assetUrls.isNotEmpty()) {
                // Each page overwrites the stored set, so with several pages the one that finishes
                // last decides what warmStored prefetches next time.
                StaticAssetPrefetch.remember(context, assetUrls)
                WebAssetCache.prefetch(context, assetUrls)
            }
        } catch (_: Exception) {
            // best-effort
        } finally {
            connection?.disconnect()
        }
    }

    private fun warmHead(url: String) {
        var connection: HttpURLConnection? = null
        try {
            val parsed = URL(url)
            parsed.host?.let { host ->
                runCatching { InetAddress.getByName(host) }
            }
            connection = (parsed.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 2_000
                readTimeout = 2_000
                requestMethod = "HEAD"
                setRequestProperty("User-Agent", AppConfig.appUserAgentSuffix)
                useCaches = false
            }
            // Reading the status code is what sends the request; its value and any error are
            // ignored.
            runCatching { connection.responseCode }
        } catch (_: Exception) {
        } finally {
            connection?.disconnect()
        }
    }
}
