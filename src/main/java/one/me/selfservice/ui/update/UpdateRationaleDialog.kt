/*
 * Shows a bottom sheet that explains why an update needs permission to install packages, with a
 * tinted logo, title, optional message and two buttons taken from a lazily created view model. The
 * sheet view exists between createContentView and onDestroyView; onViewCreated binds it, wires the
 * buttons and collects navigation events while the view is started. Leaving reports to the view
 * model: a back press calls reportClose with 4 and then dismisses, while onSheetDismissed calls
 * reportClose with 3. A result for request code 26032025 with RESULT_OK tells the view model the
 * install permission was granted; any other result code only logs a warning.
 */
package one.me.selfservice.ui.update

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import one.me.sdk.bottomsheet.BottomSheetWidget
import unnamed.AppLog
import unnamed.LocalAccountId
import unnamed.LogHelpers
import unnamed.LogLevel
import unnamed.LogoSizeProvider
import unnamed.RationaleEventCollector
import unnamed.RationaleFactoryProducer
import unnamed.RationaleOwnerProducer
import unnamed.ScreenDelegateFactory
import unnamed.ScreenDelegates
import unnamed.SelfServiceSheetView
import unnamed.SheetScreenDelegate
import unnamed.SheetSpec
import unnamed.TextResource
import unnamed.ThemeColor
import unnamed.TintedDrawable
import unnamed.UpdateRationaleClickListener
import unnamed.UpdateRationaleViewModel
import unnamed.WidgetSheetSpec

/**
 * Bottom sheet asking the user to allow package installs for an update.
 */
class UpdateRationaleDialog(args: Bundle) : BottomSheetWidget(args) {
    /**
     * Non-null only between createContentView and onDestroyView; onViewCreated dismisses the sheet
     * if it is missing.
     */
    var contentView: SelfServiceSheetView? = null

    /**
     * Created once per dialog and returned as the screen delegate.
     */
    override val screenDelegate: SheetScreenDelegate = ScreenDelegates.create(this, ScreenDelegateFactory(2.toByte()))

    /**
     * The view model is built on the first access to value, so getRationaleViewModel creates it
     * lazily.
     */
    val viewModel: Lazy<UpdateRationaleViewModel> =
        createViewModelLazy(
            UpdateRationaleViewModel::class.java,
            RationaleFactoryProducer(RationaleOwnerProducer(this, 9.toByte()), 10.toByte()),
        )

    /**
     * Packs the account id and the "no_horizontal_padding" flag into the Bundle that the primary
     * constructor takes.
     */
    constructor(localAccountId: LocalAccountId) : this(
        Bundle().apply {
            putInt("arg_account_id_override", localAccountId.id)
            putBoolean("no_horizontal_padding", true)
        },
    )

    override fun createSheetSpec(): SheetSpec = WidgetSheetSpec(this, 6.toByte())

    override fun createContentView(inflater: LayoutInflater, layout: FrameLayout): View? {
        contentView = SelfServiceSheetView(layout.context)
        return contentView
    }

    fun getRationaleViewModel(): UpdateRationaleViewModel = viewModel.value

    /**
     * Returning true marks the back press as handled after reporting code 4 and dismissing with
     * the flag set to true.
     */
    override fun handleBack(): Boolean {
        getRationaleViewModel().reportClose(4)
        dismissAllowingStateLoss(true)
        return true
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // Result of the install-packages request.
        if (requestCode == 26032025) {
            // Fetched only for this request code, so results for other requests never create the
            // view model.
            val rationaleViewModel = getRationaleViewModel()
            val tag = rationaleViewModel.tag
            if (resultCode == Activity.RESULT_OK) {
                val logger = AppLog.logger
                // The message is built only when a logger exists and DEBUG is loggable, so nothing
                // is formatted when debug logging is off.
                if (logger != null) {
                    val level = LogLevel.DEBUG
                    if (logger.isLoggable(level)) {
                        LogHelpers.logWithValue("handleInstallPackagesIntentResult ", resultCode, logger, level, tag)
                    }
                }
                // The return skips the warning below, which is reached only when resultCode is not
                // RESULT_OK.
                rationaleViewModel.onInstallPermissionGranted()
                return
            }
            AppLog.warn(tag, "handleInstallPackagesIntentResult failed!")
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        contentView = null
    }

    override fun onViewCreated(view: View) {
        val boundContentView = contentView
        // Without a content view the sheet dismisses itself and binds nothing.
        if (boundContentView == null) {
            dismissAllowingStateLoss(false)
            return
        }

        val secondaryActionButton = boundContentView.secondaryButton
        val primaryActionButton = boundContentView.primaryButton

        // The drawable is mutated before tinting so the PRIMARY colour is applied to this copy and
        // not to the drawable shared through the resource cache.
        boundContentView.logoIcon = TintedDrawable(
            boundContentView.context.getDrawable(2131232391)!!.mutate(),
            ThemeColor.PRIMARY,
            boundContentView.context,
            LogoSizeProvider(20.toByte()),
            LogoSizeProvider(21.toByte()),
            32,
        )
        (boundContentView.logoView.value as ImageView).setImageDrawable(boundContentView.logoIcon)

        val title = getRationaleViewModel().titleText.value
        boundContentView.titleView.text = title.resolve(boundContentView)
        val message = getRationaleViewModel().messageText.value
        val messageView: TextView = boundContentView.messageView
        messageView.text = message.resolve(boundContentView)
        // An EMPTY message collapses the view with GONE; any other text keeps it visible.
        messageView.visibility = if (message != TextResource.EMPTY) View.VISIBLE else View.GONE
        primaryActionButton.setLabel(
            getRationaleViewModel().primaryButtonText.value.resolve(boundContentView),
        )
        secondaryActionButton.setLabel(
            getRationaleViewModel().secondaryButtonText.value.resolve(boundContentView),
        )

        // Both buttons use one listener type, told apart only by the byte passed with the dialog.
        primaryActionButton.setOnClickListener(UpdateRationaleClickListener(this, 0.toByte()))
        secondaryActionButton.setOnClickListener(UpdateRationaleClickListener(this, 1.toByte()))

        // Collection pauses when the view lifecycle drops below STARTED and resumes when it
        // reaches STARTED again.
        val flow = getRationaleViewModel().navigationEventFlow
            .flowWithLifecycle(viewLifecycleOwner.lifecycle(), Lifecycle.State.STARTED)
        val collector = RationaleEventCollector(null, this, 0.toByte())
        // Runs in viewLifecycleScope, so it ends with the view and starts again when the view is
        // recreated.
        flow.onEach(collector).launchIn(viewLifecycleScope)
    }

    /**
     * Reports code 3, which differs from the 4 that handleBack sends.
     */
    override fun onSheetDismissed() {
        getRationaleViewModel().reportClose(3)
    }
}
