package unnamed

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.ViewModel
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import one.me.calllist.ui.callinfo.CallLinkInfoScreen
import one.me.chats.picker.chats.PickerChatsTabWidget
import one.me.sdk.arch.Widget
import org.json.JSONArray
import org.json.JSONObject

/** Call link arguments whose link is to be sent to recipients picked from the chats. */
class RecipientsCallLinkArgs(id: Long?, link: String, title: String?) : CallLinkInfoScreen.Args(id, link, title)

class Chat(val id: Long, val title: String, val forwardable: Boolean)

enum class ChatFilter {
    FORWARDABLE;

    fun accepts(chat: Chat): Boolean = chat.forwardable
}

/** An account's chats and the messages sent to them, kept in the app's own preferences. */
class ChatStore(context: Context, account: LocalAccountId) : CookieProvider {
    private val prefs = context.getSharedPreferences("chats_${account.value}", Context.MODE_PRIVATE)

    fun chats(): List<Chat> = JSONArray(prefs.getString("chats", "[]")).let { array ->
        List(array.length()) { array.getJSONObject(it).run { Chat(getLong("id"), getString("title"), getBoolean("forwardable")) } }
    }

    fun save(chat: Chat) {
        val chats = chats().filter { it.id != chat.id } + chat
        val array = JSONArray(chats.map { JSONObject().put("id", it.id).put("title", it.title).put("forwardable", it.forwardable) })
        prefs.edit().putString("chats", array.toString()).apply()
    }

    fun messages(chatId: Long): List<String> =
        JSONArray(prefs.getString("messages_$chatId", "[]")).let { array -> List(array.length()) { array.getString(it) } }

    fun send(chatId: Long, text: String) {
        prefs.edit().putString("messages_$chatId", JSONArray(messages(chatId) + text).toString()).apply()
    }
}

/** The picker's dependencies by number: the account's chats (8) and the app's dispatchers (160). */
class PickerDependencies(val chats: Lazy<Any>, val dispatchers: Lazy<Any>, @Suppress("UNUSED_PARAMETER") mask: Int = 0)

/** Gives the picker's view model its sources. */
class PickerArgsProvider(private val dependencies: PickerDependencies, @Suppress("UNUSED_PARAMETER") selector: Byte) :
    () -> Pair<ChatStore, AppDispatchers> {
    override fun invoke() = Pair(dependencies.chats.value as ChatStore, dependencies.dispatchers.value as AppDispatchers)
}

class PickerViewModelCreator(
    @Suppress("UNUSED_PARAMETER") picker: RecipientPicker,
    private val sources: PickerArgsProvider,
    @Suppress("UNUSED_PARAMETER") selector: Byte,
) : () -> ViewModel {
    override fun invoke(): ViewModel = sources().let { (chats, dispatchers) -> RecipientPickerViewModel(chats, dispatchers) }
}

typealias PickerViewModelFactory = ScreenViewModelFactory

class PickerState(val chats: List<Chat>, val selected: Set<Long>)

enum class PickerEvent { CLEAR_SEARCH }

/** The chats matching the typed query, and the ones picked; picking from a search result clears the search. */
class RecipientPickerViewModel(private val store: ChatStore, dispatchers: AppDispatchers) : ViewModel() {
    private val query = MutableStateFlow("")
    val selectedChats = MutableStateFlow<Set<Long>>(emptySet())
    val events = MutableSharedFlow<PickerEvent>(extraBufferCapacity = 1)
    val state: Flow<PickerState> = combine(query, selectedChats) { text, selected ->
        PickerState(store.chats().filter { it.title.contains(text.trim(), ignoreCase = true) }, selected)
    }.flowOn(dispatchers.io())

    fun search(text: String) {
        query.value = text
    }

    fun toggle(chatId: Long) {
        selectedChats.value = selectedChats.value.let { if (chatId in it) it - chatId else it + chatId }
        if (query.value.isNotEmpty()) events.tryEmit(PickerEvent.CLEAR_SEARCH)
    }
}

/** The recipients picker of the call link screen: its search field, its chats router and its view model. */
class RecipientPicker {
    lateinit var host: Widget
    lateinit var searchHint: TextResource
    lateinit var callback: PickerSelectionCallback
    lateinit var scopeHolder: AccountScopeHolder
    lateinit var viewModelLazy: Lazy<RecipientPickerViewModel>
    var searchView: SearchInputView? = null
    var pickerContainer: ChangeHandlerFrameLayout? = null
    var selectionJob: Job? = null

    fun viewModel(): RecipientPickerViewModel = viewModelLazy.value

    /** The chats widget that the picker's child router shows. */
    fun chatsWidget(): PickerChatsTabWidget? = pickerContainer?.let { container ->
        host.getChildRouter(container).backstack.lastOrNull()?.controller as? PickerChatsTabWidget
    }
}

/** Told when the picker's search gets focus: the screen collapses its app bar to give the chats room. */
class PickerSelectionCallback(private val screen: one.me.calllist.ui.callinfo.CallLinkInfoScreenNew, @Suppress("UNUSED_PARAMETER") selector: Byte) {
    fun onSearchFocused() = screen.appBarLayout.setExpanded(false, true)
}

class PickerFocusListener(private val picker: RecipientPicker, @Suppress("UNUSED_PARAMETER") selector: Byte) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) picker.callback.onSearchFocused()
    }
}

/** Typing filters the chats. */
class PickerTextWatcher(private val picker: RecipientPicker, @Suppress("UNUSED_PARAMETER") selector: Byte) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) = picker.viewModel().search(s.toString())
}

/** The clear button empties the search field, and so the filter. */
class SearchClearAction(
    @Suppress("UNUSED_PARAMETER") picker: RecipientPicker,
    private val searchView: SearchInputView,
    @Suppress("UNUSED_PARAMETER") selector: Byte,
) : () -> Unit {
    override fun invoke() = searchView.input.setText("")
}

class PickerEventHandler(private val picker: RecipientPicker, @Suppress("UNUSED_PARAMETER") continuation: Any?, @Suppress("UNUSED_PARAMETER") selector: Byte) :
    suspend (PickerEvent) -> Unit {
    override suspend fun invoke(event: PickerEvent) {
        if (event == PickerEvent.CLEAR_SEARCH) picker.searchView?.input?.setText("")
    }
}

class SelectedChatsFlow(flow: Flow<Set<Long>>, @Suppress("UNUSED_PARAMETER") mask: Byte) : Flow<Set<Long>> by flow
