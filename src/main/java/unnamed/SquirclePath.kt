package unnamed

import android.graphics.Path
import android.graphics.Rect
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

/**
 * Replaces the path with a squircle (superellipse |x/a|^n + |y/b|^n = 1) filling the bounds:
 * exponent 2 gives an ellipse, larger ones approach the rectangle.
 */
fun fillSquirclePath(path: Path, exponent: Double, bounds: Rect) {
    path.reset()
    val a = bounds.width() / 2.0
    val b = bounds.height() / 2.0
    val power = 2 / exponent
    for (step in 0 until 360) {
        val t = Math.toRadians(step.toDouble())
        val x = (bounds.exactCenterX() + a * sign(cos(t)) * abs(cos(t)).pow(power)).toFloat()
        val y = (bounds.exactCenterY() + b * sign(sin(t)) * abs(sin(t)).pow(power)).toFloat()
        if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
}
