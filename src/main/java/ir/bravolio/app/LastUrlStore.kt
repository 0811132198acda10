/*
 * Remembers the last page the user was on so it can be restored within a 30-minute window. Every
 * stored or returned URL passes through normalize, which keeps only allowed hosts, strips
 * ephemeral query keys and gives the path a trailing slash. save writes the URL, its path and a
 * timestamp together, and the readers check that timestamp before returning anything.
 */
package ir.bravolio.app

import android.content.Context
import android.net.Uri

object LastUrlStore {
    private const val PREFS = "got_session"
    private const val KEY_LAST_URL = "last_url"
    private const val KEY_LAST_PATH = "last_path"
    private const val KEY_LAST_ACTIVE_AT = "last_active_at"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val RESTORE_WINDOW_MS = 30 * 60 * 1000L
    private val EPHEMERAL_QUERY_KEYS = setOf(
        "allowWebView",
        "updateRequired",
        "minVersion",
        "currentVersion",
        "_sv",
        "_cb"
    )

    fun save(context: Context, url: String) {
        // URLs rejected by normalize leave the earlier saved values untouched.
        val normalized = normalize(url) ?: return
        val path = normalizePath(Uri.parse(normalized).path)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_URL, normalized)
            .putString(KEY_LAST_PATH, path)
            .putLong(KEY_LAST_ACTIVE_AT, System.currentTimeMillis())
            .commit()
    }

    fun savePath(context: Context, path: String) {
        val normalizedPath = normalizePath(path)
        if (normalizedPath == "/") {
            save(context, "https://appsite.example")
            return
        }
        val uri = Uri.parse("https://appsite.example").buildUpon()
            .path(normalizedPath)
            .clearQuery()
            .build()
        save(context, uri.toString())
    }

    fun get(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Unlike getPath, an expired read also erases the stored session.
        if (isExpired(prefs.getLong(KEY_LAST_ACTIVE_AT, 0L))) {
            clear(context)
            return null
        }
        val stored = prefs.getString(KEY_LAST_URL, null) ?: return null
        return normalize(stored)
    }

    fun getPath(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (isExpired(prefs.getLong(KEY_LAST_ACTIVE_AT, 0L))) return null
        // Stored paths are normalized again on the way out.
        return prefs.getString(KEY_LAST_PATH, null)?.let { normalizePath(it) }
    }

    fun isExpired(context: Context): Boolean {
        val lastActiveAt = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_ACTIVE_AT, 0L)
        return isExpired(lastActiveAt)
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_LAST_URL)
            .remove(KEY_LAST_PATH)
            .remove(KEY_LAST_ACTIVE_AT)
            .commit()
    }

    private fun isExpired(lastActiveAt: Long): Boolean {
        // A missing timestamp reads as 0, so a store that was never saved does not count as
        // expired.
        if (lastActiveAt <= 0L) return false
        return System.currentTimeMillis() - lastActiveAt > RESTORE_WINDOW_MS
    }

    private fun normalize(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isEmpty() || trimmed == "about:blank") return null

        val uri = Uri.parse(trimmed)
        val host = uri.host?.lowercase() ?: return null
        // Accepts an exact match or a subdomain, so "m.appsite.example" passes. "xappsite.example"
        // fails, because a dot is required before the allowed host.
        if (!AppConfig.allowedHosts.any { host == it || host.endsWith(".$it") }) return null

        val builder = uri.buildUpon().clearQuery()
        uri.queryParameterNames.forEach { key ->
            if (key in EPHEMERAL_QUERY_KEYS) return@forEach
            uri.getQueryParameters(key).forEach { value ->
                builder.appendQueryParameter(key, value)
            }
        }
        builder.path(normalizePath(uri.path))
        return builder.build().toString()
    }

    fun normalizePath(path: String?): String {
        val cleanPath = path?.trim().orEmpty()
        // Null, blank and "/" all become "/". Other values get a leading and trailing slash, so
        // "a/b" becomes "/a/b/".
        if (cleanPath.isEmpty() || cleanPath == "/") return "/"
        val withLeading = if (cleanPath.startsWith("/")) cleanPath else "/$cleanPath"
        return if (withLeading.endsWith("/")) withLeading else "$withLeading/"
    }
}
