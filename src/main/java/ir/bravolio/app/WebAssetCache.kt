/*
 * Keeps a size-capped disk cache of static web assets so a WebView can be served without the
 * network. Callers check a URL with shouldCache, serve it with resolve, and fill the cache with
 * prefetch, which downloads misses in the background through fetchAndStore and storeEntry. Each
 * entry is a data file plus a three-line meta file holding expiry millis, MIME type and charset. A
 * single read-write lock guards the whole directory: lookups share it, while prefetch, store, trim
 * and clear take it exclusively.
 */
package ir.bravolio.app

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Disk cache for static web assets (scripts, styles, fonts, images) served from allowed hosts.
 * Entries are keyed by the SHA-256 of the URL; each has a sibling meta file holding
 * expiry time, MIME type and encoding.
 */
object WebAssetCache {
    private const val CACHE_DIR = "web_asset_cache"
    private const val META_SUFFIX = ".meta"
    /**
     * Cap on the summed size of data files only (150 MiB); meta files are not counted.
     */
    private const val MAX_BYTES = 150L * 1024L * 1024L
    /**
     * Seven days, used when the response carries no parsable max-age.
     */
    private const val DEFAULT_TTL_MS = 7L * 24L * 60L * 60L * 1000L

    private val lock = ReentrantReadWriteLock()
    /**
     * Three workers, but each task holds the write lock for its whole fetch, so downloads still
     * run one at a time.
     */
    private val prefetchExecutor = Executors.newFixedThreadPool(3)

    fun shouldCache(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase().orEmpty()
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase() ?: return false
        // The leading dot makes a subdomain match only on a label boundary: "cdn.a.b" matches
        // allowed host "a.b", while "xa.b" does not.
        if (!AppConfig.allowedHosts.any { host == it || host.endsWith(".$it") }) return false

        // Uri.path excludes the query, so "/app.js?v=3" still counts as a .js file here.
        val path = uri.path?.lowercase().orEmpty()
        if (path.isEmpty()) return false
        if (path.startsWith("/api/")) return false

        if (path.contains("/_next/static/")) return true
        if (path.endsWith(".js") || path.endsWith(".css")) return true
        if (path.endsWith(".woff2") || path.endsWith(".woff") || path.endsWith(".ttf")) return true
        if (path.startsWith("/logo/")) return true
        if (path.endsWith(".svg") || path.endsWith(".png") || path.endsWith(".ico") || path.endsWith(".webp")) {
            return true
        }
        return false
    }

    /**
     * Never touches the network; null means the caller should load the URL normally.
     */
    fun resolve(context: Context, url: String): WebResourceResponse? {
        if (!shouldCache(url)) return null
        return lock.read {
            readFromDisk(context, url)
        }
    }

    fun prefetch(context: Context, urls: Collection<String>) {
        if (urls.isEmpty()) return
        for (url in urls) {
            if (!shouldCache(url)) continue
            prefetchExecutor.execute {
                // The write lock is reentrant, so storeEntry can take it again inside this block.
                lock.write {
                    val cached = readFromDisk(context, url)
                    // The lookup only checks for a fresh entry, so the opened stream is closed
                    // right away.
                    cached?.data?.close()
                    if (cached == null) {
                        fetchAndStore(context, url)
                    }
                }
            }
        }
    }

    fun clear(context: Context) {
        lock.write {
            val dir = cacheRoot(context)
            if (dir.exists()) dir.deleteRecursively()
        }
    }

    private fun cacheRoot(context: Context): File =
        File(context.cacheDir, CACHE_DIR)

    private fun entryFile(context: Context, url: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(cacheRoot(context), hash)
    }

    private fun metaFile(entry: File): File =
        File("${entry.absolutePath}$META_SUFFIX")

    private fun readFromDisk(context: Context, url: String): WebResourceResponse? {
        val file = entryFile(context, url)
        // A missing meta file or one with fewer than two lines is treated as corrupt, and the
        // leftover files are removed so the next prefetch can refetch them.
        if (!file.isFile) return null

        val meta = metaFile(file)
        if (!meta.isFile) {
            file.delete()
            return null
        }

        val lines = meta.readLines()
        if (lines.size < 2) {
            file.delete()
            meta.delete()
            return null
        }

        // An unparsable or zero expiry becomes 0, which never expires.
        val expiresAt = lines[0].toLongOrNull() ?: 0L
        if (expiresAt > 0L && System.currentTimeMillis() > expiresAt) {
            file.delete()
            meta.delete()
            return null
        }

        val mime = lines[1].ifBlank { guessMime(url) }
        // The third line is empty when no charset was stored, which becomes a null encoding.
        val encoding = lines.getOrNull(2)?.takeIf { it.isNotBlank() }
        return try {
            WebResourceResponse(mime, encoding, FileInputStream(file))
        } catch (_: Exception) {
            null
        }
    }

