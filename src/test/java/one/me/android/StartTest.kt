/*
 * Launches MainActivity through its full lifecycle and checks that the shared AppRouter is bound
 * to it. It can then open a target named by a system property and renders a window's decor view to
 * a PNG. The target is loaded by class name. An Activity subclass gets its own built activity,
 * which becomes the window drawn. Anything else must be a Controller with a Bundle constructor; it
 * is pushed on the router, and the main window is drawn with it on top.
 */
package one.me.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import java.io.File
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.AppRouter

/**
 * Starts the program as the manifest does and, as the README's start command, writes a PNG of the
 * window. -Dstart names another activity, or a screen to push on the app's router (standing in for
 * the host code that opens it); -Dstart.png names the file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun launcherResumesWithItsRouterAndShowsTheWindow() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
        val router = AppRouter.instance.router()
        assertSame(main, router.activity)

        var shown: Activity = main
        // An absent or empty start property skips both branches, so the launcher's own window is
        // drawn.
        val target = System.getProperty("start").orEmpty()
        if (target.isNotEmpty()) {
            val cls = Class.forName(target)
            if (Activity::class.java.isAssignableFrom(cls)) {
                @Suppress("UNCHECKED_CAST")
                shown = Robolectric.buildActivity(cls as Class<Activity>).setup().get()
            } else {
                // Throws NoSuchMethodException if the class lacks a Bundle constructor, and
                // ClassCastException if it is not a Controller.
                router.pushController(RouterTransaction.with(cls.getConstructor(Bundle::class.java).newInstance(Bundle()) as Controller))
            }
        }
        // Runs pending main-looper work, such as the pushed controller's attach, before the window
        // is measured and drawn.
        shadowOf(Looper.getMainLooper()).idle()
        // A relative path resolves against the working directory; without the property the file is
        // target/start.png.
        val out = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        writePng(shown.window.decorView, out)
        println("start: ${shown.javaClass.name} drawn to $out")
    }

    private fun writePng(view: View, out: File) {
        // Lays the view out at a fixed 1080x1920, so the PNG size is the same whatever display
        // Robolectric emulates.
        val w = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        val h = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        view.measure(w, h)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Creates missing parent directories; a bare file name has no parent and is written in the
        // working directory.
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
