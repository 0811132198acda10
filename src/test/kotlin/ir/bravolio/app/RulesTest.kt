/*
 * Checks rules the app's helpers keep, mostly by calling them directly with crafted inputs and
 * asserting the result. The route store test writes an old activity timestamp straight into
 * SharedPreferences and expects the next read to drop the saved route. Other tests cover the cache
 * and payment URL filters, asset harvesting, JSON array parsing and storage, colour parsing,
 * blank-argument filtering in the JavaScript bridge, and generated scripts. The CSS script is run
 * in Rhino against stub page objects.
 */
package ir.bravolio.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context as Js
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on, where no job's test reaches them. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Robolectric gives each test a fresh application, so preferences written in one test do not
     * reach another.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedRoutesExpireAfterThirtyMinutesAndOnlyAllowedHostsAreKept() {
        // A host that only ends with the allowed domain's letters is rejected, so nothing is kept
        // and get returns null.
        LastUrlStore.save(app, "https://xappsite.example/shop")
        assertNull(LastUrlStore.get(app))

        LastUrlStore.save(app, "https://m.appsite.example/shop?_cb=1&q=a")
        // The stored form drops the _cb parameter, keeps the other query parameters and gains a
        // trailing slash on the path.
        assertEquals("https://m.appsite.example/shop/?q=a", LastUrlStore.get(app))
        val prefs = app.getSharedPreferences("got_session", Context.MODE_PRIVATE)
        // Backdating the last activity to 31 minutes ago, one minute past the window, makes the
        // saved route expire on the next read.
        prefs.edit().putLong("last_active_at", System.currentTimeMillis() - 31 * 60 * 1000L).commit()
        assertNull(LastUrlStore.getPath(app))
        assertNull(LastUrlStore.get(app))
        // Expiry does more than hide the route: the read also removes last_url from the
        // preferences.
        assertFalse(prefs.contains("last_url"))
    }

    @Test
    fun onlyStaticAssetsOfAllowedHostsAreCached() {
        // Next static chunks, font files matched regardless of case and query, and the loopback
        // address all count as static assets.
        assertTrue(WebAssetCache.shouldCache("https://appsite.example/_next/static/chunks/main"))
        assertTrue(WebAssetCache.shouldCache("https://cdn.appsite.example/fonts/a.WOFF2?v=2"))
        assertTrue(WebAssetCache.shouldCache("http://127.0.0.1:8080/logo/brand"))
        // An api path is not cached even with a .js name, and neither is a lookalike host, a
        // non-http scheme or a page route.
        assertFalse(WebAssetCache.shouldCache("https://appsite.example/api/app.js"))
        assertFalse(WebAssetCache.shouldCache("https://badappsite.example/app.js"))
        assertFalse(WebAssetCache.shouldCache("ftp://appsite.example/app.js"))
        assertFalse(WebAssetCache.shouldCache("https://appsite.example/shop"))
    }

    @Test
    fun paymentUrlsAreExternalAndTheBypassFlagIsAddedOnce() {
        // A gateway host and a wallet payments path on the site's own host both count as external,
        // while a relative path and the wallet page itself do not.
        assertTrue(AppConfig.isExternalPaymentUrl("https://gateway.zibal.ir/"))
        assertTrue(AppConfig.isExternalPaymentUrl("https://appsite.example/user/wallet/payments/3"))
        assertFalse(AppConfig.isExternalPaymentUrl("/user/wallet/payments/3"))
        assertFalse(AppConfig.isExternalPaymentUrl("https://appsite.example/user/wallet/"))
        // The flag is joined with & when a query already exists, and a second call returns the URL
        // unchanged.
        val once = AppConfig.withWebViewBypass("https://appsite.example/a?b=1")
        assertEquals("https://appsite.example/a?b=1&allowWebView=1", once)
        assertEquals(once, AppConfig.withWebViewBypass(once))
    }

    @Test
    fun assetListsAreHarvestedInOrderAndParsedFromScriptResults() {
        // Sixty images come before the script in the page, yet the script comes first in the
        // result and the list is cut short.
        val html = (1..60).joinToString("") { "<img src=\"/assets/$it.png\">" } +
            "<script src='/_next/static/app.js'></script><a href=\"/shop\"></a>"
        val found = StaticAssetPrefetch.harvestFromHtml(html, "https://appsite.example/page")
        // 48 = the script plus images 0 to 47, so the last entry is 47.png; the anchor to /shop is
        // not an asset.
        assertEquals(48, found.size)
        assertEquals("https://appsite.example/_next/static/app.js", found.first())
        assertEquals("https://appsite.example/assets/47.png", found.last())

        assertEquals(listOf("a"), StaticAssetPrefetch.parseJsArray("[\"a\"]"))
        // A script result may arrive as a JSON string that holds the array, and it is unwrapped
        // once; null, an object or broken JSON gives null.
        assertEquals(listOf("a"), StaticAssetPrefetch.parseJsArray("\"[\\\"a\\\"]\""))
        assertNull(StaticAssetPrefetch.parseJsArray("null"))
        assertNull(StaticAssetPrefetch.parseJsArray("{\"a\":1}"))
        assertNull(StaticAssetPrefetch.parseJsArray("[oops"))

        // The second call holds only a foreign host and a blank entry, both dropped, and the
        // stored list still holds just the first URL.
        StaticAssetPrefetch.remember(app, listOf("https://appsite.example/a.js"))
        StaticAssetPrefetch.remember(app, listOf("https://other.example/b.js", " "))
        assertEquals(listOf("https://appsite.example/a.js"), StaticAssetPrefetch.getStored(app))
    }

    @Test
    fun themeColoursParseWithFallbackAndPickBarIcons() {
        // Whitespace is trimmed and a bare six-digit hex value gets full opacity; text that does
        // not parse returns the given fallback.
        assertEquals(0xFF202124.toInt(), ThemeBridge.parseColorOrDefault(" 202124 "))
        assertEquals(7, ThemeBridge.parseColorOrDefault("blue-ish", fallback = 7))
        // Mid grey counts as dark, so a background must be brighter than that to get dark bar
        // icons.
        assertTrue(ThemeBridge.isLightBackground(0xFFFFFFFF.toInt()))
        assertFalse(ThemeBridge.isLightBackground(0xFF808080.toInt()))
    }

    @Test
    fun bridgeDropsBlankArgumentsBeforeTheApp() {
        val calls = mutableListOf<Any?>()
        // The ten lambdas are the bridge's callbacks in constructor order; three record what
        // reaches them and the rest return fixed answers.
        val bridge = ThemeBridge(
            { calls += it }, { calls += "reload:$it" }, { calls += it }, {}, { "light" },
            { true }, { true }, { "" }, { _, _ -> true }, { _, _ -> true },
        )
        bridge.onThemeColor("  ")
        bridge.onRouteChange(null)
        bridge.hardReload("  ")
        // Only hardReload got through, with its blank argument passed on as null; the blank colour
        // and the null route were dropped.
        assertEquals(listOf("reload:null"), calls)
        // An empty body still downloads, but a blank file name, a blank base64 body or null copy
        // text returns "0".
        assertEquals("1", bridge.downloadTextFile("a.txt", ""))
        assertEquals("0", bridge.downloadTextFile(" ", "x"))
        assertEquals("0", bridge.downloadTextFileBase64("a.bin", "  "))
        assertEquals("0", bridge.copyText(null))
    }

    @Test
    fun scriptsFollowTheirInputs() {
        // Restoring the root route adds nothing to the plain route report script.
        assertEquals(ThemeScripts.routeReportBootstrap(), ThemeScripts.routeRestoreBootstrap("/"))
        // A path without a leading slash still produces a redirect.
        assertTrue(ThemeScripts.routeRestoreBootstrap("shop").contains("location.replace(next)"))
        assertEquals("", ThemeScripts.preloadAssetsBootstrap(emptyList()))
        // Scripts are preloaded ahead of stylesheets, and not every CSS URL is kept: the
        // JSON-escaped ninth one is absent.
        val preload = ThemeScripts.preloadAssetsBootstrap((1..20).map { "https://appsite.example/$it.css" } + "https://appsite.example/z.js")
        assertTrue(preload.indexOf("z.js") < preload.indexOf("1.css"))
        assertFalse(preload.contains("\\/9.css"))
        // An unknown scheme value is not pasted into the script; the fallback stays light.
        assertTrue(ThemeScripts.resolveAndApplyColorScheme("';alert(1)//").contains("var fallback = 'light';"))
    }

    @Test
    fun thePolishScriptAddsEachCssRuleWhole() {
        // Rhino runs the polish script with stub window and document objects, and the stub style
        // element collects its textContent.
        val js = Js.enter()
        try {
            val scope = js.initStandardObjects()
            val page = "var window = {}, css = { setAttribute: function () {} };" +
                "var document = { createElement: function () { return css; }, head: { appendChild: function () {} } };"
            js.evaluateString(scope, page + ThemeScripts.APP_POLISH, "page", 1, null)
            val rules = js.evaluateString(scope, "css.textContent", "page", 1, null).toString().lines()
            // Each CSS rule sits whole on its own line, in this order.
            assertEquals(listOf("html, body", "img, svg", "::-webkit-scrollbar"), rules.map { it.substringBefore(" {") })
        } finally {
            // Exit must pair with enter on this thread even when an assertion fails.
            Js.exit()
        }
    }
}
