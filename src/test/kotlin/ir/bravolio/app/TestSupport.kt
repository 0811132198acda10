/*
 * Provides tests with a loopback HTTP server that records each request path, a loop that drives
 * the main looper until a condition holds, a fake WebView request and view binding on
 * MainActivity. Tests point the WebView at LocalSite.url, then use awaitMain to wait for
 * background work to post its results back.
 */
package ir.bravolio.app

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import ir.bravolio.app.databinding.ActivityMainBinding
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** A site on 127.0.0.1: pages link one static script, which it serves under /_next/static/. */
class LocalSite : AutoCloseable {
    /**
     * Synchronized because the server's handler thread appends while test code reads.
     */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.toString()
            requests += path
            // Every path outside /_next/static/ gets the same HTML page, so each page links the
            // one script.
            val (type, body) = if (path.startsWith("/_next/static/")) {
                "application/javascript" to "console.log('app');"
            } else {
                "text/html" to "<html><script src=\"/_next/static/app.js\"></script></html>"
            }
            exchange.responseHeaders.add("Content-Type", type)
            val bytes = body.toByteArray()
            // The length passed is the byte count, not the character count.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * A zero delay stops the server at once.
     */
    override fun close() = server.stop(0)
}

/** Runs the main looper until [done] holds, for work that finishes on other threads. */
fun awaitMain(done: () -> Boolean) {
    // After ten seconds the assertion fails the test instead of looping forever.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling runs the tasks that background work posted to the main thread before the
        // condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
    }
}

/**
 * A GET request with a user gesture and no headers, for handing straight to WebView callbacks;
 * mainFrame picks a main-frame request or a subresource request.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The activity's views, the WebView it shows included. */
fun MainActivity.views() = ActivityMainBinding.bind(findViewById<View>(R.id.rootContent)!!)
