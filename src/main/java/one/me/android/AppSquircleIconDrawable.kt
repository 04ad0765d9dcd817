/*
 * Draws a launcher icon made of a background drawable and a foreground icon, both loaded from
 * resources in inflate(), and clipped to a squircle path. onBoundsChange() stretches the
 * background to the bounds, rebuilds the clip path, and sizes the icon as a square 1.5 times the
 * smaller side. draw() then clips, paints the background, and shifts the canvas so the oversized
 * icon is centered and its edges are cut off by the clip, and gives the canvas back as it found
 * it. inflate() must run before bounds are set, because onBoundsChange() does nothing while
 * either drawable is null.
 */
package one.me.android

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import org.xmlpull.v1.XmlPullParser
import unnamed.fillSquirclePath
import kotlin.math.roundToInt

class AppSquircleIconDrawable : Drawable() {
    private var backgroundDrawable: Drawable? = null
    private var iconDrawable: Drawable? = null
    private var mutated = false
    private val squirclePath = Path()

    override fun draw(canvas: Canvas) {
        val saveCount = canvas.save()
        canvas.clipPath(squirclePath)
        backgroundDrawable?.draw(canvas)
        iconDrawable?.let { icon ->
            val width = icon.bounds.width()
            // Example: bounds 0..100 give a 150-pixel icon, so the canvas shifts by 50 − 75 = −25
            // on both axes; the icon's width serves for both axes because its bounds are square.
            canvas.translate(
                bounds.exactCenterX() - width / 2f,
                bounds.exactCenterY() - width / 2f
            )
            icon.draw(canvas)
        }
        canvas.restoreToCount(saveCount)
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int =
        PixelFormat.TRANSLUCENT

    override fun mutate(): Drawable {
        // The flag makes the children mutate only once, and the check on super.mutate() returning
        // this covers a base call that yields another object.
        if (!mutated && super.mutate() == this) {
            iconDrawable?.mutate()
            backgroundDrawable?.mutate()
            mutated = true
        }
        return this
    }

    override fun inflate(r: Resources, parser: XmlPullParser, attrs: AttributeSet, theme: Resources.Theme?) {
        // A layered launcher icon contributes only its first layer
        iconDrawable = r.getDrawable(R.drawable.ic_launcher_foreground, null).let {
            if (it is LayerDrawable) it.getDrawable(0) else it
        }
        backgroundDrawable = r.getDrawable(R.drawable.android_32, null)?.mutate().also {
            (it as? BitmapDrawable)?.paint?.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }
    }

    public override fun onBoundsChange(bounds: Rect) {
        iconDrawable?.let { icon ->
            backgroundDrawable?.let { background ->
                background.bounds = bounds
                fillSquirclePath(squirclePath, 2.8, bounds)
                // The icon is larger than the bounds and gets centered in draw()
                val dimension = (minOf(bounds.width(), bounds.height()) * 1.5f).roundToInt()
                icon.setBounds(0, 0, dimension, dimension)
            }
        }
    }
}
