package unnamed

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.telephony.PhoneNumberUtils
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import one.me.sdk.arch.Widget

typealias AccountScope = AccountScopeHolder

typealias ArgumentDelegate<T> = BundleArgument<T>

typealias OneMeButtonSize = ButtonSize

typealias OneMeButtonStyle = ButtonAppearance

typealias ProviderWrapper = LambdaViewModelFactory

/** The header's height mode: the header style under the call-out screen's name. */
typealias MediaKeyboardMode = HeaderStyle

/** A call-out confirmation as the login flow hands it on: how long to wait (ms), its track, how often to ask (ms). */
data class CallOutData(val timeOut: Long, val trackId: String, val pollingInterval: Int)

/** An activity that hands results back to the listeners it holds. */
interface HostActivity {
    val resultListeners: MutableCollection<ResultListener>
}

/** The request code under which a screen awaits a result. */
class ResultHolder(val requestCode: Int)

/** The call-out confirmations that have come in, by track id: the local stand-in for the server's answer. */
class ConfirmationSource(context: Context) {
    private val prefs = context.getSharedPreferences("call_out_confirmations", Context.MODE_PRIVATE)

    fun isConfirmed(trackId: String): Boolean = prefs.getBoolean(trackId, false)
}

/**
 * Waits for the user's call: polls the confirmation source at the call's interval until it is
 * confirmed (done) or the time is out (the retry state, in which polling has stopped).
 */
class ConfirmPhoneCallOutViewModel(private val source: ConfirmationSource) : ViewModel() {
    val callDataRef = AtomicReference<CallOutData?>()
    val callNumberRef = AtomicReference<String?>()
    private var phone = ""
    private val done = MutableStateFlow(false)
    private val retry = MutableStateFlow(false)
    private val callNumber = MutableStateFlow("")
    private val description = MutableStateFlow(TextResource(R.string.screen_confirm_phone_call_out_message))
    val doneFlow: Flow<Boolean> = done
    val isVisibleRetryButtonView: Flow<Boolean> = retry
    val callNumberFlow: Flow<String> = callNumber
    val editableDescriptionTextFlow: Flow<TextResource> = description

    /** Each slot cancels the job it held when it is given another. */
    val firstJobHolder: ReadWriteProperty<Any?, Job?> = Delegates.observable(null) { _, old, _ -> old?.cancel() }
    val secondJobHolder: ReadWriteProperty<Any?, Job?> = Delegates.observable(null) { _, old, _ -> old?.cancel() }
    private var pollingJob: Job? by firstJobHolder
    private var timeoutJob: Job? by secondJobHolder
    private var job: Job? = null
    private val scope = MainScope()

    fun currentJob(): Job? = job

    override fun onCleared() = scope.cancel()

    fun formatPhone(phone: String): String = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().country) ?: phone

    fun startConfirmation(data: CallOutData, phone: String, number: String) {
        callDataRef.set(data)
        callNumberRef.set(number)
        this.phone = phone
        callNumber.value = number
        if (done.value) return
        retry.value = false
        description.value = TextResource(R.string.screen_confirm_phone_call_out_message)
        job?.cancel()
        job = scope.launch {
            pollingJob = launch {
                while (true) {
                    delay(data.pollingInterval.toLong())
                    if (source.isConfirmed(data.trackId)) {
                        done.value = true
                        job?.cancel()
                    }
                }
            }
            timeoutJob = launch {
                delay(data.timeOut)
                pollingJob?.cancel()
                retry.value = true
                description.value = TextResource(R.string.screen_confirm_phone_call_out_timeout)
            }
        }
    }

    fun onCallClick(widget: Widget) {
        val number = callNumberRef.get() ?: return
        if (retry.value) {
            startConfirmation(callDataRef.get() ?: return, phone, number)
        } else {
            widget.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)))
        }
    }

    companion object {
        @JvmField
        val delegatedProperties: Array<KProperty<*>> =
            arrayOf(ConfirmPhoneCallOutViewModel::pollingJob, ConfirmPhoneCallOutViewModel::timeoutJob)
    }
}

private fun Widget.callOutViewModel() = ViewModelProvider(this)[ConfirmPhoneCallOutViewModel::class.java]

/** The confirmation screen's providers: its view model (0). */
class ScreenProvider(private val widget: Widget, private val selector: Int) : () -> Any {
    override fun invoke(): Any = when (selector) {
        0 -> ConfirmPhoneCallOutViewModel(ConfirmationSource(widget.applicationContext!!))
        else -> throw IllegalArgumentException("no provider $selector")
    }
}

/** The confirmation screen's call button (23): dials the number, or retries in the retry state. */
class ScreenClickListener(private val widget: Widget, @Suppress("UNUSED_PARAMETER") selector: Int) : (View) -> Unit {
    override fun invoke(view: View) = widget.callOutViewModel().onCallClick(widget)
}

/**
 * The confirmation screen's collectors: done moves on (0), the retry state labels the button (1),
 * the call number goes into the hint (2), the description into the message (3).
 */
class ScreenFlowCollector<T>(@Suppress("UNUSED_PARAMETER") continuation: Any?, private val widget: Widget, private val selector: Int) :
    suspend (T) -> Unit {
    override suspend fun invoke(value: T) {
        val view = widget.view ?: return
        when (selector) {
            0 -> if (value == true) widget.router.popController(widget)
            1 -> view.requireViewById<OneMeButton>(R.id.callButtonView).setLabel(
                view.context.getText(if (value == true) R.string.screen_confirm_phone_call_out_retry else R.string.screen_confirm_phone_call_out_call),
            )
            2 -> view.requireViewById<TextView>(R.id.hintTextView).text =
                view.context.getString(R.string.screen_confirm_phone_call_out_hint, value)
            3 -> view.requireViewById<TextView>(R.id.messageTextView).text = (value as TextResource).resolve(view)
        }
    }
}

/** The confirmation screen's view-bound work (18): paints the column in the current theme's colours. */
class ScreenViewJob(private val widget: Widget, @Suppress("UNUSED_PARAMETER") continuation: Any?, @Suppress("UNUSED_PARAMETER") selector: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val view = widget.view ?: return
        val colors = ThemeProvider.of(view)
        view.setBackgroundColor(colors.surface)
        view.requireViewById<TextView>(R.id.titleTextView).setTextColor(colors.text.primary)
        view.requireViewById<TextView>(R.id.messageTextView).setTextColor(colors.text.secondary)
        view.requireViewById<TextView>(R.id.hintTextView).setTextColor(colors.text.hint)
    }
}

/** The header's back action: the screen's callback (20) closes the screen. */
class MediaKeyboardConfig(icon: Drawable?, callback: ScreenCallback) :
    ToolbarLeftAction(icon, { callback.widget.router.popController(callback.widget) })

object TextAppearances {
    @JvmField val titleStyle = TextStyles.headline
    @JvmField val bodyStyle = TextStyles.body
    @JvmField val hintStyle = TextStyles.caption

    @JvmStatic
    fun applyTo(style: TextStyle, view: TextView) = TextStyles.apply(style, view)
}

object ViewHelpers {
    /** Runs the job each time the view is attached, until it is detached. */
    @JvmStatic
    fun bindJob(job: suspend (CoroutineScope) -> Unit, view: View) = ViewScopes.launchWhileAttached(job, view)
}
