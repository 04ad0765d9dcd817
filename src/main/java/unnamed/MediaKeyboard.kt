/*
 * Turns emoji picks into caption text and moves the emoji panel in and out. A tap in EmojiPanel
 * goes through KeyboardCallbacks into the view model's events flow. MediaKeyboardBinder collects
 * that flow and writes each emoji into MessageInputView's EditText at the cursor.
 * MediaKeyboardHelper owns the panel's open state: it sizes the container, sets or clears the
 * router's backstack, moves the bottom view by a margin, and calls onChanged after each real
 * change. MessageInputView lays out the buttons and field and reports keyboard visibility to
 * SoftKeyboard.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModel
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

sealed interface KeyboardEvent {
    data class Emoji(val text: String) : KeyboardEvent
}

/** The emoji keyboard's view model: the picks it sends to the input. */
class MediaKeyboardViewModel : ViewModel() {
    /**
     * With no replay, tryEmit never suspends and up to 16 picks can wait for a slow collector; a
     * pick sent while nothing collects is not kept.
     */
    val events = MutableSharedFlow<KeyboardEvent>(extraBufferCapacity = 16)
}

/** What the emoji panel calls back with. */
class KeyboardCallbacks(private val viewModel: MediaKeyboardViewModel, @Suppress("UNUSED_PARAMETER") selector: Int) {
    fun onEmoji(text: String) {
        // tryEmit is used because a click listener cannot suspend, and its result is not checked.
        viewModel.events.tryEmit(KeyboardEvent.Emoji(text))
    }
}

/** The emoji panel: a grid of emoji. */
class EmojiPanel : Controller() {
    /**
     * MediaKeyboardHelper sets this before pushing the panel; while it is null, taps do nothing.
     */
    var callbacks: KeyboardCallbacks? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val grid = GridView(container.context)
        grid.numColumns = 8
        // The adapter holds the same EMOJI list, so a click position indexes straight into it.
        grid.adapter = ArrayAdapter(container.context, android.R.layout.simple_list_item_1, EMOJI)
        grid.setOnItemClickListener { _, _, position, _ -> callbacks?.onEmoji(EMOJI[position]) }
        return grid
    }

    companion object {
        /**
         * The inclusive range holds 0x50 code points, giving 80 strings, which is 10 rows of 8.
         * Character.toChars turns each code point above U+FFFF into a surrogate pair.
         */
        val EMOJI = (0x1F600..0x1F64F).map { String(Character.toChars(it)) }
    }
}

/**
 * Shows the emoji panel in its container's router below the bottom panel, which it lifts by the
 * panel's height, and tells the screen after each change.
 */
class MediaKeyboardHelper(
    private val router: Router,
    private val container: View,
    private val bottom: View,
    @Suppress("UNUSED_PARAMETER") heightProvider: () -> Any?,
    @Suppress("UNUSED_PARAMETER") edgeToEdge: Boolean,
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    emojiOpen: Boolean,
    private val callbacks: KeyboardCallbacks,
    @Suppress("UNUSED_PARAMETER") unused: Any?,
    private val onChanged: () -> Any?,
    @Suppress("UNUSED_PARAMETER") mask: Int,
) {
    /**
     * This flag makes repeated show or hide calls no-ops, so the panel is not pushed twice and
     * onChanged fires once per change.
     */
    var isOpen = false
        private set

    init {
        if (emojiOpen) show()
    }

    fun show() {
        if (isOpen) return
        isOpen = true
        // If SoftKeyboard gives no positive height, the fixed height is used instead, e.g. at
        // density 2.75 it is 260 × 2.75 = 715 px.
        val height = SoftKeyboard.height(container.context).takeIf { it > 0 }
            ?: (PANEL_HEIGHT_DP * container.resources.displayMetrics.density).roundToInt()
        // Assigning layoutParams again, rather than only mutating the object, makes the view
        // request a new layout.
        container.layoutParams = container.layoutParams.also { it.height = height }
        setBottomMargin(height)
        // setRoot replaces whatever the router held, so only one panel is ever shown.
        router.setRoot(RouterTransaction.with(EmojiPanel().also { it.callbacks = callbacks }))
        onChanged()
    }

    fun hide() {
        if (!isOpen) return
        isOpen = false
        // Passing a null change handler empties the router and removes the panel.
        router.setBackstack(emptyList(), null)
        setBottomMargin(0)
        onChanged()
    }

    /**
     * Only the flag is reset; the router and margin stay as they are, so a later hide does nothing
     * and a later show runs in full.
     */
    fun release() {
        isOpen = false
    }

    private fun setBottomMargin(margin: Int) {
        // The bottom view's parent must give MarginLayoutParams, or this cast throws.
        bottom.layoutParams = (bottom.layoutParams as ViewGroup.MarginLayoutParams).also { it.bottomMargin = margin }
    }

    companion object {
        const val PANEL_HEIGHT_DP = 260
    }
}

