package unnamed

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type

/** Which system-bar insets (WindowInsetsCompat.Type masks) a screen's view takes as padding, side by side. */
data class InsetsConfig(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0) {
    fun applyTo(view: View, insets: WindowInsetsCompat) {
        view.setPadding(
            insets.getInsets(left).left,
            insets.getInsets(top).top,
            insets.getInsets(right).right,
            insets.getInsets(bottom).bottom,
        )
    }

    companion object {
        @JvmField
        val DEFAULT = InsetsConfig(top = Type.statusBars(), bottom = Type.navigationBars())

        @JvmField
        val STANDARD = DEFAULT.copy(bottom = Type.navigationBars() or Type.ime())
    }

    /** Sides given as numbers, the bottom by its rule. */
    constructor(left: Int, top: Int, right: Int, bottom: InsetRule, @Suppress("UNUSED_PARAMETER") mask: Int) : this(
        left, top, right, if (bottom.kind % 2 == 1) Type.navigationBars() or Type.ime() else Type.navigationBars(),
    )
}

object ViewInsets {
    /** Calls back with the view and its insets each time the insets are applied. */
    @JvmStatic
    fun apply(callback: (View, WindowInsetsCompat) -> Unit, view: View) =
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets -> insets.also { callback(v, it) } }

    @JvmStatic
    fun setupInsets(callback: (View, WindowInsetsCompat) -> Unit, view: View) = apply(callback, view)
}
