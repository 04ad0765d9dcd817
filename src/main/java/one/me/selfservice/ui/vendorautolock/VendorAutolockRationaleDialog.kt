/*
 * Shows a bottom sheet about the vendor auto-lock setting, binding only a title and two buttons
 * from a lazily created view model, with no message or logo. Button clicks and navigation events
 * are routed through the view model, whose navigation flow is collected while the view is started.
 * Every activity result is logged at DEBUG level. A result for request code 200 enables the
 * auto-lock feature when the controller reports permission granted and then always closes. Any
 * other result opens the vendor's auto-lock settings screen when an intent for it exists;
 * otherwise it closes and turns the feature off.
 */
package one.me.selfservice.ui.vendorautolock

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import one.me.sdk.bottomsheet.BottomSheetWidget
import unnamed.AppLog
import unnamed.AutolockClickListener
import unnamed.AutolockCloseEvent
import unnamed.LocalAccountId
import unnamed.LogLevel
import unnamed.Logger
import unnamed.OpenSettingsEvent
import unnamed.PermissionFeature
import unnamed.RationaleEventCollector
import unnamed.RationaleFactoryProducer
import unnamed.RationaleOwnerProducer
import unnamed.ScreenDelegateFactory
import unnamed.ScreenDelegates
import unnamed.SelfServiceSheetView
import unnamed.SheetScreenDelegate
import unnamed.SheetSpec
import unnamed.VendorAutolockViewModel
import unnamed.VendorSettings
import unnamed.WidgetSheetSpec

/**
 * Bottom sheet explaining the vendor auto-lock setting.
 */
class VendorAutolockRationaleDialog(args: Bundle) : BottomSheetWidget(args) {
    /**
     * Non-null only between createContentView and onDestroyView; onViewCreated relies on this
     * check before binding.
     */
    var contentView: SelfServiceSheetView? = null

    /**
     * Built on the first access to value, which getAutolockViewModel triggers.
     */
    val viewModel: Lazy<VendorAutolockViewModel> =
        createViewModelLazy(
            VendorAutolockViewModel::class.java,
            RationaleFactoryProducer(RationaleOwnerProducer(this, 16.toByte()), 13.toByte()),
        )

    /**
     * Created once per dialog and handed out as the screen delegate.
     */
    override val screenDelegate: SheetScreenDelegate = ScreenDelegates.create(this, ScreenDelegateFactory(28.toByte()))

    /**
     * Stores the account id and sets "no_horizontal_padding" to true in the Bundle used by the
     * primary constructor.
     */
    constructor(localAccountId: LocalAccountId) : this(
        Bundle().apply {
            putInt("arg_account_id_override", localAccountId.id)
            putBoolean("no_horizontal_padding", true)
        },
    )

    override fun createSheetSpec(): SheetSpec = WidgetSheetSpec(this, 7.toByte())

    override fun createContentView(inflater: LayoutInflater, layout: FrameLayout): View? {
        contentView = SelfServiceSheetView(layout.context)
        return contentView
    }

    fun getAutolockViewModel(): VendorAutolockViewModel = viewModel.value

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // Every branch below needs the view model, so it is created here even for request codes
        // that only log.
        val autolockViewModel = getAutolockViewModel()
        val closeEvent = AutolockCloseEvent.INSTANCE
        val feature = PermissionFeature.VENDOR_AUTOLOCK
        val tag = autolockViewModel.tag
        // The log text, including data, is assembled only when a logger exists and DEBUG is
        // loggable.
        val logger = AppLog.logger
        if (logger != null) {
            val level = LogLevel.DEBUG
            if (logger.isLoggable(level)) {
                Logger.write(
                    logger,
                    level,
                    tag,
                    StringBuilder("onActivityResult: requestCode=").append(requestCode).append(",resultCode=").append(resultCode).append(",data=")
                        .append(data)
                        .toString(),
                )
            }
        }
        // Back from the permission request.
        if (requestCode == 200) {
            // The decision comes from the controller's current granted state, not from resultCode.
            if (autolockViewModel.permissionsController.value.grantedState.current()) {
                autolockViewModel.permissionsController.value.enableFeature(feature, true)
            } else {
                // Without permission the feature is left unchanged, but the close event below is
                // still sent.
                AppLog.warn(autolockViewModel.tag, "onActivityResult: no permission")
            }
            // The return keeps a request-200 result from also reaching the vendor-settings path.
            autolockViewModel.navigationEventFlow.send(closeEvent)
            return
        }
        // Otherwise continue with the vendor's settings screen, if there is one.
        val settingsIntent = VendorSettings.autolockSettingsIntent(autolockViewModel.context)
        val navigationEvents = autolockViewModel.navigationEventFlow
        // Example: on a device where autolockSettingsIntent returns an intent, an unknown request
        // code sends OpenSettingsEvent and leaves the feature state alone; where it returns null,
        // the sheet closes and the feature is set to false.
        if (settingsIntent != null) {
            navigationEvents.send(OpenSettingsEvent(settingsIntent))
            return
        }
        // The close event is sent before the feature state is set to false.
        navigationEvents.send(closeEvent)
        autolockViewModel.permissionsController.value.setFeatureState(feature, false)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Dropping the reference releases the old view; a later bind without createContentView
        // takes the dismiss path.
        contentView = null
    }

    override fun onViewCreated(view: View) {
        val boundContentView = contentView
        // With no content view the sheet dismisses itself and skips all binding.
        if (boundContentView == null) {
            dismissAllowingStateLoss(false)
            return
        }

        val secondaryActionButton = boundContentView.secondaryButton
        val primaryActionButton = boundContentView.primaryButton
        val titleText = getAutolockViewModel().titleText.value
        boundContentView.titleView.text = titleText.resolve(boundContentView)
        primaryActionButton.setLabel(
            getAutolockViewModel().primaryButtonText.value.resolve(boundContentView),
        )
        secondaryActionButton.setLabel(
            getAutolockViewModel().secondaryButtonText.value.resolve(boundContentView),
        )

        // Both buttons use one listener type, told apart only by the byte passed with the dialog.
        primaryActionButton.setOnClickListener(AutolockClickListener(this, 0.toByte()))
        secondaryActionButton.setOnClickListener(AutolockClickListener(this, 1.toByte()))

        // Collection runs only while the view lifecycle is at least STARTED.
        val flow = getAutolockViewModel().navigationEventFlow
            .flowWithLifecycle(viewLifecycleOwner.lifecycle(), Lifecycle.State.STARTED)
        val collector = RationaleEventCollector(null, this, 5.toByte())
        // Launched in viewLifecycleScope, so the collector stops with the view and is recreated
        // with each new view.
        flow.onEach(collector).launchIn(viewLifecycleScope)
    }
}
