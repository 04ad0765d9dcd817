package unnamed

import android.os.Bundle
import one.me.sdk.arch.Widget

/** Reports a screen by its name each time it is shown. */
open class ScreenDelegate(val name: String) {
    open fun onShown() = AppLog.info("Screens", "shown $name")
}

class SheetScreenDelegate(name: String) : ScreenDelegate(name)

enum class ScreenName {
    AUTH_CALL_OUT,
    SETTINGS_VIDEO_AUTODOWNLOAD,
    STORIES_HISTORY,
}

/** Picks the sheet delegate of the widget it is made for. */
class ScreenDelegateFactory(@Suppress("UNUSED_PARAMETER") selector: Byte)

object ScreenDelegates {
    @JvmStatic
    fun create(widget: Widget, name: ScreenName): ScreenDelegate = ScreenDelegate(name.name)

    @JvmStatic
    fun of(widget: Widget, name: ScreenName): ScreenDelegate = create(widget, name)

    @JvmStatic
    fun create(widget: Widget, factory: ScreenDelegateFactory): SheetScreenDelegate = SheetScreenDelegate(widget.javaClass.simpleName)
}

/** One of a screen's callbacks, picked by number; each screen's callers add theirs. */
open class ScreenCallback(val widget: Widget, val selector: Byte)

/** Takes the results that the host activity hands back by request code. */
interface ResultListener {
    fun onResult(requestCode: Int, data: Bundle?)
}
