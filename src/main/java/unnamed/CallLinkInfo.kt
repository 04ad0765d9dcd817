package unnamed

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.google.android.material.appbar.AppBarLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import one.me.calllist.ui.callinfo.CallLinkInfoScreen
import one.me.calllist.ui.callinfo.CallLinkInfoScreenNew
import one.me.sdk.arch.Widget

/** An account's call links and their titles, kept in the app's own preferences. */
class CallLinkStore(context: Context, account: LocalAccountId) {
    private val prefs = context.getSharedPreferences("call_links_${account.value}", Context.MODE_PRIVATE)

    fun title(link: String): String? = prefs.getString(link, null)

    fun save(link: String, title: String) = prefs.edit().putString(link, title).apply()
}

enum class CallAction(val title: Int, val section: Int) {
    JOIN(R.string.call_link_action_join, 0),
    SHARE(R.string.call_link_action_share, 1),
}

sealed class CallLinkState {
    object Loading : CallLinkState()

    object Error : CallLinkState()

    class Content(val title: String, val link: String, val actions: List<CallAction>) : CallLinkState()
}

sealed class CallLinkEvent {
    object RequestJoin : CallLinkEvent()

    object Joined : CallLinkEvent()

    class Share(val link: String) : CallLinkEvent()

    class Sent(val count: Int) : CallLinkEvent()
}

/**
 * Loads the link's title from the account's call links (a title the screen is opened with is saved there
 * first); a link with none fails until a retry finds one. Runs the call actions and sends the link to chats.
 */
class CallLinkInfoViewModel(
    private val args: CallLinkInfoScreen.Args,
    private val links: CallLinkStore,
    private val chats: ChatStore,
    private val dispatchers: AppDispatchers,
) : ViewModel() {
    private val mutableState = MutableStateFlow<CallLinkState>(CallLinkState.Loading)
    val state: StateFlow<CallLinkState> = mutableState
    private val mutableEvents = MutableSharedFlow<CallLinkEvent>(extraBufferCapacity = 8)
    val events: Flow<CallLinkEvent> = mutableEvents
    private val scope = MainScope()

    init {
        retry()
    }

    fun retry() {
        mutableState.value = CallLinkState.Loading
        scope.launch {
            val title = withContext(dispatchers.io()) {
                args.title?.let { links.save(args.link, it) }
                links.title(args.link)
            }
            // With recipients the screen sends the link, so it lists no call actions.
            val actions = if (args is RecipientsCallLinkArgs) emptyList() else CallAction.entries
            mutableState.value = if (title == null) CallLinkState.Error else CallLinkState.Content(title, args.link, actions)
        }
    }

    fun onAction(action: CallAction) {
        mutableEvents.tryEmit(if (action == CallAction.JOIN) CallLinkEvent.RequestJoin else CallLinkEvent.Share(args.link))
    }

    /** The permissions are granted: the call is handed to the device's call service, which this project does not hold. */
    fun join() {
        mutableEvents.tryEmit(CallLinkEvent.Joined)
    }

    fun send(chatIds: Set<Long>) {
        scope.launch {
            withContext(dispatchers.io()) { chatIds.forEach { chats.send(it, args.link) } }
            mutableEvents.emit(CallLinkEvent.Sent(chatIds.size))
        }
    }

    override fun onCleared() = scope.cancel()
}

/** The screen's lazily made parts, by number. */
class ScreenLazyInitializer<T>(private val screen: CallLinkInfoScreenNew, private val selector: Byte) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = when (selector.toInt()) {
        1 -> PermissionRequester(screen)
        2 -> Dependencies.account(screen.accountScope).let {
            CallLinkInfoViewModel(CallLinkInfoScreen.parseArgs(screen.args), it.get(254) as CallLinkStore, it.get(8) as ChatStore, it.get(160) as AppDispatchers)
        }
        3 -> screen.context.getSystemService(InputMethodManager::class.java)
        else -> error("no lazy part $selector")
    } as T
}

