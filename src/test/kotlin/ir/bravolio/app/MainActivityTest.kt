/*
 * Drives MainActivity under Robolectric. The WebView shadow shows what was loaded and evaluated,
 * along with the installed bridge and clients. Tests call bridge methods the way the page would,
 * and awaitMain waits for work posted to the UI thread. LocalSite serves real local URLs for the
 * checks that need a site that answers or one that doesn't.
 */
package ir.bravolio.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebView
import androidx.core.view.WindowCompat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shared so tests that start through start() can later drive configuration changes or
     * destruction on the same activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /**
     * setup runs create, start and resume, so the first URL is already loaded when a test begins.
     */
    private fun start(): MainActivity = controller.setup().get()
    private val MainActivity.web: WebView get() = views().webView
    private val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface(ThemeScripts.BRIDGE_NAME) as ThemeBridge
    private val MainActivity.client get() = shadowOf(web).webViewClient
    private fun lastToast() = ShadowToast.getTextOfLatestToast()

    /**
     * The first load is the base site with the bypass parameter, and the splash stays up until the
     * shell reports ready, which also records a successful load.
     */
    @Test
    fun startsOnTheBaseSiteBehindTheSplashUntilTheShellIsReady() {
        val activity = start()
        assertEquals("https://appsite.example?allowWebView=1", shadowOf(activity.web).lastLoadedUrl)
        assertTrue(activity.web.settings.userAgentString.endsWith(AppConfig.appUserAgentSuffix))
        assertEquals(View.VISIBLE, activity.views().splashPanel.visibility)
        assertEquals(View.GONE, activity.views().offlinePanel.visibility)

        activity.bridge.onShellReady()
        // Waited for because the bridge posts the splash change to the UI thread.
        awaitMain { activity.views().splashPanel.visibility == View.GONE }
        assertTrue(LaunchPrefs.hasSuccessfulLoad(activity))
    }

    @Test
    fun routeChangesAreSavedAndRestoredOnTheNextStart() {
        // The bridge saves the route as a path with a trailing slash. The next activity rebuilds
        // it with the page's own query parameters first and the bypass parameter appended after
        // them.
        start().bridge.onRouteChange("https://appsite.example/shop/item?allowWebView=1&size=2")
        assertEquals("/shop/item/", LastUrlStore.getPath(app))

        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://appsite.example/shop/item/?size=2&allowWebView=1", shadowOf(next.web).lastLoadedUrl)
    }

    @Test
    fun aFailedMainFrameShowsTheOfflinePanelAndRetryReloadsOnlyWhenTheSiteAnswers() {
        val activity = start()
        val views = activity.views()
        // A stand-alone error object, since only the main-frame flag of the request decides
        // whether the panel appears.
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed image is a subresource, so the panel stays hidden.
        activity.client.onReceivedError(activity.web, request("https://appsite.example/x.png", mainFrame = false), error)
        assertEquals(View.GONE, views.offlinePanel.visibility)

        LocalSite().use { site ->
            val down = site.url("/")
            // Closed at once so its URL is refused, making the retry's reachability check fail.
            site.close()
            activity.client.onReceivedError(activity.web, request(down), error)
            assertEquals(View.VISIBLE, views.offlinePanel.visibility)
            assertEquals(View.GONE, views.splashPanel.visibility)
            views.offlineRetryButton.performClick()
            // The checking text is set synchronously on click, before the background check
            // answers.
            assertEquals(app.getString(R.string.offline_checking), views.offlineStatus.text.toString())
            // The button is enabled again only when the check has finished, so this marks its end.
            awaitMain { views.offlineRetryButton.isEnabled }
            assertEquals(app.getString(R.string.offline_message), views.offlineStatus.text.toString())
            assertEquals(View.VISIBLE, views.offlinePanel.visibility)
        }
        LocalSite().use { site ->
            activity.client.onReceivedError(activity.web, request(site.url("/page")), error)
            views.offlineRetryButton.performClick()
            awaitMain { views.offlinePanel.visibility == View.GONE }
            assertEquals(site.url("/page"), shadowOf(activity.web).lastLoadedUrl)
        }
    }

    @Test
    fun allowedHostsStayInsideWhilePaymentsAndOtherHostsOpenOutside() {
        val activity = start()
        val view = activity.web
        assertFalse(activity.client.shouldOverrideUrlLoading(view, request("https://appsite.example/shop")))
        assertFalse(activity.client.shouldOverrideUrlLoading(view, request("https://m.appsite.example/")))
        for (outside in listOf("https://gateway.zibal.ir/start/1", "https://appsite.example/user/wallet/payments/5", "https://other.example/")) {
            assertTrue(activity.client.shouldOverrideUrlLoading(view, request(outside)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(outside, opened.dataString)
        }
        // With activity checking on, an intent that nothing resolves makes startActivity throw,
        // which shows the cannot-open toast while the page load is still cancelled.
        shadowOf(app).checkActivities(true)
        assertTrue(activity.client.shouldOverrideUrlLoading(view, request("https://other.example/")))
        awaitMain { lastToast() == app.getString(R.string.cannot_open_link) }
    }

    @Test
    @Config(qualifiers = "night")
    fun pageThemeColoursTheBarsAndFollowsTheSystemScheme() {
        val activity = start()
        val views = activity.views()
        val insets = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        assertEquals("dark", activity.bridge.getSystemColorScheme())

        activity.bridge.onThemeColor(ThemeBridge.DARK_HEADER_COLOR)
        // The dark header constant resolves to #202124 on both scrims, a dark colour that turns
        // off light bar appearance.
        awaitMain { (views.statusBarScrim.background as ColorDrawable).color == Color.parseColor("#202124") }
        assertEquals(Color.parseColor("#202124"), (views.navigationBarScrim.background as ColorDrawable).color)
        assertFalse(insets.isAppearanceLightStatusBars)

        // An unparseable colour falls back to white, which turns light bar appearance back on for
        // both bars.
        activity.bridge.onThemeColor("not a colour")
        awaitMain { (views.statusBarScrim.background as ColorDrawable).color == Color.WHITE }
        assertTrue(insets.isAppearanceLightStatusBars)
        assertTrue(insets.isAppearanceLightNavigationBars)

        val light = Configuration(activity.resources.configuration).apply {
            uiMode = Configuration.UI_MODE_NIGHT_NO or Configuration.UI_MODE_TYPE_NORMAL
        }
        // After switching to day mode, the last script sent to the page applies the light scheme.
        controller.configurationChange(light)
        assertEquals(ThemeScripts.applyColorScheme("light"), shadowOf(activity.web).lastEvaluatedJavascript)
    }

    @Test
    fun finishedPagesFillTheAssetCacheThatAnswersTheWebViewUntilAHardReload() {
        val activity = start()
        LocalSite().use { site ->
            val asset = site.url("/_next/static/app.js")
            activity.client.onPageFinished(activity.web, site.url("/"))
            val shadow = shadowOf(activity.web)
            assertEquals(ThemeScripts.COLLECT_STATIC_ASSETS, shadow.lastEvaluatedJavascript)
            // The callback gets a JSON-quoted string holding the array, the form
            // evaluateJavascript returns.
            shadow.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("[\"$asset\"]"))
            // Waits for the background thread to store and prefetch the asset.
            awaitMain { activity.client.shouldInterceptRequest(activity.web, request(asset, mainFrame = false)) != null }
            assertEquals(listOf(asset), StaticAssetPrefetch.getStored(activity))

            activity.bridge.hardReload(null)
            // hardReload(null) reloads once and leaves the cache empty.
            awaitMain { shadow.reloadInvocations == 1 }
            assertNull(WebAssetCache.resolve(activity, asset))
            activity.bridge.hardReload("https://appsite.example/shop")
            // A hardReload with a URL loads that URL with the bypass parameter added.
            awaitMain { shadow.lastLoadedUrl == "https://appsite.example/shop?allowWebView=1" }
        }
    }

    @Test
    fun filePicksAreCopiedToTheCacheAndHandedBackThroughTheFileProvider() {
        val activity = start()
        val picked = Uri.parse("content://downloads.example/files/report.pdf")
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream("%PDF".toByteArray()))
        var handedBack: Array<Uri>? = null
        assertTrue(chooseFiles(activity, "application/pdf") { handedBack = it })

        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        val uri = handedBack!!.single()
        assertEquals("ir.bravolio.app.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith(".pdf"))
        assertEquals("%PDF", File(activity.cacheDir, "webview-uploads/${uri.lastPathSegment}").readText())
    }

    @Test
    fun imagesUseThePhotoPickerAndPicksLeftUnansweredGetNull() {
        val activity = start()
        val answers = mutableListOf<Array<Uri>?>()
        chooseFiles(activity, "image/*", ".PNG", multiple = true) { answers += it }
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, answers.size)

        chooseFiles(activity, "image/*", ".pdf") { answers += it }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
        controller.pause().stop().destroy()
        assertEquals(listOf<Array<Uri>?>(null, null), answers)
    }

    /**
     * Builds a fake FileChooserParams and passes the page's callback straight to the installed
     * chrome client.
     */
    private fun chooseFiles(activity: MainActivity, vararg accept: String, multiple: Boolean = false, onPicked: (Array<Uri>?) -> Unit) =
        shadowOf(activity.web).webChromeClient.onShowFileChooser(
            activity.web,
            ValueCallback(onPicked),
            object : WebChromeClient.FileChooserParams() {
                override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
                override fun getAcceptTypes() = arrayOf(*accept)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent()
            },
        )

    @Test
    fun clipboardCopiesAndReadsText() {
        val activity = start()
        assertEquals("1", activity.bridge.copyText("order 42"))
        awaitMain { lastToast() == app.getString(R.string.clipboard_copied) }
        assertEquals("order 42", (app.getSystemService(ClipboardManager::class.java)!!).primaryClip!!.getItemAt(0).text)
        assertEquals("order 42", activity.bridge.readClipboardText())
    }

    @Test
    fun downloadsAreSavedToTheSharedDownloadsFolder() {
        val activity = start()
        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        // Registers the stream for the content URI the shadow resolver is expected to return for
        // this first insert.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved)

        // The leading "../" is dropped from the name. The decoded bytes go to the Download
        // relative path, and a success toast follows.
        assertEquals("1", activity.bridge.downloadTextFileBase64("../invoice.txt", "aGVsbG8="))
        assertEquals("hello", saved.toString())
        val values = resolver.insertStatements.single().contentValues
        assertEquals("invoice.txt", values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("Download", values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        awaitMain { lastToast() == app.getString(R.string.download_saved, "invoice.txt") }

        // Invalid Base64 returns "0" and shows the failure toast.
        assertEquals("0", activity.bridge.downloadTextFileBase64("bad.txt", "@@@"))
        awaitMain { lastToast() == app.getString(R.string.download_failed) }
    }

    @Test
    fun bridgeOpensLinksOutsideAndReportsTheVersion() {
        val activity = start()
        // The URL is trimmed before opening, and a blank one returns "0" without starting
        // anything.
        assertEquals("1", activity.bridge.openExternalUrl(" https://other.example/help "))
        assertEquals("https://other.example/help", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("0", activity.bridge.openExternalUrl(" "))
        assertEquals("1.0.3", activity.bridge.getAppVersion())
        // These two calls only need to finish without throwing.
        activity.bridge.flushCookies()
        activity.bridge.onThemeChanged("dark")
    }

    @Test
    fun backGoesBackInThePageBeforeLeaving() {
        val activity = start()
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
