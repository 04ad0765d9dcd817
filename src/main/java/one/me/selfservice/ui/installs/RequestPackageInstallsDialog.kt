/*
 * Shows a bottom sheet that asks the user to allow package installs, filling its title, message
 * and two buttons from a lazily created view model and sending clicks and navigation events back
 * through it. createContentView builds and stores the sheet view, onViewCreated binds it, and
 * onDestroyView clears it, so the view is only reachable between those calls. When a result
 * returns for request code 77777, the dialog refreshes the permissions controller and, if installs
 * are now allowed, sends PERMISSION_GRANTED on the navigation flow that the sheet itself collects.
 */
package one.me.selfservice.ui.installs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import one.me.sdk.bottomsheet.BottomSheetWidget
import unnamed.InstallsNavigationEvent
import unnamed.LocalAccountId
import unnamed.RequestInstallsClickListener
import unnamed.RequestInstallsEventCollector
import unnamed.RequestInstallsFactoryProducer
import unnamed.RequestInstallsOwnerProducer
import unnamed.RequestPackageInstallsViewModel
import unnamed.SelfServiceSheetView
import unnamed.SheetSpec
import unnamed.TextResource
import unnamed.WidgetSheetSpec

/**
 * The Bundle constructor is the primary one, so every argument the sheet needs must travel in that
 * Bundle.
 */
class RequestPackageInstallsDialog(args: Bundle) : BottomSheetWidget(args) {
    /**
     * Non-null only between createContentView and onDestroyView; onViewCreated checks for null
     * before binding.
     */
    var contentView: SelfServiceSheetView? = null

    /**
     * Resolved on first access to value, so the view model is created the first time
     * getInstallsViewModel runs, not when the dialog is built.
     */
    val viewModel: Lazy<RequestPackageInstallsViewModel> =
        createViewModelLazy(
            RequestPackageInstallsViewModel::class.java,
            RequestInstallsFactoryProducer(RequestInstallsOwnerProducer(this, 2.toByte()), 18.toByte()),
        )

    /**
     * Builds the Bundle from the account id and sets "no_horizontal_padding" to true, so both
     * constructors end up with the same kind of arguments.
     */
    constructor(localAccountId: LocalAccountId) : this(
        Bundle().apply {
            putInt("arg_account_id_override", localAccountId.id)
            putBoolean("no_horizontal_padding", true)
        },
    )

    override fun createSheetSpec(): SheetSpec = WidgetSheetSpec(this, 4.toByte())

    override fun createContentView(
        inflater: LayoutInflater,
        layout: FrameLayout,
    ): View? {
        contentView = SelfServiceSheetView(layout.context)
        return contentView
    }

    fun getInstallsViewModel(): RequestPackageInstallsViewModel = viewModel.value

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        val installsViewModel = getInstallsViewModel()
        // Back from the install-permission request: re-check whether installs are now allowed.
        if (requestCode == 77777) {
            installsViewModel.permissionsController.value.refresh()
            // The check reads the live package-manager state instead of resultCode, so
            // PERMISSION_GRANTED is sent only when installs really are allowed after returning.
            if (installsViewModel.context.packageManager.canRequestPackageInstalls()) {
                installsViewModel.navigationEventFlow.send(InstallsNavigationEvent.PERMISSION_GRANTED)
            }
        }
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Clearing the reference releases the old view and makes any later bind without a new
        // createContentView fall into the dismiss path.
        contentView = null
    }

    override fun onViewCreated(view: View) {
        val boundContentView = contentView
        // With no content view there is nothing to bind, so the sheet dismisses itself and sets up
        // no listeners or collectors.
        if (boundContentView == null) {
            dismissAllowingStateLoss(false)
            return
        }

        val secondaryActionButton = boundContentView.secondaryButton
        val primaryActionButton = boundContentView.primaryButton
        val title = getInstallsViewModel().titleText.value
        boundContentView.titleView.text = title.resolve(boundContentView)
        val message = getInstallsViewModel().messageText.value
        val messageView: TextView = boundContentView.messageView
        messageView.text = message.resolve(boundContentView)
        // An EMPTY message is hidden with GONE so it takes no space; any other text leaves the
        // view visible.
        messageView.visibility = if (message != TextResource.EMPTY) View.VISIBLE else View.GONE
        primaryActionButton.setLabel(
            getInstallsViewModel().primaryButtonText.value.resolve(boundContentView),
        )
        secondaryActionButton.setLabel(
            getInstallsViewModel().secondaryButtonText.value.resolve(boundContentView),
        )

        // Both buttons share one listener type and are told apart only by the byte passed with the
        // dialog.
        primaryActionButton.setOnClickListener(RequestInstallsClickListener(this, 0.toByte()))
        secondaryActionButton.setOnClickListener(RequestInstallsClickListener(this, 1.toByte()))

        // Collection runs only while the view lifecycle is at least STARTED, stopping below that
        // state and restarting when it is reached again.
        val flow = getInstallsViewModel().navigationEventFlow
            .flowWithLifecycle(viewLifecycleOwner.lifecycle(), Lifecycle.State.STARTED)
        val collector = RequestInstallsEventCollector(null, this, 21.toByte())
        // Launched in viewLifecycleScope, so the collector ends with the view and a fresh one is
        // started each time the view is created.
        flow.onEach(collector).launchIn(viewLifecycleScope)
    }
}
