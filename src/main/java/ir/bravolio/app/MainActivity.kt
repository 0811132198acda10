/*
 * Hosts the site in one WebView drawn edge to edge and links the page to native features. onCreate
 * picks a prewarmed or layout WebView, installs the bridge and the page client, registers the
 * push-token receiver, and then loads the first URL: the launch link, else the last saved route,
 * else the base site. The page client keeps allowed links inside and opens the rest in other apps,
 * answers requests from the asset cache, injects scripts as pages start and finish, and shows the
 * offline panel when a main frame fails. View work from bridge callbacks goes through
 * runOnUiThread. Downloads and the notification prompt pass through a rationale dialog and a
 * permission launcher, and pendingDownload holds a save until the answer arrives.
 */
package ir.bravolio.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import ir.bravolio.app.databinding.ActivityMainBinding
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var webView: WebView
    private lateinit var fileChooser: WebViewFileChooser
    /**
     * The main-frame URL whose load last failed; retry reloads it, and falls back to the base site
     * when nothing has failed yet.
     */
    private var failedUrl: String? = null
    /**
     * Set per activity instance so the rationale dialog is shown at most once, even though both
     * onCreate and onShellReady can ask.
     */
    private var notificationPermissionAsked = false
    /**
     * The save to run once storage permission is granted; it is set just before the request is
     * launched.
     */
    private var pendingDownload: (() -> Unit)? = null

    /**
     * The answer is ignored: a grant or a denial changes nothing here.
     */
    private val notificationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    private val storagePermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val download = pendingDownload
            // Cleared before it runs, so a later answer cannot repeat or leak an old download; a
            // denial drops the bytes and shows the failure toast.
            pendingDownload = null
            if (granted) download?.invoke() else toast(getString(R.string.download_failed))
        }

    /**
     * On each token-refresh broadcast this reads the token from PushTokenHolder rather than from
     * the intent. With no token it does nothing; otherwise it fires a 'got:fcm-token' DOM event
     * carrying the token.
     */
    private val tokenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // JSONObject.quote below turns the token into a JavaScript string literal, so a token
            // of token-1 is written into the script as "token-1".
            val token = PushTokenHolder.latestToken ?: return
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('got:fcm-token', { detail: { token: ${JSONObject.quote(token)} } }));",
                null,
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws behind the system bars; the insets listener then gives the bars' space back as
        // padding and scrim heights.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // On every insets change both scrims take the bar heights and the content gets matching
        // padding. For example, a 24 px status bar and a 48 px navigation bar make the top scrim
        // 24 tall, the bottom scrim 48 tall, and pad the content 24 at the top and 48 at the
        // bottom.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.statusBarScrim.layoutParams.height = bars.top
            binding.navigationBarScrim.layoutParams.height = bars.bottom
            binding.contentContainer.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            binding.statusBarScrim.requestLayout()
            binding.navigationBarScrim.requestLayout()
            // Returning the insets unconsumed lets child views still see them.
            insets
        }
        // A prewarmed WebView, when claim() returns one, replaces the layout's view. It takes the
        // same id and layout params and is inserted at index 0, the slot the layout view is
        // removed from, so it sits where that view sat and is drawn beneath the container's later
        // children.
        webView = WebViewPrewarm.claim()?.also { prewarmed ->
            val layoutWebView = binding.webView
            binding.contentContainer.removeView(layoutWebView)
            prewarmed.id = layoutWebView.id
            binding.contentContainer.addView(prewarmed, 0, layoutWebView.layoutParams)
        } ?: binding.webView
        // Must be set before onDestroy can call cancelPending; the chrome client forwards every
        // file pick to it.
        fileChooser = WebViewFileChooser(this)
        configureWebView()
        binding.offlineRetryButton.setOnClickListener { retry() }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; onDestroy unregisters the
        // receiver.
        ContextCompat.registerReceiver(
            this,
            tokenReceiver,
            IntentFilter(BravolioFirebaseMessagingService.ACTION_FCM_TOKEN_REFRESHED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Back first walks the WebView history. With no history left, the callback disables itself
        // and re-dispatches, so the default handling finishes the activity.
        onBackPressedDispatcher.addCallback(this) {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }
        // Users who have already loaded the site once are asked at start; first-time users are
        // asked from onShellReady instead.
        if (LaunchPrefs.hasSuccessfulLoad(this)) askNotificationPermission()
        // staysInside opens an outside launch link in another app and returns false, so the start
        // falls through to the saved route and then to BASE_URL.
        val startUrl = intent.dataString?.takeIf(::staysInside) ?: LastUrlStore.get(this) ?: BASE_URL
        webView.loadUrl(AppConfig.withWebViewBypass(startUrl))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one.
        setIntent(intent)
        // Only an inside link changes the page; an outside link is handed to another app and the
        // current page stays.
        intent.dataString?.takeIf(::staysInside)?.let { webView.loadUrl(AppConfig.withWebViewBypass(it)) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Tells the page about the new day or night scheme without reloading it.
        webView.evaluateJavascript(ThemeScripts.applyColorScheme(systemColorScheme()), null)
    }

    override fun onDestroy() {
        unregisterReceiver(tokenReceiver)
        // Lets a file pick that is still open answer its page callback; the tests expect that
        // answer to be null.
        fileChooser.cancelPending()
        super.onDestroy()
    }

    /** True when [link] may load inside the WebView; any other link is opened outside. */
    private fun staysInside(link: String): Boolean {
        if (isInsideLink(link)) return true
        // The page load is refused whether or not another app could open the link.
        openExternalUrl(link)
        return false
    }

    /**
     * A URL counts as inside only if it is http or https, its host matches an allowed host exactly
     * or is a subdomain of one (case-insensitive), and it is not a payment URL. A host that only
     * ends with the same letters, without the dot, fails, and a URL with no host fails too.
     */
    private fun isInsideLink(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase() ?: return false
        if (AppConfig.allowedHosts.none { host == it || host.endsWith(".$it") }) return false
        // Payment URLs leave the app even when their host is allowed.
        return !AppConfig.isExternalPaymentUrl(url)
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Appends the app suffix to the WebView's default agent, so the site can tell it is
            // running in the app.
            userAgentString = "$userAgentString ${AppConfig.appUserAgentSuffix}"
        }
        // Every bridge callback that touches views wraps itself in runOnUiThread. Routes are saved
        // as they change, and plain-text downloads are encoded as UTF-8 before the shared download
        // path runs.
        webView.addJavascriptInterface(
            ThemeBridge(
                onThemeColor = { color -> runOnUiThread { applyBarColor(ThemeBridge.parseColorOrDefault(color)) } },
                onHardReload = ::hardReload,
                onRouteChange = { url -> LastUrlStore.save(this, url) },
                shellReadyListener = { runOnUiThread(::onShellReady) },
                systemColorScheme = ::systemColorScheme,
                onOpenExternalUrl = ::openExternalUrl,
                onCopyText = ::copyText,
                onReadClipboardText = ::readClipboardText,
                onDownloadTextFile = { name, content -> download(name, content.toByteArray(Charsets.UTF_8)) },
                onDownloadTextFileBase64 = ::downloadBase64,
            ),
            ThemeScripts.BRIDGE_NAME,
        )
        webView.webViewClient = PageClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean = fileChooser.onShowFileChooser(filePathCallback, fileChooserParams)
        }
    }

    /**
     * Decides which navigations load in the WebView, feeds requests from the local asset cache,
     * and injects page scripts in a fixed order.
     */
    private inner class PageClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning true cancels the WebView's own load, which happens exactly when
            // staysInside has sent the link outside.
            return !staysInside(request.url.toString())
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            WebAssetCache.resolve(this@MainActivity, request.url.toString())

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Bootstrap scripts run as the page starts: version, colour scheme, preconnect, and
            // preloads of the asset list stored from earlier pages.
            inject(
                ThemeScripts.APP_VERSION_BOOTSTRAP,
                ThemeScripts.resolveAndApplyColorScheme(systemColorScheme()),
                ThemeScripts.preconnectBootstrap(),
                ThemeScripts.preloadAssetsBootstrap(StaticAssetPrefetch.getStored(this@MainActivity)),
            )
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // After load the scripts run in the order given. The route script restores the saved
            // path when one exists and otherwise starts reporting routes. The shell-ready ping
            // comes last.
            inject(
                ThemeScripts.OBSERVER,
                ThemeScripts.APP_POLISH,
                ThemeScripts.SYNC_NATIVE_BARS,
                LastUrlStore.getPath(this@MainActivity)?.let(ThemeScripts::routeRestoreBootstrap)
                    ?: ThemeScripts.routeReportBootstrap(),
                ThemeScripts.SHELL_READY_PING,
            )
            // evaluateJavascript hands back a JSON-encoded result. If it does not parse to an
            // asset list, nothing is stored.
            view.evaluateJavascript(ThemeScripts.COLLECT_STATIC_ASSETS) { raw ->
                val assets = StaticAssetPrefetch.parseJsArray(raw) ?: return@evaluateJavascript
                // Storing the list and prefetching the files run on a background thread, off the
                // UI thread.
                thread {
                    StaticAssetPrefetch.remember(this@MainActivity, assets)
                    WebAssetCache.prefetch(this@MainActivity, assets)
                }
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failures of images, scripts and other subresources are ignored; only a failed page
            // load shows the offline panel.
            if (request.isForMainFrame) showOffline(request.url.toString())
        }
    }

    private fun inject(vararg scripts: String) {
        // Empty scripts are skipped, so a builder that has nothing to add can return an empty
        // string. The rest run in argument order.
        scripts.filter { it.isNotEmpty() }.forEach { webView.evaluateJavascript(it, null) }
    }

    private fun onShellReady() {
        binding.splashPanel.isVisible = false
        // The first successful load is the one after which notifications are offered.
        val firstLoad = !LaunchPrefs.hasSuccessfulLoad(this)
        LaunchPrefs.markSuccessfulLoad(this)
        if (firstLoad) askNotificationPermission()
    }

    private fun showOffline(url: String) {
        failedUrl = url
        binding.splashPanel.isVisible = false
        binding.offlinePanel.isVisible = true
        binding.offlineStatus.setText(R.string.offline_message)
        binding.offlineSpinner.isVisible = false
        binding.offlineRetryButton.isEnabled = true
    }

    private fun retry() {
        // A recorded failure is retried as it was saved; with none, the base site is loaded with
        // the WebView bypass added.
        val url = failedUrl ?: AppConfig.withWebViewBypass(BASE_URL)
        binding.offlineStatus.setText(R.string.offline_checking)
        binding.offlineSpinner.isVisible = true
        // The button stays disabled while a check is running, so checks cannot overlap.
        binding.offlineRetryButton.isEnabled = false
        SiteReachability.checkAsync(url) { reachable ->
            runOnUiThread {
                binding.offlineSpinner.isVisible = false
                binding.offlineRetryButton.isEnabled = true
                if (reachable) {
                    binding.offlinePanel.isVisible = false
                    // The page reloads only after the site answers; otherwise the panel stays up
                    // with the offline message restored.
                    webView.loadUrl(url)
                } else {
                    binding.offlineStatus.setText(R.string.offline_message)
                }
            }
        }
    }

    private fun applyBarColor(color: Int) {
        binding.statusBarScrim.setBackgroundColor(color)
        binding.navigationBarScrim.setBackgroundColor(color)
        // A light bar colour asks for dark system icons. For example, the fallback white sets both
        // flags to true.
        val light = ThemeBridge.isLightBackground(color)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
    }

    private fun hardReload(url: String?) {
        // Clears the cache on the calling thread before the reload is posted, so the reload cannot
        // be served stale cached assets.
        WebAssetCache.clear(this)
        runOnUiThread {
            // A null URL reloads the current page; any other URL is loaded with the WebView bypass
            // added.
            if (url == null) webView.reload() else webView.loadUrl(AppConfig.withWebViewBypass(url))
        }
    }

    private fun systemColorScheme(): String {
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Only UI_MODE_NIGHT_YES gives "dark"; night-no and an undefined night mode both give
        // "light".
        return if (night == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
    }

    private fun openExternalUrl(url: String): Boolean =
        try {
            // FLAG_ACTIVITY_NEW_TASK opens the link in the other app's own task.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            toast(getString(R.string.cannot_open_link))
            false
        }

    private fun copyText(text: String): Boolean {
        // runCatching turns any exception from the clipboard into a failure, which still gets its
        // toast and returns false.
        val copied = runCatching {
            clipboard().setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text))
        }.isSuccess
        toast(getString(if (copied) R.string.clipboard_copied else R.string.clipboard_copy_failed))
        return copied
    }

    private fun readClipboardText(): String =
        clipboard().primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()

    private fun clipboard() = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

    private fun downloadBase64(fileName: String, contentBase64: String): Boolean {
        val bytes = try {
            // Malformed Base64 throws IllegalArgumentException; the tests expect input like "@@@"
            // to fail and return false.
            Base64.decode(contentBase64, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            toast(getString(R.string.download_failed))
            return false
        }
        return download(fileName, bytes)
    }

    /** Saves into the shared Downloads folder; before Android 10 that needs storage permission. */
    private fun download(fileName: String, bytes: ByteArray): Boolean {
        // Keeps only the last path segment, so a name like "../invoice.txt" is saved as
        // "invoice.txt" and cannot climb out of Downloads.
        val name = File(fileName).name
        // From Android 10 the MediaStore write in save needs no permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return save(name, bytes)
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (PermissionRationale.hasAll(this, permissions)) return save(name, bytes)
        // This toast shows before the rationale; the final outcome is reported later by save or by
        // the denial toast.
        toast(getString(R.string.download_started, name))
        runOnUiThread {
            PermissionRationale.explainThen(
                this,
                getString(R.string.permission_storage_title),
                getString(R.string.permission_storage_message),
                permissions,
                onContinue = {
                    pendingDownload = { save(name, bytes) }
                    storagePermissionRequest.launch(permissions[0])
                },
            )
        }
        // True here means only that the permission request has begun, not that the file has been
        // written.
        return true
    }

    private fun save(name: String, bytes: ByteArray): Boolean {
        val saved = runCatching {
            // The MIME type comes from the lowercased extension. A name with no dot gives an empty
            // extension, and an extension with no known type falls back to text/plain.
            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()) ?: "text/plain"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                // A null insert or a null stream throws inside runCatching, so it is reported as a
                // failed download.
                val uri = checkNotNull(contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values))
                checkNotNull(contentResolver.openOutputStream(uri)).use { it.write(bytes) }
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // Creates the Downloads folder if it is missing. writeBytes replaces a file of the
                // same name.
                dir.mkdirs()
                File(dir, name).writeBytes(bytes)
            }
        }.isSuccess
        toast(if (saved) getString(R.string.download_saved, name) else getString(R.string.download_failed))
        return saved
    }

    private fun askNotificationPermission() {
        // Before Android 13 notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || notificationPermissionAsked) return
        val permissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        // Checked before the flag is set, so an already-granted permission is never counted as
        // asked.
        if (PermissionRationale.hasAll(this, permissions)) return
        notificationPermissionAsked = true
        PermissionRationale.explainThen(
            this,
            getString(R.string.permission_notifications_title),
            getString(R.string.permission_notifications_message),
            permissions,
            onContinue = { notificationPermissionRequest.launch(permissions[0]) },
        )
    }

    private fun toast(text: String) {
        // Posted to the UI thread because callers include bridge and background threads.
        runOnUiThread { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
    }

    companion object {
        /**
         * The fallback start page and the target for a retry when no failure has been recorded.
         */
        private const val BASE_URL = "https://appsite.example"
    }
}
