/*
 * Receives package-installer status intents, records each status with the install view model, and
 * then either finishes at once or shows an install failure. onCreate and onNewIntent sanitize the
 * intent, pass it to handleIntent and finish whenever it returns true. handleIntent reports the
 * status, starts the system confirm intent for pending user action, and turns failure statuses
 * into an InstallFailure shown by launching ShowInstallFailureBlock on the main dispatcher. A
 * failure that arrives while the activity is below STARTED is parked in pendingInstallFail, kept
 * across recreation through the saved state, and shown from onResume.
 */
package one.me.selfservice.ui

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import androidx.lifecycle.Lifecycle

import java.util.concurrent.CancellationException

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.delay

import one.me.selfservice.R
import one.me.selfservice.internal.InstallException

import unnamed.ActivityScopedFactory
import unnamed.AppDispatchers
import unnamed.AppLog
import unnamed.AppRouter
import unnamed.AppScope
import unnamed.BundleUtils
import unnamed.ChildActivity
import unnamed.CompletionCallbacks
import unnamed.ComponentFactory
import unnamed.ControllerCallbacks
import unnamed.ControllerTasks
import unnamed.CoroutineLauncher
import unnamed.InstallAttempts
import unnamed.InstallFailure
import unnamed.InstallFailures
import unnamed.InstallOutcome
import unnamed.InstallStatusEvent
import unnamed.IntentSafety
import unnamed.LogLevel
import unnamed.LogWriter
import unnamed.Navigator
import unnamed.SelfServiceComponent
import unnamed.SelfServiceInstallViewModel
import unnamed.ShowInstallFailureBlock
import unnamed.SnackbarBean
import unnamed.StatsReporter
import unnamed.TextResource

class TransparentActivity : ChildActivity() {

    val TAG = this::class.java.name

    /**
     * Failure waiting to be shown: set by handleIntent while below STARTED or restored in
     * onCreate, cleared in onResume before its show is launched, and saved in onSaveInstanceState
     * so it survives recreation.
     */
    var pendingInstallFail: InstallFailure? = null

    /**
     * component reads componentLazy.value and casts it on every access; onResume, handleIntent and
     * showInstallFailureUi all resolve their services through it.
     */
    val componentLazy = lazy(ComponentFactory(28.toByte()))
    val component: SelfServiceComponent get() = componentLazy.value as SelfServiceComponent
    val viewModelLazy = lazy(ActivityScopedFactory(this, 3.toByte()))

    final override fun onCreate(savedInstanceState: Bundle?) {
        IntentSafety.sanitize(intent)
        // After recreation a deferred failure is restored from the same key that
        // onSaveInstanceState writes; a value already in the field is kept rather than
        // overwritten.
        if (savedInstanceState != null) {
            val pending = BundleUtils.getParcelableCompat(
                savedInstanceState,
                "transp_activity:pending_install_fail",
                InstallFailure::class.java
            )
            if (pending != null && pendingInstallFail == null) {
                pendingInstallFail = pending
            }
        }
        super.onCreate(savedInstanceState)
        // True means nothing more will be shown from here, so the activity finishes. handleIntent
        // returns false only for a failure deferred while in the background, which keeps the
        // activity alive for onResume. A recreated activity has handled its intent already.
        if (savedInstanceState == null && handleIntent(intent)) {
            AppLog.info(TAG, "onCreate: lets finish")
            finish()
        }
    }

    final override fun onNewIntent(intent: Intent) {
        IntentSafety.sanitize(intent)
        super.onNewIntent(intent)
        if (handleIntent(intent)) {
            AppLog.info(TAG, "onNewIntent: lets finish")
            finish()
        }
    }

    final override fun onResume() {
        super.onResume()
        // The field is cleared before the launch, so a later resume does not show the same failure
        // a second time.
        val pending = pendingInstallFail
        if (pending != null) {
            pendingInstallFail = null
            CoroutineLauncher.launch(
                component.accessor.lazyInstance(158).value as AppScope,
                (component.accessor.instance(8) as AppDispatchers).main(),
                0,
                ShowInstallFailureBlock(this, pending, null, 1.toByte()),
                2
            ).addCompletionHandler(CompletionCallbacks(this, 27.toByte()))
        }
    }

