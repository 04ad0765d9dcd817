/*
 * Drives NfcPosReaderSampleScreen on a device faked to have NFC present and enabled. The test
 * turns reader mode on, dispatches a mock ISO-DEP tag and reads back what the screen sent and
 * received. The Card shadow replaces IsoDep.transceive, so the reply depends only on whether the
 * screen's command equals SELECT. The screen builds that command from the hex AID typed into
 * aidInput.
 */
package one.me.devmenu

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.RouterTransaction
import one.me.android.MainActivity
import one.me.devmenu.tools.nfc.NfcPosReaderSampleScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import unnamed.AppRouter
import unnamed.LocalAccountId

@RunWith(RobolectricTestRunner::class)
class NfcPosReaderSampleScreenTest {
    /** The card: answers SELECT of its AID with "OK" and 9000, anything else with 6A82 (not found). */
    @Implements(IsoDep::class)
    class Card : ShadowIsoDep() {
        @Implementation
        override fun transceive(data: ByteArray): ByteArray =
            if (data.contentEquals(SELECT)) "OK".toByteArray() + byteArrayOf(0x90.toByte(), 0x00) else byteArrayOf(0x6A, 0x82.toByte())
    }

    /**
     * Collects, depth first, every TextView in the tree whose text equals the argument.
     */
    private fun View.texts(text: String): List<TextView> = when (this) {
        is TextView -> listOfNotNull(takeIf { it.text.toString() == text })
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts(text) }
        else -> emptyList()
    }

    @Test
    @Config(shadows = [Card::class])
    fun togglesReaderModeAndSendsSelectAidToTheTag() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The NFC feature and the enabled adapter are set before the screen is pushed, so the
        // screen sees them when it builds its view.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        adapter.setEnabled(true)
        val screen = NfcPosReaderSampleScreen(LocalAccountId(1))
        AppRouter.instance.router().pushController(RouterTransaction.with(screen))
        val root = screen.view!!
        // With NFC present and enabled, the screen shows Yes twice.
        assertEquals(2, root.texts("Yes").size)

        root.texts("Enable reader mode").single().performClick()
        assertTrue(adapter.isInReaderMode)
        // Spaces in the AID are accepted; the seven bytes become the length and data of the
        // SELECT.
        screen.aidInput!!.setText("F0 01 02 03 04 05 06")
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        adapter.dispatchTagDiscovered(tag)
        shadowOf(Looper.getMainLooper()).idle()
        // 00 A4 04 00 is SELECT by name, 07 is the AID length, and then come the AID and a
        // trailing Le of 00.
        assertEquals("00A4040007F0010203040506" + "00", screen.sentApduView!!.text.toString())
        // 4F4B is OK in ASCII, followed by the status word 9000.
        assertEquals("4F4B9000", screen.responseHexView!!.text.toString())
        assertEquals("OK", screen.responseTextView!!.text.toString())
        assertEquals("SW 9000", screen.lastEventView!!.text.toString())

        screen.aidInput!!.setText("A00000")
        adapter.dispatchTagDiscovered(tag)
        shadowOf(Looper.getMainLooper()).idle()
        // A three-byte AID builds a different command, so the card answers 6A82.
        assertEquals("SW 6A82", screen.lastEventView!!.text.toString())

        root.texts("Disable reader mode").single().performClick()
        assertFalse(adapter.isInReaderMode)
    }

    companion object {
        /**
         * Must match byte for byte what the screen builds from F0 01 02 03 04 05 06, or the card
         * replies 6A82.
         */
        val SELECT = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x07, 0xF0.toByte(), 1, 2, 3, 4, 5, 6, 0x00)
    }
}
