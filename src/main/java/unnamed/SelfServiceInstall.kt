package unnamed

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.snackbar.Snackbar
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import one.me.selfservice.ui.TransparentActivity
import one.me.selfservice.ui.vendorautolock.VendorAutolockRationaleDialog

/** An activity started by the system on the app's behalf, over whatever is on screen. */
open class ChildActivity : AppCompatActivity()

typealias LogWriter = Logger

/** A launched coroutine, to which a handler for its end can be added. */
class LaunchedJob(private val job: Job) {
    fun addCompletionHandler(handler: (Throwable?) -> Unit) = job.invokeOnCompletion(handler)
}

object CoroutineLauncher {
    @JvmStatic
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        @Suppress("UNUSED_PARAMETER") start: Int,
        block: suspend (CoroutineScope) -> Unit,
        @Suppress("UNUSED_PARAMETER") mask: Int,
    ): LaunchedJob = LaunchedJob(scope.launch(context ?: EmptyCoroutineContext) { block(this) })
}

/** The app's scope: coroutines in it outlive the screen that starts them. */
object AppScope : CoroutineScope by MainScope()

object BundleUtils {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun <T : Parcelable> getParcelableCompat(bundle: Bundle, key: String, type: Class<T>): T? =
        if (Build.VERSION.SDK_INT >= 33) bundle.getParcelable(key, type) else type.cast(bundle.getParcelable(key))
}

object IntentSafety {
    /** Reads the extras up front; extras that can't be read (a foreign or broken parcel) are dropped. */
    @JvmStatic
    fun sanitize(intent: Intent?) {
        try {
            intent?.extras?.size()
        } catch (e: RuntimeException) {
            intent?.replaceExtras(null as Bundle?)
        }
    }
}

/** A failed install: the installer's message and status, and whether the system itself blocked it. */
data class InstallFailure(val message: String?, val status: Int, val isSystemDialog: Boolean) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(message)
        dest.writeInt(status)
        dest.writeInt(if (isSystemDialog) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InstallFailure> {
            override fun createFromParcel(source: Parcel) = InstallFailure(source.readString(), source.readInt(), source.readInt() == 1)

            override fun newArray(size: Int) = arrayOfNulls<InstallFailure>(size)
        }
    }
}

object InstallFailures {
    /** The failure an installer status stands for: none for success and user action; an abort only when the system blocked it. */
    @JvmStatic
    fun fromStatus(status: Int, message: String?): InstallFailure? {
        val unknownSource = message != null && message.contains("unknown source", ignoreCase = true)
        return if (status == -1 || status == 0 || (status == 3 && !unknownSource)) null else InstallFailure(message, status, unknownSource)
    }
}

/** Install failures counted since the program started. */
object InstallAttempts {
    @JvmField
    var count = 0
}

enum class InstallOutcome {
    USER_ABORTED,
    VENDOR_BLOCKED,
    FAILED,
}

/** An installer status as the install view model gets it. */
class InstallStatusEvent(@Suppress("UNUSED_PARAMETER") mask: Byte, val status: Int, val message: String?, val extras: Bundle?) {
    override fun toString(): String = "InstallStatusEvent(status=$status, message=$message, extras=$extras)"
}

/** The app's statistics: each event goes to the app log. */
object StatsTracker {
    fun track(event: String, params: Map<String, Any?>) = AppLog.info("Stats", "$event $params")
}

object Analytics {
    fun tracker(): StatsTracker = StatsTracker
}

object StatsReporter {
    @JvmStatic
    fun report(tracker: StatsTracker, event: String, params: Map<String, Any?>, @Suppress("UNUSED_PARAMETER") extra: Any?, @Suppress("UNUSED_PARAMETER") mask: Int) =
        tracker.track(event, params)
}

/** A value read anew each time. */
class CurrentValue<T>(private val read: () -> T) {
    fun current(): T = read()
}

/** The self-service settings, kept where the app keeps them. */
class ServerConfig(context: Context) {
    private val prefs = context.getSharedPreferences(SELF_SERVICE_PREFS, Context.MODE_PRIVATE)
    val fixInvalidInstallStatus = CurrentValue { prefs.getBoolean("fixInvalidInstallStatus", false) }
}

const val SELF_SERVICE_PREFS = "self_service"

