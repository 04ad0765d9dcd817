package unnamed

import android.view.View
import android.widget.TextView
import java.io.Serializable
import one.me.messages.list.ui.contextmenu.promotedchoice.PromotedComplainBottomSheet
import one.me.sdk.bottomsheet.BottomSheetWidget

typealias TextSource = TextResource

typealias ResourceTextSource = TextResource

typealias ActionButton = OneMeButton

typealias ButtonStyle = ButtonSize

typealias ButtonColor = ButtonAppearance

/** The promoted message a complaint is about: its chat's message id and the ad network's banner id. */
data class CompositeBannerId(val messageId: Long, val bannerId: String) : Serializable

/** A reason the user may give for a complaint: its code for the ad service and its button text. */
data class ComplainChoice(val code: Int, val text: String) : Serializable

enum class ThemePalettes {
    DEFAULT,
}

object ViewTheme {
    /** The current theme's text colours for the view. */
    @JvmStatic
    fun colorsOf(view: View, @Suppress("UNUSED_PARAMETER") fallback: Int, @Suppress("UNUSED_PARAMETER") palette: ThemePalettes, @Suppress("UNUSED_PARAMETER") owner: View): ThemeColors.Text =
        ThemeProvider.of(view).text
}

/** Gives a text view the title (12) or body (11) style. */
class TextStyleAction(@Suppress("UNUSED_PARAMETER") mask: Int, style: TextStyle?, selector: Byte) : (TextView) -> Unit {
    private val style = style ?: if (selector.toInt() == 12) TextStyles.title else TextStyles.body

    override fun invoke(view: TextView) = TextStyles.apply(style, view)
}

object TextStyling {
    @JvmStatic
    fun applyTypography(style: (TextView) -> Unit, view: TextView) = style(view)
}

/** A complaint choice's button: sends the complaint about the sheet's banner and closes the sheet. */
class ViewClickAction(
    private val sheet: PromotedComplainBottomSheet,
    @Suppress("UNUSED_PARAMETER") button: View,
    private val choice: ComplainChoice,
    @Suppress("UNUSED_PARAMETER") selector: Byte,
) : (View) -> Unit {
    override fun invoke(view: View) {
        PromotedComplaints.send(sheet.bannerId, choice)
        sheet.dismiss()
    }
}

/** The sheet's last button: closes it. */
class WidgetAction(private val sheet: BottomSheetWidget, @Suppress("UNUSED_PARAMETER") selector: Byte) : (View) -> Unit {
    override fun invoke(view: View) = sheet.dismiss()
}
