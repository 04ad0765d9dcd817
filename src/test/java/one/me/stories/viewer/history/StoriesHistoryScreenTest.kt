/*
 * Publishes rows straight into the stories table of account 3's database, opens the history screen
 * above another screen and waits for it to load. settle alternates looper idling with a fixed
 * 1080x1920 measure and layout, so the RecyclerView binds rows and paging can be driven by
 * scrolling. It stops when a condition holds or after five seconds. The tests cover a first page
 * of 30 and paging to the end, opening a story, the empty state with story creation, and the error
 * state with retry.
 */
package one.me.stories.viewer.history

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import one.me.android.MainActivity
import one.me.devmenu.memorydebugger.MemoryDebuggerScreen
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
import unnamed.Dependencies
import unnamed.LocalAccountId
import unnamed.OneMeEmptyView
import unnamed.StoriesHistoryErrorView
import unnamed.StoriesSource

/** The story history, pushed as the stories' menu pushes it, over stories the test publishes in the app's database. */
@RunWith(RobolectricTestRunner::class)
class StoriesHistoryScreenTest {
    private val opener = MemoryDebuggerScreen(Bundle())
    /**
     * The activity is set up when the test instance is built, before any screen is pushed.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val source = Dependencies.account(LocalAccountId(3)).get(StoriesSource::class.java) as StoriesSource

    /**
     * Each row is one minute newer than the one before it, and its uri ends with the account and
     * the row index.
     */
    private fun publish(count: Int, account: Int = 3) = repeat(count) { i ->
        source.writableDatabase.insert(
            "stories",
            null,
            ContentValues().apply {
                put("account", account)
                put("created", 1_700_000_000_000L + i * 60_000L)
                put("uri", "content://stories/$account/$i")
            },
        )
    }

    private fun open(): StoriesHistoryScreen {
        val screen = StoriesHistoryScreen(LocalAccountId(3))
        // Nothing is idled here, so the progress view can be checked before any load finishes.
        AppRouter.instance.router().pushController(RouterTransaction.with(opener))
        AppRouter.instance.router().pushController(RouterTransaction.with(screen))
        return screen
    }

    /** Runs the main looper, with the screen laid out on a phone's window, until the condition holds. */
    private fun settle(screen: StoriesHistoryScreen, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val root = screen.view!!
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            // Passing the deadline only ends the loop; the asserts after each settle then report
            // the timeout.
            if (condition() || System.currentTimeMillis() > deadline) break
            // The short sleep gives work off the main thread time to advance between passes.
            Thread.sleep(10)
        }
    }

    private fun StoriesHistoryScreen.find(id: Int): View = view!!.findViewById(id)!!

    private fun StoriesHistoryScreen.items() = (find(R.id.history_recycler) as RecyclerView).adapter!!.itemCount

    @Test
    fun showsProgressThenPagesOnScrollOpensAStoryAndGoesBack() {
        publish(45)
        // The two rows of account 4 must never appear, so the list stops at account 3's 45.
        publish(2, account = 4)
        val screen = open()
        assertEquals(View.VISIBLE, screen.find(R.id.history_progress).visibility)
        settle(screen) { screen.items() == 30 }
        assertEquals(30, screen.items())
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(R.id.history_progress, R.id.history_error_view, R.id.history_empty_view).map { screen.find(it).visibility })

        val list = screen.find(R.id.history_recycler) as RecyclerView
        // Scrolling far past the end asks for the next page, which brings the remaining 15.
        list.scrollBy(0, 20_000)
        settle(screen) { screen.items() == 45 }
        assertEquals(45, screen.items())
        list.scrollBy(0, 20_000)
        // Scrolling again at the end starts no further load.
        assertFalse(screen.viewModel().loadingState.value)

        list.scrollToPosition(0)
        settle(screen) { list.childCount > 0 }
        list.getChildAt(0).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The first row is index 44, the newest, so the list runs newest first.
        assertEquals("content://stories/3/44", open.dataString)

        (screen.find(R.id.history_keyboard_container) as ViewGroup).getChildAt(0).performClick()
        // After the tap on the keyboard container's first child, idling completes the pop back to
        // opener.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(opener, AppRouter.instance.router().backstack.last().controller)
    }

    @Test
    fun emptyHistoryOffersStoryCreation() {
        val screen = open()
        settle(screen) { screen.find(R.id.history_empty_view).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, screen.find(R.id.history_empty_view).visibility)
        assertEquals(View.GONE, screen.find(R.id.history_progress).visibility)

        (screen.find(R.id.history_empty_view) as OneMeEmptyView).button().performClick()
        // The empty view's button starts the camera capture action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun failedLoadShowsTheErrorAndRetryReloads() {
        // Dropping the table makes the first load fail.
        source.writableDatabase.execSQL("DROP TABLE stories")
        val screen = open()
        settle(screen) { screen.find(R.id.history_error_view).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, screen.find(R.id.history_error_view).visibility)
        assertEquals(View.GONE, screen.find(R.id.history_empty_view).visibility)

        // onCreate recreates the table on the same database, so the retry finds the two new rows.
        source.onCreate(source.writableDatabase)
        publish(2)
        (screen.find(R.id.history_error_view) as StoriesHistoryErrorView).actionButton.performClick()
        settle(screen) { screen.items() == 2 }
        assertEquals(2, screen.items())
        assertEquals(View.GONE, screen.find(R.id.history_error_view).visibility)
        assertTrue(screen.find(R.id.history_empty_view).visibility == View.GONE)
    }
}