    final override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a failure that has not yet been shown is saved, under the key onCreate reads back.
        val pending = pendingInstallFail
        if (pending != null) {
            outState.putParcelable("transp_activity:pending_install_fail", pending)
        }
    }

    /**
     * @return `true`, если можно завершить [TransparentActivity].
     */
    fun handleIntent(intent: Intent?): Boolean {
        // Null intents, foreign actions and missing extras all return true here, so they finish
        // the activity without any status being recorded or reported.
        if (intent == null) {
            AppLog.info(TAG, "handleIntent ignored: intent is null")
            return true
        }
        // Only the app's package name followed by ".pk_install_action" is handled; for package p
        // that is exactly "p.pk_install_action". Any other action is dropped, with a WARN log when
        // that level is enabled.
        if (intent.action != applicationInfo.packageName + ".pk_install_action") {
            val writer = AppLog.writer
            if (writer != null && writer.isEnabled(LogLevel.WARN)) {
                LogWriter.log(writer, LogLevel.WARN, TAG, "handleIntent ignored: unknown action " + intent.action)
                return true
            }
            return true
        }
        val extras = intent.extras
        if (extras == null) {
            AppLog.warn(TAG, "handleIntent ignored: extras are null")
            return true
        }
        // Bundle.getInt yields 0 when the key is absent, so a missing status is treated as SUCCESS
        // by everything below.
        val extraStatus = extras.getInt("android.content.pm.extra.STATUS")
        val debugWriter = AppLog.writer
        if (debugWriter != null && debugWriter.isEnabled(LogLevel.DEBUG)) {
            val statusName = when (extraStatus) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> "PENDING_USER_ACTION"
                PackageInstaller.STATUS_SUCCESS -> "SUCCESS"
                PackageInstaller.STATUS_FAILURE -> "FAILURE"
                PackageInstaller.STATUS_FAILURE_BLOCKED -> "FAILURE_BLOCKED"
                PackageInstaller.STATUS_FAILURE_ABORTED -> "FAILURE_ABORTED"
                PackageInstaller.STATUS_FAILURE_INVALID -> "FAILURE_INVALID"
                PackageInstaller.STATUS_FAILURE_CONFLICT -> "FAILURE_CONFLICT"
                PackageInstaller.STATUS_FAILURE_STORAGE -> "FAILURE_STORAGE"
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "FAILURE_INCOMPATIBLE"
                else -> "UNKNOWN"
            }
            val statusMessage = extras.getString("android.content.pm.extra.STATUS_MESSAGE")
            val packageName = extras.getString("android.content.pm.extra.PACKAGE_NAME")
            val sessionId = extras.getInt("android.content.pm.extra.SESSION_ID")
            LogWriter.log(
                debugWriter,
                LogLevel.DEBUG,
                TAG,
                "handleIntent: " +
                        "EXTRA_STATUS=$extraStatus ($statusName)," +
                        "EXTRA_STATUS_MESSAGE=$statusMessage," +
                        "EXTRA_PACKAGE_NAME=$packageName," +
                        "EXTRA_SESSION_ID=$sessionId"
            )
        }

        // Учёт статуса установки во viewModel
        val viewModel = viewModelLazy.value as SelfServiceInstallViewModel
        // The status, its message and the installer's extra bundle (which may be null) are packed
        // into the event that the view model receives.
        val installBundle = extras.getBundle("ApkInstaller:install_package_extra_bundle")
        val statusMessage = extras.getString("android.content.pm.extra.STATUS_MESSAGE")
        val statusEvent = InstallStatusEvent(15.toByte(), extraStatus, statusMessage, installBundle)
        val statusWriter = AppLog.writer
        if (statusWriter != null && statusWriter.isEnabled(LogLevel.DEBUG)) {
            LogWriter.log(
                statusWriter,
                LogLevel.DEBUG,
                viewModel.tag,
                "handlePackageInstallerStatus: count=" + viewModel.hideCount.get() + "|" + statusEvent
            )
        }
        // A stats event with the raw status is sent for every intent that got past the action and
        // extras checks, SUCCESS included.
        StatsReporter.report(
            viewModel.analytics().tracker(),
            "self_service_package_install_status",
            mapOf("status" to extraStatus),
            null,
            4
        )
        // hideCount is bumped only for status 3 whose extra bundle flags the rationale dialog as
        // shown and which fromStatus does not map to a failure. The compareAndSet on abortHidden
        // lets only the first event that finds it false do the increment.
        if (extraStatus == PackageInstaller.STATUS_FAILURE_ABORTED && installBundle != null &&
            installBundle.getBoolean("self_service:was_rationale_dialog_shown") &&
            InstallFailures.fromStatus(extraStatus, statusMessage) == null &&
            viewModel.abortHidden.compareAndSet(false, true)
        ) {
            viewModel.hideCount.incrementAndGet()
            val hideWriter = AppLog.writer
            if (hideWriter != null && hideWriter.isEnabled(LogLevel.DEBUG)) {
                LogWriter.log(
                    hideWriter,
                    LogLevel.DEBUG,
                    viewModel.tag,
                    "handlePackageInstallerStatus: hidecount=" + viewModel.hideCount.get()
                )
            }
        }
        // With no pending marker the status is only logged, so a repeated or stale intent reports
        // no second result; the confirm and failure handling below still runs.
        val installMarker = viewModel.installMarkers.pending()
        if (installMarker == null) {
            val markerWriter = AppLog.writer
            if (markerWriter != null && markerWriter.isEnabled(LogLevel.WARN)) {
                LogWriter.log(
                    markerWriter,
                    LogLevel.WARN,
                    viewModel.tag,
                    "reportInstallResult: no pending install marker, status=$extraStatus, skip as repeat/stale"
                )
            }
        } else {
            // fromStatus null with status 3 reports USER_ABORTED, null with any other status
            // reports nothing, and a failure reports VENDOR_BLOCKED if isSystemDialog is set,
            // otherwise FAILED.
            val reportedFailure = InstallFailures.fromStatus(extraStatus, statusMessage)
            if (reportedFailure == null) {
                if (extraStatus == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    viewModel.reportInstallResult(InstallOutcome.USER_ABORTED, statusEvent, installMarker)
                }
            } else {
                viewModel.reportInstallResult(
                    if (reportedFailure.isSystemDialog) InstallOutcome.VENDOR_BLOCKED else InstallOutcome.FAILED,
                    statusEvent,
                    installMarker
                )
            }
        }

        // For status -1 the confirm intent from EXTRA_INTENT is started and the activity finishes.
        // If that extra is missing or startActivity throws, control falls through; -1 never
        // produces a failure below, so the method still returns true.
        if (extraStatus == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirmIntent = BundleUtils.getParcelableCompat(extras, "android.intent.extra.INTENT", Intent::class.java)
            if (confirmIntent != null) {
                val confirmWriter = AppLog.writer
                if (confirmWriter != null && confirmWriter.isEnabled(LogLevel.DEBUG)) {
                    LogWriter.log(
                        confirmWriter,
                        LogLevel.DEBUG,
                        TAG,
                        "handleIntent: pending user action, start confirm intent=$confirmIntent"
                    )
                }
                try {
                    startActivity(confirmIntent)
                    return true
                } catch (t: Throwable) {
                    AppLog.error(
                        TAG,
                        "handleIntent: failed to start confirm intent",
                        InstallException("handleIntent: failed to start confirm intent", t)
                    )
                }
            }
            AppLog.warn(TransparentActivity::class.java.name, "handleIntent: pending user action without EXTRA_INTENT")
        }

        val currentStatus = extras.getInt("android.content.pm.extra.STATUS")
        val currentMessage = extras.getString("android.content.pm.extra.STATUS_MESSAGE")
        // -1 and 0 give no failure. Status 3 gives one only when the message contains "unknown
        // source" in any letter case, with true as the third argument. Any other status always
        // gives one, with the same test deciding that argument. For example, status 1 with
        // "Unknown source blocked" gives InstallFailure(msg, 1, true), while status 3 with
        // "canceled" gives null and the activity just finishes.
        val installFailure: InstallFailure? = if (currentStatus != PackageInstaller.STATUS_PENDING_USER_ACTION && currentStatus != PackageInstaller.STATUS_SUCCESS) {
            if (currentStatus != PackageInstaller.STATUS_FAILURE_ABORTED) {
                val unknownSource = currentMessage != null && currentMessage.contains("unknown source", ignoreCase = true)
                InstallFailure(currentMessage, currentStatus, unknownSource)
            } else if (currentMessage != null && currentMessage.contains("unknown source", ignoreCase = true)) {
                InstallFailure(currentMessage, currentStatus, true)
            } else {
                null
            }
        } else {
            null
        }
        if (installFailure != null) {
            // Status 4 also starts the view model's fix task, but only when the
            // fixInvalidInstallStatus config is on; getAndSet on invalidFixRunning turns a second
            // status 4, arriving while the flag is still set, into a warning only.
            if (extraStatus == PackageInstaller.STATUS_FAILURE_INVALID) {
                val invalidViewModel = viewModelLazy.value as SelfServiceInstallViewModel
                val viewModelTag = invalidViewModel.tag
                if (!invalidViewModel.serverConfig().fixInvalidInstallStatus.current()) {
                    AppLog.info(viewModelTag, "handleInvalidInstallStatus: fix disabled by pms")
                } else if (invalidViewModel.invalidFixRunning.getAndSet(true)) {
                    AppLog.warn(viewModelTag, "handleInvalidInstallStatus: already running")
                } else {
                    AppLog.info(viewModelTag, "handleInvalidInstallStatus")
                    CoroutineLauncher.launch(
                        invalidViewModel.scope,
                        null,
                        0,
                        ControllerTasks(invalidViewModel, null, 20.toByte()),
                        3
                    ).addCompletionHandler(ControllerCallbacks(invalidViewModel, 19.toByte()))
                }
            }
            val failureMessage = "handleIntent: install failed $installFailure"
            AppLog.error(TAG, failureMessage, InstallException(failureMessage, null))
            // The counter is bumped before any show, so showInstallFailureAfterDelay sees a count
            // that includes this failure.
            InstallAttempts.count++
            val blockedWriter = AppLog.writer
            if (blockedWriter != null && blockedWriter.isEnabled(LogLevel.WARN)) {
                LogWriter.log(
                    blockedWriter,
                    LogLevel.WARN,
                    TAG,
                    "onInstallBlocked: attempt=${InstallAttempts.count}, status=${installFailure.status}"
                )
            }
            // В фоне показ откладывается до onResume
            if (lifecycle.currentState < Lifecycle.State.STARTED) {
                // Returning false keeps the activity open so onResume can show the parked failure;
                // a newer deferred failure replaces any older one still in the field.
                AppLog.warn(TAG, "onInstallBlocked: app in background, defer popup until foreground")
                pendingInstallFail = installFailure
                return false
            }

            // In the foreground the show is launched on the main dispatcher and the activity
            // finishes right away on the returned true.
            CoroutineLauncher.launch(
                component.accessor.lazyInstance(158).value as AppScope,
                (component.accessor.instance(8) as AppDispatchers).main(),
                0,
                ShowInstallFailureBlock(this, installFailure, null, 0.toByte()),
                2
            )
            return true
        }
        return true
    }

    suspend fun showInstallFailureAfterDelay(
        installFailure: InstallFailure
    ) {
        // A failure with isSystemDialog opens the vendor-autolock settings route instead of the
        // snackbar while InstallAttempts.count is at most 2. Because handleIntent increments the
        // count first, a count of 3 or more falls through to the snackbar.
        if (installFailure.isSystemDialog && InstallAttempts.count <= 2) {
            Navigator.open(AppRouter.instance.router(), ":settings/selfservice/vendor-autolock", null, null, 6)
            return
        }

        // If no snackbar can be obtained the first time, the method waits 3000 ms and tries
        // exactly once more, ignoring the second result.
        if (showInstallFailureUi(this)) {
            return
        }
        AppLog.info(TAG, "showInstallFailureUi: immediately showing failure")
        delay(3000L.toDuration(DurationUnit.MILLISECONDS))
        AppLog.info(TAG, "showInstallFailureUi: show after delay")
        showInstallFailureUi(this)
    }

    companion object {
        fun showInstallFailureUi(activity: TransparentActivity): Boolean {
            // CancellationException is rethrown so cancellation of the calling coroutine still
            // propagates; any other failure to get the snackbar is logged and treated as no
            // snackbar.
            val snackbar = try {
                activity.component.accessor.instance(314) as SnackbarBean?
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                AppLog.error(activity.TAG, "showInstallFailureUi: snackbar bean creation failed", e)
                null
            }
            if (snackbar != null) {
                snackbar.setText(TextResource(R.string.self_service_install_failure))
                snackbar.show()
            }
            // The return value reports whether a snackbar was shown, and it decides the single
            // retry in showInstallFailureAfterDelay.
            return snackbar != null
        }

        const val INITIAL_FLAGS: Int = 0
    }
}
