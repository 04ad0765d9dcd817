package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.math.roundToInt
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import one.me.sdk.arch.Widget
import one.me.sdk.bottomsheet.BottomSheetWidget
import one.me.selfservice.ui.installs.RequestPackageInstallsDialog
import one.me.selfservice.ui.update.UpdateRationaleDialog
import one.me.selfservice.ui.vendorautolock.VendorAutolockRationaleDialog

/** A sheet's one-off events: kept until the sheet collects them. */
class EventFlow<T>(private val channel: Channel<T> = Channel(Channel.UNLIMITED)) : Flow<T> by channel.receiveAsFlow() {
    fun send(event: T) {
        channel.trySend(event)
    }
}

enum class InstallsNavigationEvent {
    OPEN_SETTINGS,
    CLOSE,
    PERMISSION_GRANTED,
}

/** Asks the sheet to start the settings screen of the intent. */
class OpenSettingsEvent(val intent: Intent)

/** Asks the sheet to close. */
class AutolockCloseEvent private constructor() {
    companion object {
        @JvmField
        val INSTANCE = AutolockCloseEvent()
    }
}

enum class PermissionFeature {
    VENDOR_AUTOLOCK,
}

/** The system setting where the user lets this app install apps. */
fun installSourcesIntent(context: Context): Intent =
    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))

/** Whether the app may install packages, as the package manager says, and the self-service features' on/off states. */
class PermissionsController(private val context: Context) {
    private var granted = context.packageManager.canRequestPackageInstalls()
    val grantedState = CurrentValue { granted }

    fun refresh() {
        granted = context.packageManager.canRequestPackageInstalls()
    }

    fun enableFeature(feature: PermissionFeature, enabled: Boolean) = setFeatureState(feature, enabled)

    fun setFeatureState(feature: PermissionFeature, enabled: Boolean) =
        context.getSharedPreferences(SELF_SERVICE_PREFS, Context.MODE_PRIVATE).edit().putBoolean(feature.name, enabled).apply()
}

/** The vendor's screen for letting the app start and install in the background, where this device has one. */
object VendorSettings {
    private val screens = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
    )

    @JvmStatic
    fun autolockSettingsIntent(context: Context): Intent? =
        screens.map { Intent().setComponent(it) }.firstOrNull { context.packageManager.resolveActivity(it, 0) != null }
}

/** A self-service sheet's texts, events and permissions. */
abstract class SelfServiceSheetViewModel<E>(val context: Context, val tag: String, title: Int, message: Int, primary: Int, secondary: Int) : ViewModel() {
    val titleText = MutableStateFlow(TextResource(title))
    val messageText = MutableStateFlow(TextResource(message))
    val primaryButtonText = MutableStateFlow(TextResource(primary))
    val secondaryButtonText = MutableStateFlow(TextResource(secondary))
    val navigationEventFlow = EventFlow<E>()
    val permissionsController = lazy { PermissionsController(context) }
}

class RequestPackageInstallsViewModel(context: Context) : SelfServiceSheetViewModel<InstallsNavigationEvent>(
    context, "RequestPackageInstalls", R.string.self_service_installs_title, R.string.self_service_installs_message,
    R.string.self_service_open_settings, R.string.self_service_not_now,
)

class UpdateRationaleViewModel(context: Context) : SelfServiceSheetViewModel<Any>(
    context, "UpdateRationale", R.string.self_service_update_title, R.string.self_service_update_message,
    R.string.self_service_allow, R.string.self_service_not_now,
) {
    fun reportClose(reason: Int) = StatsReporter.report(StatsTracker, "self_service_update_rationale_close", mapOf("reason" to reason), null, 4)

    fun onInstallPermissionGranted() {
        StatsReporter.report(StatsTracker, "self_service_install_permission_granted", emptyMap(), null, 4)
        navigationEventFlow.send(AutolockCloseEvent.INSTANCE)
    }
}

class VendorAutolockViewModel(context: Context) : SelfServiceSheetViewModel<Any>(
    context, "VendorAutolock", R.string.self_service_vendor_autolock_title, 0,
    R.string.self_service_open_settings, R.string.self_service_not_now,
) {
    /** Opens the vendor's settings; where there are none, closes and turns the feature off. */
    fun openSettings() {
        val intent = VendorSettings.autolockSettingsIntent(context)
        if (intent != null) {
            navigationEventFlow.send(OpenSettingsEvent(intent))
        } else {
            navigationEventFlow.send(AutolockCloseEvent.INSTANCE)
            permissionsController.value.setFeatureState(PermissionFeature.VENDOR_AUTOLOCK, false)
        }
    }
}

