package one.me.webview

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.bluelinelabs.conductor.RouterTransaction
import one.me.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppRouter
import unnamed.LocalAccountId
import unnamed.PromotedWebViewEvent
import unnamed.PromotedWebViewViewModel

@RunWith(RobolectricTestRunner::class)
class PromotedWebViewWidgetTest {
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsThePageOpensItsLinksByIntentAndHandlesEventsWhileStarted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = "file:///android_asset/promoted.html"
        val widget = PromotedWebViewWidget(LocalAccountId(3), page)
        AppRouter.instance.router().pushController(RouterTransaction.with(widget))
        shadowOf(Looper.getMainLooper()).idle()

        val web = widget.view!!.requireViewById<WebView>(R.id.webView)
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)

        // Recreated from its arguments (as after a process restore), it loads the same page.
        val restored = PromotedWebViewWidget(widget.args)
        AppRouter.instance.router().pushController(RouterTransaction.with(restored))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(page, shadowOf(restored.view!!.requireViewById<WebView>(R.id.webView)).lastLoadedUrl)
        AppRouter.instance.router().popCurrentController()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, link("https://example.org/offer")))
        val opened = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.org/offer"), opened.data)

        val model = ViewModelProvider(widget).get(PromotedWebViewViewModel::class.java)
        val handled = ArrayList<String>()
        model.post(PromotedWebViewEvent { handled += "started" })
        shadowOf(Looper.getMainLooper()).idle()
        activity.pause().stop()
        model.post(PromotedWebViewEvent { handled += "stopped" })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("started"), handled)
    }
}