/** The view-model factory of a screen: makes the model that the creator gives. */
class ScreenViewModelFactory(private val create: () -> ViewModel, @Suppress("UNUSED_PARAMETER") selector: Byte) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.cast(create())!!
    }
}

typealias ScreenDelegateOptions = ScreenDelegateFactory

/** Hides the keyboard when another screen is pushed over the call link screen. */
class RouterChangeListener(private val screen: Controller, private val keyboard: () -> InputMethodManager) :
    ControllerChangeHandler.ControllerChangeListener {
    override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: android.view.ViewGroup, handler: ControllerChangeHandler) {
        val view = screen.view
        if (from === screen && isPush && view != null) keyboard().hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: android.view.ViewGroup, handler: ControllerChangeHandler) = Unit
}

/** Registers the change listener on the screen's router once the screen has one. */
class RouterAttachListener(
    @Suppress("UNUSED_PARAMETER") screen: Controller,
    private val listener: ControllerChangeHandler.ControllerChangeListener,
    @Suppress("UNUSED_PARAMETER") selector: Byte,
) : Controller.LifecycleListener() {
    override fun postContextAvailable(controller: Controller, context: Context) {
        controller.router.addChangeListener(listener)
        controller.removeLifecycleListener(this)
    }
}

/** Runs a call action through the view model. */
class ActionClickHandler(private val screen: CallLinkInfoScreenNew, @Suppress("UNUSED_PARAMETER") selector: Byte) : (CallAction) -> Unit {
    override fun invoke(action: CallAction) = screen.viewModel.onAction(action)
}

/** Copies the link to the clipboard and says so. */
class LinkCardClickListener(private val screen: CallLinkInfoScreenNew, @Suppress("UNUSED_PARAMETER") selector: Byte) : View.OnClickListener {
    override fun onClick(view: View) {
        val link = (screen.viewModel.state.value as? CallLinkState.Content)?.link ?: return
        view.context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(link, link))
        Toast.makeText(view.context, R.string.call_link_copied, Toast.LENGTH_SHORT).show()
    }
}

/** The section of the action at a position, for the section decoration. */
class SectionHeaderProvider(private val screen: CallLinkInfoScreenNew, @Suppress("UNUSED_PARAMETER") selector: Byte) : (Int) -> Int? {
    override fun invoke(position: Int): Int? = screen.actionsAdapter.currentList.getOrNull(position)?.section
}

/** Follows the app bar's offset: lifts the toolbar once the header scrolls and re-clips the picker card. */
class AppBarOffsetListener(private val screen: CallLinkInfoScreenNew, private val offset: Ref.IntRef) :
    AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(appBar: AppBarLayout, verticalOffset: Int) {
        if (offset.element == verticalOffset) return
        offset.element = verticalOffset
        screen.appBarOffset = -verticalOffset
        screen.appBarLifted = verticalOffset != 0
        screen.toolbar.setElevated(screen.appBarLifted)
        screen.updatePickerClip()
    }
}

object LifecycleBoundListeners {
    /** The listener, taken off the app bar when the owner is destroyed. */
    @JvmStatic
    fun <L : AppBarLayout.OnOffsetChangedListener> bind(listener: L, appBar: AppBarLayout, owner: LifecycleOwner): L {
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = appBar.removeOnOffsetChangedListener(listener)
        })
        return listener
    }
}

/** 0: the bottom button's space is kept free below the picker card; 1: the picker card is re-clipped. */
class LayoutChangeHandler(private val screen: CallLinkInfoScreenNew, private val selector: Byte) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
        if (selector.toInt() == 1) return screen.updatePickerClip()
        val button = screen.button
        val params = button.layoutParams as android.view.ViewGroup.MarginLayoutParams
        val space = if (button.isVisible) button.height + params.topMargin + params.bottomMargin else 0
        val cardParams = screen.pickerCard.layoutParams as android.view.ViewGroup.MarginLayoutParams
        if (cardParams.bottomMargin != space) {
            cardParams.bottomMargin = space
            screen.pickerCard.post { screen.pickerCard.requestLayout() }
        }
    }
}