/** The marker that the code starting an install leaves until its result is reported. */
class InstallMarkers(context: Context) {
    val prefs = context.getSharedPreferences(SELF_SERVICE_PREFS, Context.MODE_PRIVATE)

    fun pending(): String? = prefs.getString(KEY, null)

    companion object {
        const val KEY = "pending_install_marker"
    }
}

/** Counts and reports the package installer's statuses. */
class SelfServiceInstallViewModel(val app: Application) : ViewModel() {
    val tag = "SelfServiceInstall"
    val hideCount = AtomicInteger()
    val abortHidden = AtomicBoolean()
    val invalidFixRunning = AtomicBoolean()
    val installMarkers = InstallMarkers(app)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun analytics(): Analytics = Analytics

    fun serverConfig(): ServerConfig = ServerConfig(app)

    fun reportInstallResult(outcome: InstallOutcome, event: InstallStatusEvent, marker: String) {
        val params = mapOf("result" to outcome.name, "status" to event.status, "marker" to marker)
        StatsReporter.report(Analytics.tracker(), "self_service_install_result", params, null, 4)
        installMarkers.prefs.edit().remove(InstallMarkers.KEY).apply()
    }

    override fun onCleared() = scope.cancel()
}

/** Makes the install view model of the activity. */
class ActivityScopedFactory(private val activity: ChildActivity, @Suppress("UNUSED_PARAMETER") selector: Byte) : () -> Any {
    override fun invoke(): Any = ViewModelProvider(activity, viewModelFactory { initializer { SelfServiceInstallViewModel(activity.application) } })
        .get(SelfServiceInstallViewModel::class.java)
}

/** The fix for an invalid install: abandons the app's open installer sessions, so the next install starts anew. */
class ControllerTasks(private val viewModel: SelfServiceInstallViewModel, @Suppress("UNUSED_PARAMETER") continuation: Any?, @Suppress("UNUSED_PARAMETER") selector: Byte) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val installer = viewModel.app.packageManager.packageInstaller
        installer.mySessions.forEach { installer.abandonSession(it.sessionId) }
    }
}

/** Lets the next invalid status run the fix again. */
class ControllerCallbacks(private val viewModel: SelfServiceInstallViewModel, @Suppress("UNUSED_PARAMETER") selector: Byte) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) = viewModel.invalidFixRunning.set(false)
}

/** Shows the failure, after the activity has parked it (1) or at once (0). */
class ShowInstallFailureBlock(
    private val activity: TransparentActivity,
    private val failure: InstallFailure,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
    @Suppress("UNUSED_PARAMETER") selector: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.showInstallFailureAfterDelay(failure)
}

/** Finishes the activity once its parked failure has been shown. */
class CompletionCallbacks(private val activity: TransparentActivity, @Suppress("UNUSED_PARAMETER") selector: Byte) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) = activity.finish()
}

/** A snackbar over the launcher activity's screen; made only while that activity is alive. */
class SnackbarBean(private val view: View) {
    private var text: CharSequence = ""

    fun setText(text: TextResource) {
        this.text = text.resolve(view)
    }

    fun show() = Snackbar.make(view, text, Snackbar.LENGTH_LONG).show()

    companion object {
        fun onLauncher(): SnackbarBean {
            val activity = AppRouter.instance.router().activity
            check(activity != null && !activity.isFinishing && !activity.isDestroyed) { "no launcher activity to show on" }
            return SnackbarBean(activity.requireViewById<View>(android.R.id.content))
        }
    }
}

/** The self-service component's registry, filled here. */
class SelfServiceComponent {
    val accessor = Dependencies().apply {
        put(158) { AppScope }
        put(8) { AppDispatchers() }
        put(314) { SnackbarBean.onLauncher() }
    }
}

class ComponentFactory(@Suppress("UNUSED_PARAMETER") selector: Byte) : () -> Any {
    override fun invoke(): Any = SelfServiceComponent()
}

/** Opens the app's screens by route on a router. */
object Navigator {
    @JvmStatic
    fun open(router: Router, route: String, args: Bundle?, @Suppress("UNUSED_PARAMETER") options: Any?, @Suppress("UNUSED_PARAMETER") mask: Int) {
        val screen = when (route) {
            ":settings/selfservice/vendor-autolock" -> VendorAutolockRationaleDialog(args ?: Bundle())
            else -> throw IllegalArgumentException("no screen for $route")
        }
        router.pushController(RouterTransaction.with(screen))
    }
}
