/*
 * Opens the video autodownload settings screen on the app's router and checks its three options,
 * the check mark, the stored choice and the back control. The second test reads the setting
 * directly for two accounts. Before each check, settle blocks on an empty task submitted to the
 * app executor and then drains the main looper.
 */
package one.me.settings.media.video

import android.os.Looper
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import one.me.android.MainActivity
import one.me.devmenu.memorydebugger.MemoryDebuggerScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppExecutors
import unnamed.AppRouter
import unnamed.LocalAccountId
import unnamed.VideoAutoDownload
import unnamed.VideoAutoDownloadSetting

@RunWith(RobolectricTestRunner::class)
class SettingMediaVideoScreenTest {
    private fun settle() {
        AppExecutors.executor().submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun checkedRows(list: RecyclerView): List<Boolean> =
        (0 until list.childCount).map { (list.getChildAt(it) as CheckedTextView).isChecked }

    @Test
    fun showsTheOptionsAndATapStoresTheChoiceAndShowsIt() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val router = AppRouter.instance.router()
        router.pushController(RouterTransaction.with(MemoryDebuggerScreen(LocalAccountId(1))))
        val screen = SettingMediaVideoScreen(LocalAccountId(1))
        // The adapter already holds the three options before the screen is pushed.
        assertEquals(3, screen.adapter.itemCount)
        router.pushController(RouterTransaction.with(screen))
        settle()

        val view = screen.view!!
        val header = view.requireViewById<ViewGroup>(R.id.setting_media_video_toolbar)
        assertEquals("Video autodownload", (header.getChildAt(1) as TextView).text.toString())
        val list = view.requireViewById<RecyclerView>(R.id.setting_media_video_netlist)
        // With nothing stored, the middle row is checked, which matches the WIFI default read in
        // the second test.
        assertEquals(listOf(false, true, false), checkedRows(list))

        // Tapping the third row stores ALWAYS and moves the check to that row.
        list.getChildAt(2).performClick()
        settle()
        assertEquals(listOf(false, false, true), checkedRows(list))
        assertEquals(VideoAutoDownload.ALWAYS, VideoAutoDownloadSetting(LocalAccountId(1)).value)

        // Child 0 of the toolbar is the back control, and child 1 is the title.
        header.getChildAt(0).performClick()
        settle()
        assertFalse(screen.isAttached)
    }

    @Test
    fun storedSettingIsReadBackForItsAccountOnlyAndIsWifiUntilChosen() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The default is WIFI, and a value stored for account 1 is not seen by account 2.
        assertEquals(VideoAutoDownload.WIFI, VideoAutoDownloadSetting(LocalAccountId(1)).value)
        VideoAutoDownloadSetting(LocalAccountId(1)).value = VideoAutoDownload.NEVER
        assertEquals(VideoAutoDownload.NEVER, VideoAutoDownloadSetting(LocalAccountId(1)).value)
        assertEquals(VideoAutoDownload.WIFI, VideoAutoDownloadSetting(LocalAccountId(2)).value)
    }
}