/** The screen's coroutine blocks, by number: 6 paints the screen in the theme, 16 shows the picker's chats. */
class ScreenSuspendBlock<T>(private val owner: Any, @Suppress("UNUSED_PARAMETER") continuation: Any?, private val selector: Byte) :
    suspend (T) -> Unit {
    override suspend fun invoke(value: T) {
        if (selector.toInt() == 16) {
            val picker = owner as RecipientPicker
            picker.chatsWidget()?.show(value as PickerState, picker.viewModel()::toggle)
            return
        }
        val screen = owner as CallLinkInfoScreenNew
        val theme = Themes.provider.forView(screen.titleView)
        screen.titleView.setTextColor(theme.text.primary)
        screen.subtitleView.setTextColor(theme.text.secondary)
        screen.linkView.setTextColor(theme.accent)
        screen.linkCard.background = CallLinkInfoScreenNew.createCardBackground(theme)
        screen.pickerCard.background = CallLinkInfoScreenNew.createCardBackground(theme)
    }
}

object ViewScopes {
    /** Runs the block in a scope that lives while the view is attached to a window. */
    @JvmStatic
    fun launchWhileAttached(block: suspend (CoroutineScope) -> Unit, view: View) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            private var scope: CoroutineScope? = null

            override fun onViewAttachedToWindow(v: View) {
                scope = MainScope().also { it.launch { block(this) } }
            }

            override fun onViewDetachedFromWindow(v: View) {
                scope?.cancel()
                scope = null
            }
        })
    }
}

/** The link of a loaded link, null before. */
class StateFlowMapper(state: Flow<CallLinkState>, @Suppress("UNUSED_PARAMETER") selector: Byte) :
    Flow<String?> by state.map({ (it as? CallLinkState.Content)?.link })

class CombineTransform(@Suppress("UNUSED_PARAMETER") arity: Int, @Suppress("UNUSED_PARAMETER") continuation: Any?, @Suppress("UNUSED_PARAMETER") selector: Byte) :
    suspend (String?, Set<Long>) -> Pair<String?, Set<Long>> {
    override suspend fun invoke(link: String?, selected: Set<Long>) = Pair(link, selected)
}

