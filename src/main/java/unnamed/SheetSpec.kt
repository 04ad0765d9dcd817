package unnamed

import one.me.sdk.arch.Widget
import kotlin.math.roundToInt

/** How a bottom sheet lays out its content: the padding on its sides. */
open class SheetSpec(val horizontalPadding: Int)

/** The spec of a widget's sheet: 16 dp of side padding unless its arguments ask for none. */
class WidgetSheetSpec(widget: Widget, @Suppress("UNUSED_PARAMETER") selector: Byte) : SheetSpec(
    if (widget.args.getBoolean("no_horizontal_padding")) 0 else (16 * AppResources.get().displayMetrics.density).roundToInt(),
)