    private fun fetchAndStore(context: Context, url: String): WebResourceResponse? {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 8000
                readTimeout = 15000
                requestMethod = "GET"
                setRequestProperty("User-Agent", AppConfig.appUserAgentSuffix)
            }
            if (conn.responseCode !in 200..299) return null

            val body = try {
                conn.inputStream.use { it.readBytes() }
            } catch (_: Exception) {
                return null
            }
            if (body.isEmpty()) return null

            // For "text/css; charset=utf-8" this yields MIME "text/css"; the charset line gives
            // "utf-8", and without "charset=" it gives an empty string.
            val mime = conn.contentType?.substringBefore(";")?.trim()?.ifBlank { guessMime(url) }
                ?: guessMime(url)
            val encoding = conn.contentType?.substringAfter("charset=", "")?.substringBefore(";")?.trim()

            // "public, max-age=3600" gives 3,600,000 ms; "max-age=0" stores an entry that has
            // already expired on its next read.
            val ttlMs = parseMaxAgeMs(conn.getHeaderField("Cache-Control")) ?: DEFAULT_TTL_MS
            storeEntry(context, url, body, mime, encoding, ttlMs)

            return WebResourceResponse(mime, encoding?.takeIf { it.isNotBlank() }, ByteArrayInputStream(body))
        } catch (_: Exception) {
            return null
        } finally {
            conn?.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun storeEntry(
        context: Context,
        url: String,
        body: ByteArray,
        mime: String,
        encoding: String?,
        ttlMs: Long,
    ) {
        lock.write {
            trimIfNeeded(context, body.size.toLong())

            val root = cacheRoot(context)
            if (!root.exists()) root.mkdirs()

            val file = entryFile(context, url)
            val meta = metaFile(file)
            val expiresAt = System.currentTimeMillis() + ttlMs
            // The data file is written before its meta, so an interrupted write leaves an entry
            // that readFromDisk deletes as corrupt.
            file.writeBytes(body)
            meta.writeText("$expiresAt\n$mime\n${encoding.orEmpty()}")
        }
    }

    /**
     * Called under the write lock so sizes and deletions cannot interleave with reads.
     */
    private fun trimIfNeeded(context: Context, incomingBytes: Long) {
        val root = cacheRoot(context)
        if (!root.exists()) return

        val files = root.listFiles()?.filter { it.isFile && !it.name.endsWith(META_SUFFIX) }
            ?: return

        var total = files.sumOf { it.length() }
        // At 149 MiB stored, a 2 MiB body triggers eviction until the total is at most 148 MiB.
        if (total + incomingBytes <= MAX_BYTES) return

        // Evict oldest entries first until the incoming body fits.
        val sorted = files.sortedBy { it.lastModified() }
        for (file in sorted) {
            if (total + incomingBytes <= MAX_BYTES) break
            total -= file.length()
            file.delete()
            metaFile(file).delete()
        }
    }

    private fun parseMaxAgeMs(cacheControl: String?): Long? {
        if (cacheControl.isNullOrBlank()) return null
        val match = Regex("max-age=(\\d+)", RegexOption.IGNORE_CASE).find(cacheControl) ?: return null
        val seconds = match.groupValues.getOrNull(1)?.toLongOrNull() ?: return null
        // Very large max-age values overflow here and in the expiry sum without any check.
        return seconds * 1000L
    }

    /**
     * It checks the whole URL, so a query string such as "?v=1", or a .ttf font, falls through to
     * application/octet-stream.
     */
    private fun guessMime(url: String): String = when {
        url.endsWith(".js", ignoreCase = true) -> "application/javascript"
        url.endsWith(".css", ignoreCase = true) -> "text/css"
        url.endsWith(".woff2", ignoreCase = true) -> "font/woff2"
        url.endsWith(".woff", ignoreCase = true) -> "font/woff"
        url.endsWith(".svg", ignoreCase = true) -> "image/svg+xml"
        url.endsWith(".png", ignoreCase = true) -> "image/png"
        url.endsWith(".webp", ignoreCase = true) -> "image/webp"
        url.endsWith(".ico", ignoreCase = true) -> "image/x-icon"
        else -> "application/octet-stream"
    }
}
