/*
 * Checks whether a URL answers with a 2xx or 3xx status, running each check on one background
 * thread so checks execute one at a time in submission order.
 */
package ir.bravolio.app

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object SiteReachability {
    private val executor = Executors.newSingleThreadExecutor()

    fun checkAsync(url: String, onResult: (Boolean) -> Unit) {
        executor.execute {
            // onResult runs on that worker thread, not the caller's thread.
            onResult(checkBlocking(url))
        }
    }

    private fun checkBlocking(urlString: String): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 1_500
                readTimeout = 1_500
                requestMethod = "GET"
                setRequestProperty("User-Agent", AppConfig.appUserAgentSuffix)
                useCaches = false
            }
            connection.responseCode in 200..399
        } catch (_: Exception) {
            // Timeouts, bad URLs and connection errors all report unreachable.
            false
        } finally {
            connection?.disconnect()
        }
    }
}
