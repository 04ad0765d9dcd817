/*
 * Builds the content of a bottom sheet that offers complaint choices passed in through its
 * arguments. Title, banner id and choice list come from the Bundle through BundleArgument
 * delegates. onCreateView stacks, top to bottom, an optional title, a fixed subtitle, one ghost
 * button per ComplainChoice and a final icon button. It then wraps that column in a
 * NestedScrollView. Each button's click is registered through setOnClickListener with an action
 * that holds this sheet.
 */
package one.me.messages.list.ui.contextmenu.promotedchoice

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import java.util.ArrayList
import kotlin.math.roundToInt

import one.me.sdk.bottomsheet.BottomSheetWidget

import unnamed.ActionButton
import unnamed.BundleArgument
import unnamed.ButtonColor
import unnamed.ButtonStyle
import unnamed.ComplainChoice
import unnamed.CompositeBannerId
import unnamed.ResourceTextSource
import unnamed.SystemResources
import unnamed.TextSource
import unnamed.TextStyleAction
import unnamed.TextStyling
import unnamed.ThemeColors
import unnamed.ThemePalettes
import unnamed.ViewClickAction
import unnamed.ViewTheme
import unnamed.WidgetAction

class PromotedComplainBottomSheet (
    args: Bundle
) : BottomSheetWidget(args) {

    // region Parameters

    private val title by BundleArgument(TextSource::class.java, TextSource.EMPTY, "title")
    val bannerId by BundleArgument(CompositeBannerId::class.java, CompositeBannerId(0L, ""), "banner_id")
    /**
     * Without a complain_choices argument this is an empty list, so the loop below adds no choice
     * buttons and only the texts and the final button appear.
     */
    private val complainChoices: ArrayList<ComplainChoice> by BundleArgument(ArrayList::class.java, ArrayList<ComplainChoice>(), "complain_choices")

    // endregion

    // region Overridden methods

    override fun createContentView(layoutInflater: LayoutInflater, container: FrameLayout): View = LinearLayout(context).apply {
        // Vertical orientation stacks children in the order they are added, which fixes the
        // on-screen order of title, subtitle and buttons.
        orientation = LinearLayout.VERTICAL

        // The title is skipped when the argument equals the TextSource.EMPTY default, for example
        // when no title was passed.
        if (title != TextSource.EMPTY) {
            // The title gets a 16dp top margin and an 8dp bottom margin, scaled by display density
            // and rounded; at density 2.0 that is 32 and 16 pixels.
            TextView(context).apply {
                setTextColor(ViewTheme.colorsOf(this, ThemeColors.WHITE, ThemePalettes.DEFAULT, this).primary)
                text = title.text(context)
                gravity = Gravity.CENTER

                TextStyling.applyTypography(TextStyleAction(3, null, 12.toByte()), this)
            }.also { txt ->
                addView(
                    txt,
                    createLayoutParams(
                        (16.0f * SystemResources.get().displayMetrics.density).roundToInt(),
                        (8.0f * SystemResources.get().displayMetrics.density).roundToInt()
                    )
                )
            }
        }

        // The subtitle is always shown, and its 28dp bottom margin (84 pixels at density 3.0)
        // separates it from the buttons.
        TextView(context).apply {
            setTextColor(ViewTheme.colorsOf(this, ThemeColors.GREY_333A4C, ThemePalettes.DEFAULT, this).secondary)
            text = ResourceTextSource(2131821563).text(context)
            gravity = Gravity.CENTER

            TextStyling.applyTypography(TextStyleAction(3, null, 11.toByte()), this)
        }.also { txt ->
            addView(txt, createLayoutParams(bottomMargin = (28.0f * SystemResources.get().displayMetrics.density).roundToInt()))
        }

        // Buttons follow the list order, and each click action carries its own complainChoice, so
        // the handler can tell which choice was picked.
        for (complainChoice in complainChoices) {
            ActionButton(context).apply {
                style = ButtonStyle.MEDIUM
                color = ButtonColor.GHOST
                text = complainChoice.text
                setOnClickListener(ViewClickAction(this@PromotedComplainBottomSheet, this, complainChoice, 4.toByte()))
            }.also { button -> addView(button, createLayoutParams()) }
        }

        // This button always comes after the choices, and its click action carries only the sheet,
        // not any choice.
        ActionButton(context).apply {
            style = ButtonStyle.MEDIUM
            color = ButtonColor.GHOST
            icon = 2130970378
            text = context.getString(2131821677)
            setOnClickListener(WidgetAction(this@PromotedComplainBottomSheet, 26.toByte()))
        }.also { button -> addView(button, createLayoutParams()) }
    }.let { column ->
        NestedScrollView(context).apply {
            isFillViewport = true
            // The column fills the width and wraps its height, so a long list of choices scrolls
            // inside the sheet.
            addView(column, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Every child uses full width and wrapped height, and margins default to zero.
     */
    private fun createLayoutParams(topMargin: Int = 0, bottomMargin: Int = 0): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { params ->
            params.topMargin = topMargin
            params.bottomMargin = bottomMargin
        }
    }

    // endregion
}