/** The sheet a view model is made for. */
class RationaleOwnerProducer(private val widget: Widget, @Suppress("UNUSED_PARAMETER") selector: Byte) : () -> Widget {
    override fun invoke(): Widget = widget
}

typealias RequestInstallsOwnerProducer = RationaleOwnerProducer

/** Makes the view model of the owner's sheet: update (10), vendor auto-lock (13), install permission (18). */
class RationaleFactoryProducer(private val owner: () -> Widget, private val selector: Byte) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val context = owner().context.applicationContext
            return when (selector.toInt()) {
                10 -> UpdateRationaleViewModel(context)
                13 -> VendorAutolockViewModel(context)
                else -> RequestPackageInstallsViewModel(context)
            } as T
        }
    }
}

typealias RequestInstallsFactoryProducer = RationaleFactoryProducer

/** The install-permission sheet's buttons: open the setting (0) or close (1). */
class RequestInstallsClickListener(private val dialog: RequestPackageInstallsDialog, private val selector: Byte) : (View) -> Unit {
    override fun invoke(view: View) = dialog.getInstallsViewModel().navigationEventFlow
        .send(if (selector == 0.toByte()) InstallsNavigationEvent.OPEN_SETTINGS else InstallsNavigationEvent.CLOSE)
}

class RequestInstallsEventCollector(@Suppress("UNUSED_PARAMETER") continuation: Any?, private val dialog: RequestPackageInstallsDialog, @Suppress("UNUSED_PARAMETER") selector: Byte) :
    suspend (InstallsNavigationEvent) -> Unit {
    override suspend fun invoke(event: InstallsNavigationEvent) {
        if (event == InstallsNavigationEvent.OPEN_SETTINGS) dialog.startActivityForResult(installSourcesIntent(dialog.context), 77777) else dialog.dismiss()
    }
}

/** The update sheet's buttons: ask for the install permission (0) or close (1). */
class UpdateRationaleClickListener(private val dialog: UpdateRationaleDialog, private val selector: Byte) : (View) -> Unit {
    override fun invoke(view: View) {
        val viewModel = dialog.getRationaleViewModel()
        viewModel.navigationEventFlow.send(if (selector == 0.toByte()) OpenSettingsEvent(installSourcesIntent(viewModel.context)) else AutolockCloseEvent.INSTANCE)
    }
}

/** The vendor sheet's buttons: open the vendor's settings (0) or close (1). */
class AutolockClickListener(private val dialog: VendorAutolockRationaleDialog, private val selector: Byte) : (View) -> Unit {
    override fun invoke(view: View) {
        val viewModel = dialog.getAutolockViewModel()
        if (selector == 0.toByte()) viewModel.openSettings() else viewModel.navigationEventFlow.send(AutolockCloseEvent.INSTANCE)
    }
}

/** Starts a sheet's settings event for its result, update (0: 26032025) or vendor (5: 200); any other event closes the sheet. */
class RationaleEventCollector(@Suppress("UNUSED_PARAMETER") continuation: Any?, private val sheet: BottomSheetWidget, private val selector: Byte) :
    suspend (Any) -> Unit {
    override suspend fun invoke(event: Any) {
        if (event is OpenSettingsEvent) sheet.startActivityForResult(event.intent, if (selector == 0.toByte()) 26032025 else 200) else sheet.dismiss()
    }
}

enum class ThemeColor {
    PRIMARY;

    fun of(context: Context): Int = ThemeProvider.of(context).accent
}

/** The logo's side, 64 dp, for its width (20) and height (21). */
class LogoSizeProvider(@Suppress("UNUSED_PARAMETER") selector: Byte) : () -> Int {
    override fun invoke(): Int = (64 * AppResources.get().displayMetrics.density).roundToInt()
}

/** The drawable in a theme colour, at the given size. */
class TintedDrawable(
    drawable: Drawable,
    color: ThemeColor,
    context: Context,
    width: () -> Int,
    height: () -> Int,
    @Suppress("UNUSED_PARAMETER") mask: Int,
) : DrawableWrapper(drawable) {
    private val intrinsicWidth = width()
    private val intrinsicHeight = height()

    init {
        drawable.setTint(color.of(context))
    }

    override fun getIntrinsicWidth(): Int = intrinsicWidth

    override fun getIntrinsicHeight(): Int = intrinsicHeight
}

object LogHelpers {
    @JvmStatic
    fun logWithValue(prefix: String, value: Any?, logger: Logger, level: LogLevel, tag: String) = logger.log(level, tag, prefix + value)
}
