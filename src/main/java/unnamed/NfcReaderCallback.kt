/*
 * Runs one APDU exchange per discovered tag. onTagDiscovered checks the tag and the typed AID,
 * exchange builds and sends the command and splits the reply, and show posts the status line. The
 * blocking transceive runs on the calling thread, and all view writes are posted to the main
 * looper.
 */
package unnamed

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Handler
import android.os.Looper
import java.io.IOException
import one.me.devmenu.tools.nfc.NfcPosReaderSampleScreen
import one.me.devmenu.tools.nfc.NfcPosReaderSampleScreen.Companion.NfcUiStatus
import one.me.devmenu.tools.nfc.NfcPosReaderSampleScreen.Companion.setStatusText
import one.me.devmenu.tools.nfc.NfcPosReaderSampleScreen.Companion.toHex

/**
 * The reader-mode callback of the NFC terminal sample: on each tag it sends SELECT AID (ISO 7816-4)
 * for the AID typed on the screen, then shows the APDU sent, the response as hex and as text, and
 * the status word (9000 is success) on the screen's main thread.
 */
class NfcReaderCallback(private val screen: NfcPosReaderSampleScreen) : NfcAdapter.ReaderCallback {
    private val main = Handler(Looper.getMainLooper())

    override fun onTagDiscovered(tag: Tag) {
        // Spaces are removed, so "A0 00 01" works, and a missing input view counts as empty.
        val aidHex = screen.aidInput?.text?.toString().orEmpty().filterNot { it.isWhitespace() }
        val isoDep = IsoDep.get(tag)
        when {
            isoDep == null -> show("Tag without ISO-DEP", NfcUiStatus.WARNING)
            // The AID must be non-empty, of even length and all hex digits; "A0000" fails because
            // it has five characters.
            aidHex.isEmpty() || aidHex.length % 2 != 0 || aidHex.any { Character.digit(it, 16) < 0 } ->
                show("Invalid AID: $aidHex", NfcUiStatus.WARNING)
            else -> exchange(isoDep, aidHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        }
    }

    private fun exchange(isoDep: IsoDep, aid: ByteArray) {
        // The ISO 7816-4 layout is four header bytes, a length byte, the AID, then a zero Le byte;
        // a 3-byte AID gives 9 bytes.
        val command = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid + 0x00
        main.post { screen.sentApduView?.text = toHex(command) }
        val response = try {
            isoDep.connect()
            // use closes the connection after transceive, including when it throws.
            isoDep.use { it.transceive(command) }
        } catch (e: IOException) {
            show("Exchange failed: ${e.message}", NfcUiStatus.ERROR)
            return
        }
        if (response == null || response.size < 2) {
            show("No status word in the response", NfcUiStatus.ERROR)
            return
        }
        // The last two bytes are the status word, so a 6-byte response gives 4 data bytes; a
        // 2-byte response gives empty data.
        val data = response.copyOfRange(0, response.size - 2)
        val statusWord = toHex(response.copyOfRange(response.size - 2, response.size))
        main.post {
            screen.responseHexView?.text = toHex(response)
            // ISO_8859_1 maps each byte to one character, so any bytes decode.
            screen.responseTextView?.text = String(data, Charsets.ISO_8859_1)
        }
        // This is posted after the response views, so the main looper updates them in that order.
        show("SW $statusWord", if (statusWord == "9000") NfcUiStatus.SUCCESS else NfcUiStatus.ERROR)
    }

    private fun show(event: String, status: NfcUiStatus) {
        main.post { screen.lastEventView?.let { setStatusText(it, event, status) } }
    }
}
