/*
 * Starts MainActivity from the package's launch intent, with an optional link as its data, and
 * lets Robolectric carry it through setup. Then it reports which panel is showing and what the
 * WebView loaded, and saves a PNG of the window.
 */
package ir.bravolio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in Robolectric the way Android does (README: start command); not part of the
 * test run. -Dstart.url=LINK starts it as a notification tap with that link would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // A blank property is ignored, so the launch stays a plain start.
        System.getProperty("start.url")?.takeIf { it.isNotBlank() }?.let { launch.data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val views = activity.views()
        // The offline panel is checked first, so it wins if both panels are visible.
        val panel = when {
            views.offlinePanel.visibility == View.VISIBLE -> "offline panel"
            views.splashPanel.visibility == View.VISIBLE -> "splash panel"
            else -> "web page"
        }
        val root = activity.window.decorView
        // Native graphics mode makes the decor view draw real pixels into this bitmap.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The relative path resolves against the test process's working directory.
        val file = File("target/screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${app.javaClass.simpleName} started; ${activity.javaClass.simpleName} shows the $panel")
        println("WebView loads ${shadowOf(views.webView).lastLoadedUrl}")
        println("Screen saved to ${file.absolutePath}")
    }
}
