/*
 * Opens ThemeRoomBottomSheet on the router and picks the Dark row. It checks that ThemeProvider
 * switches, the sheet repaints with the new surface color and the check mark moves. An adapter
 * observer records isGroupDisabled at each item-change notification, to show the rows were
 * disabled while the choice was applied.
 */
package one.me.devmenu

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import one.me.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppExecutors
import unnamed.AppRouter
import unnamed.R
import unnamed.ThemeColors
import unnamed.ThemeProvider
import unnamed.ThemeRoomAdapter

@RunWith(RobolectricTestRunner::class)
class ThemeRoomBottomSheetTest {
    private fun settle(view: View) {
        // Waiting on an empty task submitted to the app executor, then idling the main looper,
        // lets work that hops between them settle before layout.
        AppExecutors.executor().submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        // A fixed 1080x1920 layout makes the RecyclerView bind its rows, so childCount covers both
        // themes.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) as TextView }

    @Test
    fun listsTheThemesAndAppliesTheChosenOne() {
        // ThemeProvider.current is global, so it is reset to LIGHT to make the starting check mark
        // known.
        ThemeProvider.current = ThemeColors.LIGHT
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val sheet = ThemeRoomBottomSheet()
        AppRouter.instance.router().pushController(RouterTransaction.with(sheet))
        val root = sheet.view!!
        settle(root)
        val list = root.findViewById<RecyclerView>(R.id.server_host_recycler)!!
        // The current theme's row is prefixed with a check mark.
        assertEquals(listOf("\u2713 Light", "Dark"), rows(list).map { it.text.toString() })

        // The list is disabled while the choice is applied, and enabled again after.
        val adapter = list.adapter as ThemeRoomAdapter
        val groupDisabled = mutableListOf<Boolean>()
        // Registered before the click, so the first recorded value comes from the first change
        // notification of the apply.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                groupDisabled += adapter.isGroupDisabled
            }
        })
        rows(list)[1].performClick()
        settle(root)
        assertSame(ThemeColors.DARK, ThemeProvider.current)
        assertEquals(ThemeColors.DARK.surface, ((root as ViewGroup).getChildAt(0).background as ColorDrawable).color)
        assertEquals(listOf("Light", "\u2713 Dark"), rows(list).map { it.text.toString() })
        // Only the first notification is checked, which came while the group was disabled; the
        // next line shows the rows enabled again afterwards.
        assertEquals(true, groupDisabled.first())
        assertTrue(rows(list).all { it.isEnabled })
    }
}
