package one.me.sdk.bottomsheet

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bluelinelabs.conductor.changehandler.SimpleSwapChangeHandler
import one.me.sdk.arch.Widget
import unnamed.SheetSpec
import unnamed.ThemeProvider

/**
 * A widget shown as a sheet at the bottom over a dimmed scrim, leaving the screen below it in place.
 * Subclasses give the sheet's content in createContentView. A tap on the scrim is the user's
 * dismissal (onSheetDismissed); dismiss pops the sheet, once however often it is called.
 */
abstract class BottomSheetWidget(args: Bundle? = null) : Widget(args) {
    private var sheet: FrameLayout? = null
    private var dismissed = false

    init {
        overridePushHandler(SimpleSwapChangeHandler(false))
    }

    open fun createSheetSpec(): SheetSpec = SheetSpec(0)

    abstract fun createContentView(inflater: LayoutInflater, layout: FrameLayout): View?

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val layout = FrameLayout(inflater.context)
        val padding = createSheetSpec().horizontalPadding
        layout.setPadding(padding, 0, padding, 0)
        layout.isClickable = true
        sheet = layout
        setupWidget()
        createContentView(inflater, layout)?.let { layout.addView(it) }
        return FrameLayout(inflater.context).apply {
            setBackgroundColor(SCRIM)
            setOnClickListener {
                if (!dismissed) {
                    onSheetDismissed()
                    dismiss()
                }
            }
            addView(layout, FrameLayout.LayoutParams(MATCH, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        sheet = null
    }

    /** Paints the sheet in the current theme; called again after the theme changes. */
    fun setupWidget() {
        sheet?.setBackgroundColor(ThemeProvider.current.surface)
    }

    override fun handleBack(): Boolean {
        dismiss()
        return true
    }

    /** Called when the user dismisses the sheet, before it is popped. */
    open fun onSheetDismissed() {
    }

    fun dismiss() = dismissAllowingStateLoss(true)

    @Suppress("UNUSED_PARAMETER")
    fun dismissAllowingStateLoss(animated: Boolean) {
        if (dismissed) return
        dismissed = true
        router.popController(this)
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val SCRIM = 0x80000000.toInt()
    }
}
