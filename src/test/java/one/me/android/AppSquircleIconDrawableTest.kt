/*
 * Checks that the app_squircle_icon XML inflates to an AppSquircleIconDrawable. Drawn into a
 * 100x100 bitmap, it paints white inside a squircle and leaves the corners transparent. Red is
 * then painted over the whole canvas to show that the drawable restored the canvas clip and
 * translation when it finished.
 */
package one.me.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSquircleIconDrawableTest {
    @Test
    fun inflatedFromItsXmlDrawsTheIconClippedToASquircle() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val icon = ContextCompat.getDrawable(activity, R.drawable.app_squircle_icon)
        assertTrue(icon is AppSquircleIconDrawable)
        // The pixel coordinates below assume these bounds match the 100x100 bitmap, so (50, 2) is
        // the middle of the top edge.
        icon!!.setBounds(0, 0, 100, 100)
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        icon.draw(canvas)

        // The oversized icon fills the squircle: the corners are cut off, the sides' middles kept.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(1, 1))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(8, 8))
        assertEquals(Color.WHITE, bitmap.getPixel(20, 20))
        assertEquals(Color.WHITE, bitmap.getPixel(50, 2))
        assertEquals(Color.WHITE, bitmap.getPixel(50, 50))

        // The host's own drawing after it is neither clipped nor shifted.
        canvas.drawColor(Color.RED)
        // (1, 1) was transparent after the icon drew, so red there shows the icon's clip no longer
        // applies to later drawing.
        assertEquals(Color.RED, bitmap.getPixel(1, 1))
    }
}
