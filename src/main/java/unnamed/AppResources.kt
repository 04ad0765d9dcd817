package unnamed

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** The app's context and resources, set by the Application when the program starts. */
object AppResources {
    lateinit var app: Context

    @JvmStatic
    fun get(): Resources = app.resources

    @JvmStatic
    fun resources(): Resources = get()
}

typealias SystemResources = AppResources

typealias AppContext = AppResources

/** A text given by a string resource, resolved where it is shown; EMPTY shows nothing. */
data class TextResource(val resId: Int) : java.io.Serializable {
    fun resolve(context: Context): CharSequence = if (resId == 0) "" else context.getText(resId)

    fun resolve(view: View): CharSequence = resolve(view.context)

    fun text(context: Context): CharSequence = resolve(context)

    companion object {
        @JvmField
        val EMPTY = TextResource(0)
    }
}

object Layouts {
    @JvmStatic
    fun linearLayout(context: Context, params: ViewGroup.LayoutParams, orientation: Int): LinearLayout =
        LinearLayout(context).also {
            it.layoutParams = params
            it.orientation = orientation
        }
}

object Durations {
    /** The time from start to end, both in milliseconds of one clock. */
    @JvmStatic
    fun diff(end: Long, start: Long): Duration = (end - start).milliseconds
}
