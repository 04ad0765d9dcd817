package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils

/** A theme of the app: its name and the colours the screens paint with. */
class ThemeColors(val name: String, val text: Text, val surface: Int, val accent: Int) {
    class Text(
        val primary: Int,
        val secondary: Int,
        val hint: Int,
        val positive: Int,
        val negative: Int,
        val warning: Int,
    )

    fun colors(): ThemeColors = this

    companion object {
        const val WHITE = Color.WHITE
        const val GREY_333A4C = 0xFF333A4C.toInt()

        @JvmField
        val LIGHT = ThemeColors(
            "Light",
            Text(0xFF1A1A1A.toInt(), 0xFF5F6270.toInt(), 0xFF9A9CA6.toInt(), 0xFF1B8A3A.toInt(), 0xFFC62828.toInt(), 0xFFB26A00.toInt()),
            WHITE,
            0xFF2D6CDF.toInt(),
        )

        @JvmField
        val DARK = ThemeColors(
            "Dark",
            Text(0xFFF2F2F2.toInt(), 0xFFB0B3BF.toInt(), 0xFF7D808C.toInt(), 0xFF5BD27A.toInt(), 0xFFFF6B6B.toInt(), 0xFFFFB74D.toInt()),
            0xFF1E1F24.toInt(),
            0xFF6F9BFF.toInt(),
        )
    }

    class Background(val primary: Int, val secondary: Int, val overlay: Int)

    class States(val pressed: Pressed)

    class Pressed(val ripple: Any)

    /** Panels: the surface, a shade of it, and a dark overlay over media. */
    fun background(): Background = Background(surface, ColorUtils.blendARGB(surface, text.primary, 0.08f), 0x99000000.toInt())

    /** The pressed state's ripple: the text colour at a fifth of its opacity. */
    fun states(): States = States(Pressed(ColorValue(ColorUtils.setAlphaComponent(text.primary, 0x33))))
}

/** The app's current theme, which applying a theme replaces. */
object ThemeProvider {
    @JvmStatic
    var current: ThemeColors = ThemeColors.LIGHT

    val shared: ThemeProvider get() = this

    @JvmStatic
    fun of(context: Context): ThemeColors = current

    @JvmStatic
    fun of(view: View): ThemeColors = current

    fun colorsOf(view: View): ThemeColors = current
}

typealias AppTheme = ThemeProvider

/** A text style: size in sp and weight. */
class TextStyle(val sizeSp: Float, val bold: Boolean)

object TextStyles {
    @JvmField val headline = TextStyle(20f, true)
    @JvmField val title = TextStyle(18f, true)
    @JvmField val body = TextStyle(15f, false)
    @JvmField val label = TextStyle(13f, true)
    @JvmField val caption = TextStyle(12f, false)

    @JvmStatic
    fun apply(style: TextStyle, view: TextView) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.sizeSp)
        view.typeface = if (style.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    @JvmStatic
    fun applyStyle(style: TextStyle, view: TextView) = apply(style, view)
}

typealias TextStyler = TextStyles

typealias Typography = TextStyles
