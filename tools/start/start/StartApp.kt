/*
 * Runs the app once under Robolectric in a chosen flavour. It follows the launcher intent into
 * TabbarMainActivity and, if that activity starts another at once, into that one. It then prints
 * every visible text of the resulting screen and writes a PNG of it. start() sets the flavour
 * before runStartupProvider and before any activity is built, so startup already sees it. settle()
 * runs the main looper after each build, so posted work and any hand-off finish before the screen
 * is read.
 */
package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvira.android.BuildConfig
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.testing.AppTestRunner
import com.garvira.android.testing.runStartupProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.BackendServer
import java.io.File

/**
 * The start command (README): runs the app under Robolectric, its host here, from MainApplication
 * and the launcher intent, against the backend stand-in on this machine; prints the texts the first
 * screen shows and saves a screenshot of it. Not a test: it is run only by the `start` profile.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // The flavour comes from the system property garvira.flavor, "gp" when unset; it also
        // names the screenshot, e.g. first-screen-gp.png.
        val flavor = System.getProperty("garvira.flavor") ?: "gp"
        BuildConfig.FLAVOR_environment = flavor
        runStartupProvider()
        println("Backend stand-in at ${BackendServer.shared.url}; flavour $flavor")

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var activity: Activity = Robolectric.buildActivity(TabbarMainActivity::class.java, launcher).setup().get()
        settle()
        // Signed out in the education flavour, the launcher hands over to the login screen.
        shadowOf(activity).nextStartedActivity?.let { next ->
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            // Only the first activity started is followed; an activity that this one starts in
            // turn is not built.
            activity = Robolectric.buildActivity(type, next).setup().get()
            settle()
        }

        val root = activity.window.decorView
        println("First screen: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }

        val out = File(System.getProperty("garvira.startDir") ?: "target/start").apply { mkdirs() }
        val png = File(out, "first-screen-$flavor.png")
        // A window that was never laid out has width and height 0, and Bitmap.createBitmap rejects
        // sizes of 0, so 1080x1920 is used then.
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // White is painted first because a new ARGB bitmap is transparent, so areas the views
        // leave undrawn come out white in the PNG.
        Canvas(bitmap).apply { drawColor(Color.WHITE); root.draw(this) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    /**
     * Runs the main looper for a fixed five seconds, idling every 20 ms, rather than stopping once
     * it is empty, so work posted later or with a delay also runs; each call adds five seconds to
     * the run.
     */
    private fun settle() {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Hidden views (INVISIBLE or GONE) are skipped with all their children; a TextView, EditText
     * included, gives its trimmed text unless blank, and other leaf views give nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