/** Puts the emoji keyboard's picks into the caption at its cursor, for as long as the scope lives. */
class MediaKeyboardBinder(private val viewModel: MediaKeyboardViewModel, private val input: MessageInputView) {
    fun bind(scope: CoroutineScope) {
        // launchIn ends the collection when the scope is cancelled. Each bind adds another
        // collector to the shared flow.
        viewModel.events.onEach { event ->
            if (event is KeyboardEvent.Emoji) {
                val edit = input.editText
                // A selection index of -1 becomes 0. When start equals end, the text is inserted
                // there, e.g. at 2 in "hi" the emoji follows "hi". A selected range is replaced.
                edit.text.replace(edit.selectionStart.coerceAtLeast(0), edit.selectionEnd.coerceAtLeast(0), event.text)
            }
        }.launchIn(scope)
    }
}

/** The send button's action: send (the default) or done with editing. */
sealed interface InputAction

object DefaultInputAction : InputAction

object DoneInputAction : InputAction

/** A caption input: left and right buttons around the text field, and the send button. */
class MessageInputView(context: Context) : LinearLayout(context) {
    val editText = EditText(context)
    private val sendButton = ImageView(context)
    private val left = LinearLayout(context)
    private val right = LinearLayout(context)
    /**
     * When this is null, currentTheme falls back to ThemeProvider.current.
     */
    var themeOverride: ThemeColors? = null
    var inputAction: InputAction = DefaultInputAction
        private set

    init {
        gravity = Gravity.CENTER_VERTICAL
        val size = (40 * resources.displayMetrics.density).roundToInt()
        addView(left)
        // Width 0 with weight 1 gives the field all the space left after the side containers and
        // the 40 dp send button.
        addView(editText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(right)
        addView(sendButton, LayoutParams(size, size))
        // Gaining focus opens the soft keyboard.
        editText.setOnFocusChangeListener { _, focused -> if (focused) setKeyboardVisible(true) }
    }

    fun currentTheme(): ThemeColors = themeOverride ?: ThemeProvider.current

    fun onThemeChanged(theme: ThemeColors) {
        editText.setTextColor(theme.text.primary)
        editText.setHintTextColor(theme.text.hint)
    }

    fun setText(text: CharSequence) = editText.setText(text)

    fun setActionIcon(resId: Int) = sendButton.setImageResource(resId)

    /** The done action shows the send button activated. */
    fun setInputAction(action: InputAction) {
        inputAction = action
        // isActivated lets a state-list drawable show the done look.
        sendButton.isActivated = action == DoneInputAction
    }

    /**
     * Each call adds one more view, and nothing here removes views.
     */
    fun setLeftAction(view: View) = left.addView(view)

    fun setRightAction(view: View) = right.addView(view)

    /** The send button, and with imeSend the keyboard's send key, call the listener. */
    fun setOnSendListener(listener: () -> Unit, imeSend: Boolean) {
        sendButton.setOnClickListener { listener() }
        if (imeSend) {
            editText.imeOptions = EditorInfo.IME_ACTION_SEND
            // The listener returns true, consuming the action, only for the send id; other actions
            // get their default handling.
            editText.setOnEditorActionListener { _, id, _ -> (id == EditorInfo.IME_ACTION_SEND).also { if (it) listener() } }
        }
    }

    fun setKeyboardVisible(visible: Boolean) {
        val manager = checkNotNull(context.getSystemService(InputMethodManager::class.java))
        if (visible) {
            // If the focus was elsewhere, requestFocus fires the focus listener, which calls this
            // method once more. The inner requestFocus finds the view already focused, so
            // showSoftInput and SoftKeyboard.update run twice in that case.
            editText.requestFocus()
            manager.showSoftInput(editText, 0)
        } else {
            // The window token is read while the field still has focus; clearing the focus
            // follows.
            manager.hideSoftInputFromWindow(editText.windowToken, 0)
            editText.clearFocus()
        }
        SoftKeyboard.update(visible)
    }
}

/** A button of the input: its label and what it does. */
class InputButton(val label: String, val onClick: () -> Unit)

object InputButtons {
    /** The input's button that the provider describes. */
    @JvmStatic
    fun create(context: Context, provider: () -> Any?): View {
        // The provider must return an InputButton, or this cast throws.
        val button = provider() as InputButton
        // The button is the same 40 dp square as the send button.
        val size = (40 * context.resources.displayMetrics.density).roundToInt()
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(size, size)
            gravity = Gravity.CENTER
            textSize = 20f
            text = button.label
            setOnClickListener { button.onClick() }
        }
    }
}
