/*
 * Checks the screen base class on the app's router: MainActivity is started, then screens are
 * pushed and the main looper is idled so each transaction completes. ModelScreen counts how often
 * its factory builds a view model, and it starts a view-scoped job that ends only by cancellation.
 * Sheet counts its dismissal callbacks. Popping a screen must cancel its view scope and clear its
 * model. A sheet must report dismissal once, however many times it is closed.
 */
package one.me.sdk.arch

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import one.me.android.MainActivity
import one.me.devmenu.memorydebugger.MemoryDebuggerScreen
import one.me.sdk.bottomsheet.BottomSheetWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppRouter
import unnamed.LocalAccountId

/** The screen core's rules, on screens pushed onto the app's router from the program's start. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * Records onCleared so the test can see when the owning screen released the model.
     */
    class CountingViewModel : ViewModel() {
        var cleared = false

        override fun onCleared() {
            cleared = true
        }
    }

    class ModelScreen : Widget() {
        var made = 0
        /**
         * The factory counts each model it builds, so made shows whether the lazy delegate reuses
         * the first one.
         */
        val model by createViewModelLazy(CountingViewModel::class.java) {
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = CountingViewModel().also { made++ } as T
            }
        }
        var viewJob: Job? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
            View(inflater.context)

        override fun onViewCreated(view: View) {
            // awaitCancellation never returns on its own, so the job stays active until
            // viewLifecycleScope is cancelled.
            viewJob = viewLifecycleScope.launch { awaitCancellation() }
        }
    }

    class Sheet : BottomSheetWidget() {
        var dismissals = 0

        override fun createContentView(inflater: LayoutInflater, layout: FrameLayout): View = View(layout.context)

        override fun onSheetDismissed() {
            dismissals++
        }
    }

    private fun startRouter(): Router {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        return AppRouter.instance.router()
    }

    private fun Router.push(controller: Controller) {
        pushController(RouterTransaction.with(controller))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun memoryDebuggerOpensWithItsAccount() {
        val router = startRouter()
        val screen = MemoryDebuggerScreen(LocalAccountId(7))
        router.push(screen)
        assertTrue(screen.isAttached)
        // The LocalAccountId passed to the constructor becomes the screen's accountScope.
        assertEquals(LocalAccountId(7), screen.accountScope)
    }

    @Test
    fun viewModelIsMadeOnceAndClearedWithTheScreenAndViewScopeEndsWithTheView() {
        val router = startRouter()
        router.push(MemoryDebuggerScreen(Bundle()))
        val screen = ModelScreen()
        router.push(screen)
        // Zero here, because createViewModelLazy builds the model only on first read.
        assertEquals(0, screen.made)
        assertSame(screen.model, screen.model)
        assertEquals(1, screen.made)
        val job = screen.viewJob!!
        assertTrue(job.isActive)

        router.popCurrentController()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(job.isCancelled)
        assertTrue(screen.model.cleared)
    }

    @Test
    fun sheetIsDismissedOnceAndLeavesTheScreenBelowShown() {
        val router = startRouter()
        val below = MemoryDebuggerScreen(Bundle())
        router.push(below)
        val sheet = Sheet()
        router.push(sheet)
        // The screen below stays attached while the sheet is shown over it.
        assertTrue(below.isAttached)

        val scrim = sheet.view!!
        // Two taps on the sheet's root view plus one explicit dismiss() must still give a single
        // onSheetDismissed call.
        scrim.performClick()
        scrim.performClick()
        sheet.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, sheet.dismissals)
        assertEquals(listOf(below), router.backstack.map { it.controller })
        assertFalse(sheet.isAttached)
    }
}
