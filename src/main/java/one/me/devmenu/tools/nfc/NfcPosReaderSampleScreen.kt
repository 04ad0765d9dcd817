/*
 * Builds a scrolling developer screen that reports NFC availability and lets the user switch the
 * platform NFC reader mode on and off. onCreateView creates every view in code and keeps the ones
 * it updates later. It also fills the availability rows from an adapter that is resolved lazily
 * and then cached. The toggle button and stopReaderMode share the readerModeEnabled flag, so every
 * enable has one matching disable. onDestroyView disables reader mode before clearing the view
 * references. Companion helpers supply layout params, text styling, colour-coded status text and
 * hex formatting.
 */
package one.me.devmenu.tools.nfc

import android.nfc.NfcAdapter
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import kotlin.math.roundToInt
import one.me.sdk.arch.Widget
import unnamed.AppButton
import unnamed.AppResources
import unnamed.ButtonAppearance
import unnamed.ButtonSize
import unnamed.InsetsConfig
import unnamed.LocalAccountId
import unnamed.MediaKeyboardContainer
import unnamed.NfcReaderCallback
import unnamed.ThemeProvider
import unnamed.ToolbarLeftAction

/**
 * NFC POS Terminal Sample
 */
class NfcPosReaderSampleScreen(
    args: Bundle,
) : Widget(args) {
    /**
     * Puts the account id's value into the argument Bundle under the account-override key and
     * delegates to the Bundle constructor.
     */
    constructor(localAccountId: LocalAccountId) : this(
        bundleOf("arg_account_id_override" to localAccountId.value),
    )

    override val insetsConfig: InsetsConfig = InsetsConfig.DEFAULT

    private val logTag: String = NfcPosReaderSampleScreen::class.java.name

    // Resolved on first access; null on devices without NFC.
    private val nfcAdapterHolder: Lazy<NfcAdapter?> =
        lazy {
            // The lazy value is computed once, so if no activity is attached at first access, null
            // is cached and later reads never retry.
            activity?.let { NfcAdapter.getDefaultAdapter(it) }
        }

    /**
     * Built once per screen instance and passed to enableReaderMode as the reader callback each
     * time reader mode is switched on.
     */
    private val readerCallback: NfcReaderCallback = NfcReaderCallback(this)

    /**
     * True only between a successful enableReaderMode call and stopReaderMode. It decides what the
     * button does and lets stopReaderMode return early.
     */
    private var readerModeEnabled: Boolean = false

    // UI references (assigned in onCreateView)
    internal var aidInput: EditText? = null
    /**
     * These fields are set in onCreateView and nulled in onDestroyView, so the ?. updates
     * elsewhere do nothing while no view exists.
     */
    private var statusView: TextView? = null
    internal var lastEventView: TextView? = null
    internal var sentApduView: TextView? = null
    internal var responseHexView: TextView? = null
    internal var responseTextView: TextView? = null
    private var readerModeButton: AppButton? = null

    // ── View creation ────────────────────────────────────────────────────────

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?,
    ): View {
        val ctx = context
        val layout =
            LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // Padding goes through the dp extension; at density 2.0, 16.dp and 8.dp give 32
                // and 16 pixels.
                setPadding(16.dp, 8.dp, 16.dp, 16.dp)
            }

        // Header
        val header =
            MediaKeyboardContainer(ctx).apply {
                setTitle("NFC Terminal Emulator")
                setLeftAction(
                    ToolbarLeftAction(null) {
                        router.popCurrentController()
                    },
                )
            }
        layout.addView(header)

        // NFC availability section
        val availabilityView = addLabeledRow(layout, "NFC available", "—")
        val enabledView = addLabeledRow(layout, "NFC enabled", "—")
        statusView = addLabeledRow(layout, "Reader mode", "Inactive")
        lastEventView = addLabeledRow(layout, "Last event", "—")

        // Target AID input
        addSectionHeader(layout, "Target AID (hex)")
        aidInput =
            EditText(ctx).apply {
                hint = "F0010203040303"
                // The caps flag asks the keyboard for upper-case letters, matching the upper-case
                // hex in the hint and default text.
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                setTextColor(ThemeProvider.of(ctx).colors().text.primary)
                setHintTextColor(
                    ThemeProvider
                        .of(ctx)
                        .colors()
                        .text.hint,
                )
                setText("F0010203040303")
            }
        layout.addView(aidInput, fullWidthParams())

        // Control buttons
        addSectionHeader(layout, "Control")
        readerModeButton =
            AppButton(ctx).apply {
                setAppearance(ButtonAppearance.PRIMARY_CONTRAST)
                setSize(ButtonSize.LARGE)
                setLabel("Enable reader mode")
                // One button toggles both ways, and readerModeEnabled picks the branch.
                setOnClickListener {
                    if (readerModeEnabled) {
                        stopReaderMode()
                    } else {
                        val act = activity
                        val adapter = nfcAdapterHolder.value
                        // With no activity or no adapter the click does nothing: the flag, status
                        // and label all stay unchanged.
                        if (act != null && adapter != null) {
                            // Polls only NFC-A tags, skips the platform's NDEF check and
                            // suppresses the platform sound.
                            val flags =
                                NfcAdapter.FLAG_READER_NFC_A or
                                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
                                    NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
                            adapter.enableReaderMode(act, readerCallback, flags, null)
                            // The flag and labels change only after enableReaderMode returns, so
                            // an exception from it leaves the screen in its disabled state.
                            readerModeEnabled = true
                            statusView?.text = "Active"
                            readerModeButton?.setLabel("Disable reader mode")
                            lastEventView?.let { setStatusText(it, "Reader ON (waiting)", NfcUiStatus.NEUTRAL) }
                        }
                    }
                }
            }
        layout.addView(readerModeButton, fullWidthParams())

        // APDU and response info
        addSectionHeader(layout, "Sent APDU (hex)")
        sentApduView =
            TextView(ctx).apply {
                text = "—"
                styleLabel(this, bold = false)
                setPadding(0, 4.dp, 0, 0)
            }
        layout.addView(sentApduView, fullWidthParams())

        addSectionHeader(layout, "Response (hex)")
        responseHexView =
            TextView(ctx).apply {
                text = "—"
                styleLabel(this, bold = false)
                setPadding(0, 4.dp, 0, 0)
            }
        layout.addView(responseHexView, fullWidthParams())

        addSectionHeader(layout, "Response (text)")
        responseTextView =
            TextView(ctx).apply {
                text = "—"
                styleLabel(this, bold = false)
                setPadding(0, 4.dp, 0, 0)
            }
        layout.addView(responseTextView, fullWidthParams())

        // This reads the same cached adapter the button uses. isEnabled is read only once here, so
        // the row does not follow later changes to the NFC setting.
        val nfcAdapter = nfcAdapterHolder.value
        availabilityView.text = if (nfcAdapter != null) "Yes" else "No"
        enabledView.text = if (nfcAdapter?.isEnabled == true) "Yes" else "No"

        // The vertical layout is wrapped in a ScrollView so that every section can be reached when
        // it is taller than the screen.
        return ScrollView(ctx).apply { addView(layout) }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // This runs before the references are nulled, so stopReaderMode can still update the
        // status, button and last-event views.
        stopReaderMode()
        aidInput = null
        statusView = null
        lastEventView = null
        sentApduView = null
        responseHexView = null
        responseTextView = null
        readerModeButton = null
    }

    // ── Reader mode ──────────────────────────────────────────────────────────

    private fun stopReaderMode() {
        // The early return means both the button and onDestroyView can call this without disabling
        // the adapter twice.
        if (!readerModeEnabled) return
        val act = activity
        // Without an activity the adapter call is skipped, but the flag and labels below are still
        // reset.
        if (act != null) nfcAdapterHolder.value?.disableReaderMode(act)
        readerModeEnabled = false
        statusView?.text = "Inactive"
        readerModeButton?.setLabel("Enable reader mode")
        lastEventView?.let { setStatusText(it, "Reader disabled", NfcUiStatus.NEUTRAL) }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    companion object {
        /**
         * Returns a new instance on each call, so no views share one LayoutParams object.
         */
        private fun fullWidthParams(): LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )

        private fun styleLabel(
            tv: TextView,
            bold: Boolean,
        ) {
            tv.setTextColor(ThemeProvider.of(tv.context).colors().text.primary)
            // Bold is faked on the paint, and passing false never clears an earlier fake bold.
            if (bold) tv.paint.isFakeBoldText = true
        }

        internal fun setStatusText(
            tv: TextView,
            text: String,
            status: NfcUiStatus,
        ) {
            tv.text = text
            tv.setTextColor(
                when (status) {
                    NfcUiStatus.SUCCESS -> ThemeProvider.of(tv.context).colors().text.positive
                    NfcUiStatus.ERROR -> ThemeProvider.of(tv.context).colors().text.negative
                    NfcUiStatus.WARNING -> ThemeProvider.of(tv.context).colors().text.warning
                    NfcUiStatus.NEUTRAL -> ThemeProvider.of(tv.context).colors().text.primary
                },
            )
        }

        internal fun toHex(data: ByteArray): String {
            val hex = "0123456789ABCDEF"
            val sb = StringBuilder(data.size * 2)
            for (b in data) {
                // Masking with 0xFF stops sign extension: byte -1 becomes 255 and prints as "FF"
                // rather than indexing out of range.
                val v = b.toInt() and 0xFF
                // The high nibble comes first; for 0x3A, 58 ushr 4 is 3 and 58 and 0x0F is 10,
                // which gives "3A".
                sb.append(hex[v ushr 4])
                sb.append(hex[v and 0x0F])
            }
            return sb.toString()
        }

        internal enum class NfcUiStatus {
            NEUTRAL,
            SUCCESS,
            ERROR,
            WARNING,
        }
    }

    /**
     * This lives outside the companion because it needs the widget's own context to create the
     * TextView.
     */
    private fun addSectionHeader(
        layout: LinearLayout,
        title: String,
    ) {
        TextView(context).apply {
            text = title
            styleLabel(this, bold = true)
            setPadding(0, 12.dp, 0, 0)
            layout.addView(this, fullWidthParams())
        }
    }

    /**
     * Builds a horizontal "label: value" row and returns the value TextView so the caller can
     * overwrite its text later.
     */
    private fun addLabeledRow(
        layout: LinearLayout,
        label: String,
        value: String,
    ): TextView {
        val row =
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 6.dp, 0, 0)
            }
        val labelTv =
            TextView(context).apply {
                text = "$label:"
                styleLabel(this, bold = false)
            }
        // Width 0 with weight 1 on both children splits the row evenly between label and value.
        row.addView(labelTv, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        val valueTv =
            TextView(context).apply {
                text = value
                styleLabel(this, bold = false)
            }
        row.addView(valueTv, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        layout.addView(row, fullWidthParams())
        return valueTv
    }

    // Extension: dp to pixels
    private inline val Int.dp: Int get() = (this * AppResources.get().displayMetrics.density).roundToInt()
}