/** The screen's collectors, by number: 0 its events, 1 its state, 2 its link with the picked chats (the bottom button). */
class ScreenStateHandler<T>(@Suppress("UNUSED_PARAMETER") continuation: Any?, private val screen: CallLinkInfoScreenNew, private val selector: Byte) :
    suspend (T) -> Unit {
    override suspend fun invoke(value: T) {
        when (selector.toInt()) {
            0 -> onEvent(value as CallLinkEvent)
            1 -> onState(value as CallLinkState)
            else -> {
                @Suppress("UNCHECKED_CAST")
                val pair = value as Pair<String?, Set<Long>>
                val (link, selected) = pair
                screen.button.isVisible = link != null && selected.isNotEmpty()
                screen.button.text = screen.context.getString(R.string.call_link_send, selected.size)
                screen.button.setOnClickListener { screen.viewModel.send(selected) }
            }
        }
    }

    private fun onEvent(event: CallLinkEvent) {
        val context = screen.context
        when (event) {
            CallLinkEvent.RequestJoin ->
                screen.permissionRequester.value.request(156, PermissionHelper.REQUIRED_PERMISSIONS) { screen.viewModel.join() }
            CallLinkEvent.Joined -> Toast.makeText(context, R.string.call_link_joining, Toast.LENGTH_SHORT).show()
            is CallLinkEvent.Share -> context.startActivity(
                Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, event.link), null)
            )
            is CallLinkEvent.Sent ->
                Toast.makeText(context, context.getString(R.string.call_link_sent, event.count), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onState(state: CallLinkState) {
        screen.loadingView.isVisible = state == CallLinkState.Loading
        screen.errorView.isVisible = state == CallLinkState.Error
        if (state == CallLinkState.Error) {
            screen.errorView.setButton(screen.context.getString(R.string.call_link_retry)) { screen.viewModel.retry() }
        }
        if (state is CallLinkState.Content) {
            screen.iconView.text = state.title.take(1).uppercase()
            screen.titleView.text = state.title
            screen.subtitleView.setText(R.string.call_link_subtitle)
            screen.linkView.text = state.link
            screen.actionsAdapter.submitList(state.actions)
            screen.actionList.isVisible = state.actions.isNotEmpty()
        }
    }
}

/** A run of the permission request that is waiting for its answer. */
fun interface PendingRequest {
    fun retry()
}

/** Asks for permissions for an action, and runs it once they are granted. */
class PermissionRequester(private val screen: Widget) {
    private class Waiting(val permissions: Array<String>, val action: () -> Unit)

    private val waiting = HashMap<Int, Waiting>()

    fun request(requestCode: Int, permissions: Array<String>, action: () -> Unit) {
        if (granted(permissions)) return action()
        waiting[requestCode] = Waiting(permissions, action)
        PermissionHelpers.lazyHelper().value.pendingRequests[PermissionHelper.key(permissions)] =
            PendingRequest { screen.requestPermissions(permissions, requestCode) }
        screen.requestPermissions(permissions, requestCode)
    }

    /** Whether the answer was to this requester's request and granted it all, so that the action ran. */
    fun handlePermissionsResult(grantResults: IntArray, requestCode: Int): Boolean {
        if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) return false
        return run(requestCode)
    }

    /** The user came back from a screen that may have granted the permissions. */
    fun handleResult(requestCode: Int) {
        val request = waiting[requestCode] ?: return
        if (granted(request.permissions)) run(requestCode)
    }

    private fun run(requestCode: Int): Boolean {
        val request = waiting.remove(requestCode) ?: return false
        PermissionHelpers.lazyHelper().value.pendingRequests.remove(PermissionHelper.key(request.permissions))
        request.action()
        return true
    }

    private fun granted(permissions: Array<String>) =
        permissions.all { ContextCompat.checkSelfPermission(screen.context, it) == PackageManager.PERMISSION_GRANTED }
}

class PermissionIcon(val resId: Int)

/** Shows the permission dialogs over the screen. */
class PermissionDialogHost(private val screen: Widget, @Suppress("UNUSED_PARAMETER") selector: Byte) {
    fun showDenied(title: Int, message: Int, icon: PermissionIcon) {
        AlertDialog.Builder(screen.context).setIcon(icon.resId).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, null).show()
    }
}

/** The permission requests waiting for an answer, by their sorted permissions, and the denial dialog. */
class PermissionHelper {
    val pendingRequests = HashMap<String, PendingRequest>()

    /**
     * An answer with no results is an interrupted request, which may be asked again: true. A denial of a
     * required permission shows the dialog.
     */
    fun handleDenied(
        host: PermissionDialogHost,
        permissions: Array<String>,
        grantResults: IntArray,
        required: Array<String>,
        title: Int,
        message: Int,
        icon: PermissionIcon,
    ): Boolean {
        if (grantResults.isEmpty()) return true
        if (permissions.indices.any { permissions[it] in required && grantResults.getOrNull(it) != PackageManager.PERMISSION_GRANTED }) {
            host.showDenied(title, message, icon)
        }
        return false
    }

    companion object {
        @JvmField
        val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO)

        fun key(permissions: Array<String>): String = permissions.sortedArray().contentToString()
    }
}

object PermissionHelpers {
    private val helper = lazy { PermissionHelper() }

    @JvmStatic
    fun lazyHelper(): Lazy<PermissionHelper> = helper
}
