package unnamed

import android.content.Context
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModel
import java.util.function.Supplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

typealias AccountScopeComponent = AccountScopeHolder

typealias ContainerSize = HeaderStyle

typealias NavigationConfig = ToolbarLeftAction

typealias Logging = AppLog

/** The app's debug settings are its log's. */
typealias DebugConfig = AppLog

/** The account's feature switches, kept in its preferences; off until switched on. */
class FeatureToggles(account: LocalAccountId) {
    private val prefs = AppResources.app.getSharedPreferences("features_${account.value}", Context.MODE_PRIVATE)

    /** Whether pages in the app's web views may open and close windows by script. */
    fun webViewFlag(): Supplier<Boolean> = Supplier { prefs.getBoolean("webview_windows", false) }
}

/** The web views' cookie store: the account's object under key 8 (ChatStore) serves it too. */
interface CookieProvider {
    fun cookies(): CookieManager = CookieManager.getInstance()
}

/** Writes the pages' console messages to the app's log. */
class WebChromeDelegate {
    fun onConsoleMessage(message: ConsoleMessage): Boolean {
        AppLog.info("WebView", "${message.sourceId()}:${message.lineNumber()} ${message.message()}")
        return true
    }
}

/** The app's web view; windowsAllowed lets its pages open windows by script. */
class OneMeWebView(context: Context) : WebView(context) {
    companion object {
        @JvmStatic
        fun create(context: Context, windowsAllowed: Boolean): OneMeWebView =
            OneMeWebView(context).apply { settings.javaScriptCanOpenWindowsAutomatically = windowsAllowed }
    }
}

/**
 * Keeps the page it loaded and hands every link the page follows to onLink; stores the cookies
 * that each page sets, off the main thread.
 */
class OneMeWebViewClient(
    private val dispatchers: Lazy<AppDispatchers>,
    private val onLink: (String) -> Unit,
    private val scope: CoroutineScope,
    private val cookies: CookieManager,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        onLink(request.url.toString())
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        scope.launch(dispatchers.value.io()) { cookies.flush() }
    }
}

/** Closes the screen when the page closes its window, if pages may; logs their console through the delegate. */
class OneMeWebChromeClient(
    private val onClose: () -> Unit,
    private val delegate: WebChromeDelegate,
    private val windowsAllowed: Boolean,
) : WebChromeClient() {
    override fun onCloseWindow(window: WebView) {
        if (windowsAllowed) onClose()
    }

    override fun onConsoleMessage(message: ConsoleMessage): Boolean = delegate.onConsoleMessage(message)
}

/** What the app asks of the promoted page's screen; done while the screen is started. */
class PromotedWebViewEvent(private val action: () -> Unit) {
    fun processEvent() = action()
}

/** The promoted page's view model: the events posted for its account's screen. */
class PromotedWebViewViewModel(val accountId: LocalAccountId) : ViewModel() {
    private val posted = MutableSharedFlow<PromotedWebViewEvent>(extraBufferCapacity = 8)

    val events: Flow<PromotedWebViewEvent> = posted

    fun post(event: PromotedWebViewEvent) {
        posted.tryEmit(event)
    }
}
