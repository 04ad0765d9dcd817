/*
 * Tests ConfirmPhoneCallOutScreen, which waits for a confirmation of a call-out track. The test
 * writes booleans keyed by track id to the call_out_confirmations shared preferences. Time is
 * advanced with idleFor on the main looper, so polling and the timeout run on Robolectric's clock.
 * A MemoryDebuggerScreen is pushed first as the opener that the screen closes back to once
 * confirmed. Stopping, restarting and saving the activity shows how polling is cancelled, resumed
 * and restored.
 */
package one.me.login.confirmcallout

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import java.time.Duration
import one.me.android.MainActivity
import one.me.devmenu.memorydebugger.MemoryDebuggerScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.AppRouter
import unnamed.LocalAccountId
import unnamed.OneMeButton
import unnamed.ScopeId

/** The call-out confirmation, pushed as the login flow pushes it; the test writes the server's confirmations. */
@RunWith(RobolectricTestRunner::class)
class ConfirmPhoneCallOutScreenTest {
    private val opener = MemoryDebuggerScreen(Bundle())
    private lateinit var activity: ActivityController<MainActivity>

    /**
     * Builds a new activity on each call, so the activity field always holds the current one. The
     * track id is t1, and the fourth argument is the number to dial.
     */
    private fun open(timeOut: Long = 60_000L): ConfirmPhoneCallOutScreen {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = ConfirmPhoneCallOutScreen("t1", "+79991234567", timeOut, "+78001234567", 1000, ScopeId("login", LocalAccountId(0)))
        AppRouter.instance.router().pushController(RouterTransaction.with(opener))
        AppRouter.instance.router().pushController(RouterTransaction.with(screen))
        // pass(0) runs tasks already due without moving the clock.
        pass(0)
        return screen
    }

    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun confirm(trackId: String, confirmed: Boolean = true) =
        RuntimeEnvironment.getApplication().getSharedPreferences("call_out_confirmations", 0)
            .edit().putBoolean(trackId, confirmed).commit()

    /**
     * The last backstack entry is the controller on top.
     */
    private fun top(): Controller = AppRouter.instance.router().backstack.last().controller

    /** Polling keeps the screen until the track is confirmed, then the screen closes back to its opener. */
    private fun movesOnOnlyOnceConfirmed(screen: Controller) {
        // After three seconds with no confirmation the screen is still on top.
        pass(3000)
        assertSame(screen, top())
        confirm("t1")
        pass(1000)
        // One more second after confirming is enough for a poll to see it and pop the screen.
        assertSame(opener, top())
    }

    private fun text(screen: Controller, id: Int) = screen.view!!.requireViewById<TextView>(id).text.toString()

    @Test
    fun showsThePhoneDialsTheNumberAndMovesOnWhenConfirmed() {
        val screen = open()
        // The phone is formatted for display, while the number to call is shown as given.
        assertEquals("Confirm the number +7 999 123-45-67", text(screen, R.id.titleTextView))
        assertEquals("Number to call: +78001234567", text(screen, R.id.hintTextView))
        assertEquals("Call", text(screen, R.id.callButtonView))

        screen.view!!.requireViewById<OneMeButton>(R.id.callButtonView).performClick()
        val dial = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel", dial.data!!.scheme)
        assertEquals("+78001234567", dial.data!!.schemeSpecificPart)

        movesOnOnlyOnceConfirmed(screen)
    }

    @Test
    fun pollingStopsOnTimeoutUntilRetry() {
        val screen = open(timeOut = 3000)
        // With a 3000 ms timeout, three seconds end polling and switch the button to Try again.
        pass(3000)
        assertEquals("Try again", text(screen, R.id.callButtonView))
        assertEquals("The time to call is up. Try again.", text(screen, R.id.messageTextView))
        confirm("t1")
        // A confirmation written after the timeout is not seen until the user retries.
        pass(3000)
        assertSame(screen, top())

        // Retry restarts polling, which finds the stored confirmation within a second.
        screen.view!!.requireViewById<OneMeButton>(R.id.callButtonView).performClick()
        assertEquals("Call", text(screen, R.id.callButtonView))
        pass(1000)
        assertSame(opener, top())
    }

    @Test
    fun stoppingTheActivityCancelsPollingAndStartingResumesIt() {
        val screen = open()
        // Stopping cancels polling, so the confirmation written and then withdrawn while stopped
        // is never observed.
        activity.pause().stop()
        confirm("t1")
        pass(3000)
        confirm("t1", false)
        activity.restart().resume()
        movesOnOnlyOnceConfirmed(screen)
    }

    @Test
    fun restoredValuesWinOverTheLaunchArgumentsAndThePhoneComesFromThem() {
        val screen = open()
        // The args are edited after launch. After restore, the phone shown comes from them, but
        // polling still uses track t1, not t2.
        screen.args.putString("screen:confirm_call_out:track_id", "t2")
        screen.args.putString("screen:confirm_call_out:phone", "+15417543010")
        val saved = Bundle()
        // Saves the router state and destroys the activity, as when the process is ended.
        activity.pause().stop().saveInstanceState(saved).destroy()

        // Setup with the saved bundle rebuilds the backstack, opener included, as new controller
        // instances.
        Robolectric.buildActivity(MainActivity::class.java).setup(saved)
        pass(0)
        val restored = top()
        assertEquals("Confirm the number +1 541-754-3010", text(restored, R.id.titleTextView))
        confirm("t2")
        pass(2000)
        assertSame(restored, top())
        confirm("t1")
        pass(1000)
        // Compared by class, because the restored opener is a new instance.
        assertEquals(MemoryDebuggerScreen::class.java, top().javaClass)
    }
}
