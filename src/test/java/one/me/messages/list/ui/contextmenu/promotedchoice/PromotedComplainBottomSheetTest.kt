/*
 * Opens the promoted-complaint sheet on the app's router above a plain screen and reads its texts
 * in view-tree order. Tapping a choice must record the banner with that choice in
 * PromotedComplaints.sent and close the sheet. The last button must close it with no record. The
 * main looper is idled after each push and click, so transactions and click handlers have run
 * before the asserts.
 */
package one.me.messages.list.ui.contextmenu.promotedchoice

import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import com.bluelinelabs.conductor.RouterTransaction
import one.me.android.MainActivity
import one.me.devmenu.memorydebugger.MemoryDebuggerScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppRouter
import unnamed.ComplainChoice
import unnamed.CompositeBannerId
import unnamed.PromotedComplaints
import unnamed.TextResource

@RunWith(RobolectricTestRunner::class)
class PromotedComplainBottomSheetTest {
    private val banner = CompositeBannerId(42L, "banner-7")
    private val choices = arrayListOf(ComplainChoice(1, "Offensive"), ComplainChoice(2, "Not interesting"))

    private fun open(args: Bundle): PromotedComplainBottomSheet {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val router = AppRouter.instance.router()
        router.pushController(RouterTransaction.with(MemoryDebuggerScreen(Bundle())))
        val sheet = PromotedComplainBottomSheet(args)
        router.pushController(RouterTransaction.with(sheet))
        shadowOf(Looper.getMainLooper()).idle()
        return sheet
    }

    /**
     * Depth first, with children in index order, so the list order matches the order asserted
     * below.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun click(sheet: PromotedComplainBottomSheet, text: String) {
        // single throws unless exactly one TextView has this text, so a duplicate label fails the
        // test instead of clicking the wrong view.
        texts(sheet.view!!).single { it.text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun choosingSendsTheComplaintForTheBannerAndCloses() {
        val title = TextResource(one.me.android.R.string.app_name)
        val sheet = open(bundleOf("title" to title, "banner_id" to banner, "complain_choices" to choices))
        val shown = texts(sheet.view!!).map { it.text.toString() }
        // The title resource resolves to the app name; then come the fixed question, one row per
        // choice in list order, and Close.
        assertEquals(listOf("Messenger", "Why don't you want to see this?", "Offensive", "Not interesting", "Close"), shown)

        click(sheet, "Not interesting")
        // The list is shared across tests, so only its last entry is checked here, and the second
        // test compares sizes instead.
        assertEquals(banner to choices[1], PromotedComplaints.sent.last())
        assertFalse(sheet.isAttached)
    }

    @Test
    fun argumentsComeThroughTheSavedBundleAndTheLastButtonClosesWithoutComplaint() {
        val parcel = Parcel.obtain()
        parcel.writeBundle(bundleOf("banner_id" to banner, "complain_choices" to choices))
        parcel.setDataPosition(0)
        // Unparcelling needs the test's class loader to rebuild the banner id and the choices.
        val restored = parcel.readBundle(javaClass.classLoader)!!
        parcel.recycle()
        val sheet = open(restored)
        val shown = texts(sheet.view!!).map { it.text.toString() }
        assertEquals(listOf("Why don't you want to see this?", "Offensive", "Not interesting", "Close"), shown)
        // Index 0 of compoundDrawablesRelative is the start drawable, so Close must carry an icon.
        assertNotNull(texts(sheet.view!!).last().compoundDrawablesRelative[0])

        val sentBefore = PromotedComplaints.sent.size
        click(sheet, "Close")
        assertEquals(sentBefore, PromotedComplaints.sent.size)
        assertFalse(sheet.isAttached)

        // An empty bundle has no title and no choices, so only the question and Close remain.
        assertEquals(2, texts(open(Bundle()).view!!).size)
    }
}
