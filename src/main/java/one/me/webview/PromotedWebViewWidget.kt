/*
 * Shows a web page for one account in a WebView that fills the space under a compact header with a
 * back action. The secondary constructor puts the account id and the URL into the arguments
 * bundle. onCreateView builds the header and the WebView and attaches the WebView's
 * clients. onViewCreated then collects view-model events and loads the URL. URLs handed back by
 * the page client are opened through an ACTION_VIEW intent.
 */
package one.me.webview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout

import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import one.me.sdk.arch.Widget

import unnamed.AccountScopeComponent
import unnamed.ContainerSize
import unnamed.CookieProvider
import unnamed.DebugConfig
import unnamed.FeatureToggles
import unnamed.InsetsConfig
import unnamed.LocalAccountId
import unnamed.LogLevel
import unnamed.Logging
import unnamed.MediaKeyboardContainer
import unnamed.NavigationConfig
import unnamed.OneMeWebChromeClient
import unnamed.OneMeWebView
import unnamed.OneMeWebViewClient
import unnamed.PromotedWebViewViewModel
import unnamed.WebChromeDelegate

class PromotedWebViewWidget(arguments: Bundle) : Widget(arguments) {
    override val insetsConfig = InsetsConfig.DEFAULT

    constructor(localAccountId: LocalAccountId, url: String) : this(
        arguments = bundleOf(
            "arg_account_id_override" to localAccountId.value,
            "arg_url" to url
        )
    )

    private val scopeComponent = AccountScopeComponent(accountScope)
    /**
     * These dependencies are resolved lazily from the account scope by numeric key, so nothing is
     * created until the view is built.
     */
    private val featureFlags: Lazy<FeatureToggles> = scopeComponent.accessor.getLazy(31)
    private val debugConfig: Lazy<DebugConfig> = scopeComponent.accessor.getLazy(88)
    private val cookieProvider: Lazy<CookieProvider> = scopeComponent.accessor.getLazy(8)
    /**
     * The secondary constructor puts the URL into the arguments, so a widget recreated from them
     * loads the same page.
     */
    private val url = args.getString("arg_url", "")

    /**
     * This binding finds the view by R.id.webView, which only works because onCreateView assigns
     * that id to the created WebView.
     */
    private val webView: OneMeWebView by viewBinding(R.id.webView)

    private val viewModel: PromotedWebViewViewModel by createViewModel {
        PromotedWebViewViewModel(accountScope)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(MediaKeyboardContainer(context).apply {
                setSize(ContainerSize.Compact)
                // If the widget is not attached to an activity, the back action does nothing.
                setNavigation(NavigationConfig(null) { activity?.onBackPressed() })
            })
            // The same web-view flag value is read again for the chrome client, so both use it.
            addView(OneMeWebView.create(context, featureFlags.value.webViewFlag().get()).apply {
                id = R.id.webView
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Отладка WebView всегда выключена.
                debugConfig.value
                WebView.setWebContentsDebuggingEnabled(false)
                webViewClient = OneMeWebViewClient(
                    scopeComponent.accessor.getLazy(10),
                    { url -> handleUrl(Uri.parse(url)) },
                    viewLifecycleScope,
                    cookieProvider.value.cookies()
                )
                webChromeClient = OneMeWebChromeClient(
                    { activity?.onBackPressed() },
                    scopeComponent.accessor.get(267) as WebChromeDelegate,
                    featureFlags.value.webViewFlag().get()
                )
            })
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Events are collected only while the view lifecycle is at least STARTED. The collection
        // stops when the view scope is cancelled.
        viewModel.events.flowWithLifecycle(
            viewLifecycleOwner.lifecycle,
            Lifecycle.State.STARTED
        ).onEach { it.processEvent() }.launchIn(viewLifecycleScope)

        // The page starts loading only after the WebView's clients and settings are in place.
        webView.loadUrl(url)
    }

    private fun handleUrl(url: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, url))
        } catch (e: ActivityNotFoundException) {
            val tag = PromotedWebViewWidget::class.java.name
            val sink = Logging.sink
            // The warning is written only when a logging sink exists and WARN is enabled;
            // otherwise the failure is silent.
            if (sink != null && sink.isEnabled(LogLevel.WARN)) {
                sink.log(LogLevel.WARN, tag, "error handleUrl - $url: ${e.message}", e)
            }
        }
    }

}
