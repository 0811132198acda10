/*
 * Finds static asset paths in page HTML, turns them into absolute URLs filtered by
 * WebAssetCache.shouldCache, and keeps up to 48 of them in shared preferences so warmStored can
 * prefetch them on a later start. It also decodes a JSON array of strings given either directly or
 * wrapped in a JSON string.
 */
package ir.bravolio.app

import android.content.Context
import android.net.Uri
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONTokener

/**
 * Harvests static asset URLs from HTML and remembers them so
 * [WebAssetCache] can prefetch them later.
 */
object StaticAssetPrefetch {
    private const val PREFS = "got_asset_prefetch"
    private const val KEY_URLS = "urls"
    /**
     * Caps both the harvested list and the stored set.
     */
    private const val MAX_STORED = 48

    private val NEXT_STATIC = Pattern.compile("""["'](/_next/static/[^"']+)["']""")
    private val ROOT_ASSET = Pattern.compile("""["'](/(?:assets|logo|fonts)/[^"']+)["']""")

    fun remember(context: Context, urls: Collection<String>) {
        val safe = urls
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map(::absolutize)
            .filter(WebAssetCache::shouldCache)
            .distinct()
            .take(MAX_STORED)
            .toSet()
        if (safe.isEmpty()) return
        // putStringSet replaces any earlier set, and commit writes synchronously; the stored set
        // keeps no order.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_URLS, safe)
            .commit()
    }

    fun warmStored(context: Context) {
        val urls = getStored(context)
        if (urls.isEmpty()) return
        WebAssetCache.prefetch(context, urls)
    }

    fun getStored(context: Context): List<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_URLS, emptySet())
            .orEmpty()
            .toList()

    fun harvestFromHtml(html: String, baseUrl: String): List<String> {
        val base = Uri.parse(baseUrl)
        val found = linkedSetOf<String>()
        // The /_next/static paths are scanned before root assets, and the linked set keeps
        // insertion order and drops repeats, so when more than 48 are found those paths are kept
        // first.
        val next = NEXT_STATIC.matcher(html)
        while (next.find()) {
            val path = next.group(1)?.trim()
            if (!path.isNullOrEmpty()) {
                val abs = absolutize(path, base)
                if (WebAssetCache.shouldCache(abs)) found.add(abs)
            }
        }
        val root = ROOT_ASSET.matcher(html)
        while (root.find()) {
            val path = root.group(1)?.trim()
            if (!path.isNullOrEmpty()) {
                val abs = absolutize(path, base)
                if (WebAssetCache.shouldCache(abs)) found.add(abs)
            }
        }
        return found.take(MAX_STORED)
    }

    fun parseJsArray(raw: String?): List<String>? {
        if (raw.isNullOrBlank() || raw == "null") return null
        return try {
            val token = JSONTokener(raw).nextValue()
            // A JSON string holding an array is parsed a second time, so a doubly encoded value
            // unwraps once; any other token yields null.
            val array = when (token) {
                is JSONArray -> token
                is String -> JSONArray(token)
                else -> return null
            }
            buildList {
                for (index in 0 until array.length()) {
                    add(array.getString(index))
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun absolutize(path: String, base: Uri = Uri.parse("https://warmup-site.example")): String =
        if (path.startsWith("http://") || path.startsWith("https://")) {
            path
        } else {
            val normalized = if (path.startsWith("/")) path else "/$path"
            java.net.URL(java.net.URL(base.toString()), normalized).toString()
        }
}
