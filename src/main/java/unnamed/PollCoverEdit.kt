/*
 * Connects the poll cover editor screen to its view model. Most classes here are small adapters
 * that switch on a selector number and reach into the shared screen. The provider builds the
 * screen's values and its view model. The collector turns the view model's flows back into view
 * changes. Listeners and callbacks forward clicks, trim moves, caption edits and player changes
 * into the view model. deliverResult routes crop and editor results to the screen. SoftKeyboard
 * pushes keyboard visibility to followers such as HostCallbacks. State kept on the screen, such as
 * editing, keyboardVisible, playbackSession and activePopup, is read and written from several of
 * these classes.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.PopupMenu
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import one.me.mediaeditor.pollcover.PollCoverEditScreen
import one.me.videoeditor.trimslider.TrimSliderViewModel

/** Makes the view model that the provider gives. */
class ViewModelFactories(private val provider: () -> Any?, @Suppress("UNUSED_PARAMETER") mask: Int) : () -> ViewModelProvider.Factory {
    /**
     * Each call builds a new factory that returns whatever the provider gives. The cast is
     * unchecked, so a value of another type is not caught inside create.
     */
    override fun invoke(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = provider() as T
    }
}

class PlaybackSession(val uri: Uri)

/** The cover editor's values, picked by number. */
class PollCoverEditProvider(private val screen: PollCoverEditScreen, private val selector: Int) : () -> Any? {
    /**
     * Selectors 0 and 1 give the input buttons, 2 to 5 give screen values, 6 builds the view
     * model, and any other number builds a MediaKeyboardViewModel.
     */
    override fun invoke(): Any? = with(screen) {
        when (selector) {
            // While editing is true (emoji mode) the button asks for DEFAULT, otherwise EMOJI.
            // Collector case 0 then sets editing from the resulting state.
            0 -> InputButton(EMOJI_LABEL) { viewModel.setKeyboardMode(if (editing) KeyboardMode.DEFAULT else KeyboardMode.EMOJI) }
            // Flips the soft keyboard using keyboardVisible, which HostCallbacks keeps current.
            1 -> InputButton(KEYBOARD_LABEL) { messageInput.setKeyboardVisible(!keyboardVisible) }
            2 -> bottomPanelHeight()
            3 -> updateInputAction()
            4 -> sharedViewModel.cover.value?.caption
            5 -> restoredPhotoUri ?: sourceUri
            // The player goes in only for a video, so togglePlayback does nothing for a photo. The
            // caption starts empty when initialText holds null.
            6 -> PollCoverEditViewModel(
                PollCoverEditArgs(sourceUri, isVideo, parentScopeId),
                initialState.value as Uri,
                savedTrim,
                if (isVideo) player else null,
                sharedViewModel,
                initialText.value?.toString().orEmpty(),
                context.applicationContext,
            )
            else -> MediaKeyboardViewModel()
        }
    }

    companion object {
        const val EMOJI_LABEL = "\uD83D\uDE0A"
        const val KEYBOARD_LABEL = "\u2328"
    }
}

/** The cover editor's reactions to its view model's flows, picked by number. */
class PollCoverEditCollector(
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
    private val screen: PollCoverEditScreen,
    private val selector: Int,
) : suspend (Any?) -> Unit {
    override suspend fun invoke(value: Any?): Unit = with(screen) {
        when (selector) {
            0 -> {
                // Emoji mode hides the soft keyboard before showing the helper, so the two are
                // never both opened by this branch.
                editing = (value as KeyboardState).mode == KeyboardMode.EMOJI
                if (editing) {
                    messageInput.setKeyboardVisible(false)
                    keyboardHelper?.show()
                } else {
                    keyboardHelper?.hide()
                }
                updateInputAction()
            }
            1 -> {
                val info = value as VideoInfo
                videoContainer.visibility = View.VISIBLE
                videoQualityAction.visibility = View.VISIBLE
                videoView.setVideoSize(info.width, info.height)
                // readVideo sets videoInfo before load publishes CoverLoaded, so the state can
                // still be CoverLoading here, and then the source URI is used.
                val uri = (viewModel.state.value as? CoverLoaded)?.uri ?: sourceUri
                // The guard wires listener, view and source only once, even if videoInfo emits
                // again after replaceImage.
                if (playbackSession == null) {
                    playbackSession = PlaybackSession(uri)
                    player.addListener(playerListener)
                    player.setVideoView(videoView)
                    player.setSource(uri)
                }
            }
            // The play overlay shows only while playback is paused.
            2 -> videoPlayOverlay.visibility = if (value as Boolean) View.GONE else View.VISIBLE
            3 -> {
                val trim = value as TrimState
                trimStartTimeline.text = trim.startLabel
                trimEndTimeline.text = trim.endLabel
                videoMuteAction.alpha = if (trim.muted) 0.5f else 1f
                player.setMuted(trim.muted)
                // A null quality is the automatic choice, shown with the lowercased automatic
                // label.
                videoQualityAction.text = trim.quality?.label ?: context.getString(QUALITY_AUTO_LABEL).lowercase(Locale.ROOT)
                videoTrimSlider?.trimSliderViewModel?.setRange(trim.start, trim.end)
            }
            4 -> {
                // Duration 0 skips the block, which also avoids dividing by zero below.
                val duration = viewModel.videoInfo.value?.durationMs ?: 0L
                if (duration > 0) {
                    val position = value as Long
                    // Keeps playback looping inside the trim. With a duration of 10000 ms and a
                    // trim of 0.2 to 0.6, reaching 6000 ms while playing seeks back to 2000 ms.
                    if (player.isPlaying && position >= viewModel.trimEnd.value * duration) {
                        player.seekTo((viewModel.trimStart.value * duration).toLong())
                    }
                    videoTrimSlider?.trimSliderViewModel?.setPosition(position.toFloat() / duration)
                }
            }
            6 -> when (val event = value as PollCoverEvent) {
                is PollCoverEvent.OpenCrop -> startActivityForResult(editIntent(CROP_ACTION, event.uri), REQUEST_CROP)
                is PollCoverEvent.OpenEditor -> startActivityForResult(editIntent(Intent.ACTION_EDIT, event.uri), REQUEST_EDIT)
                // The menu holds the automatic item plus one item per option, using the option
                // ids. A click goes to onActionSelected with no payload, and dismissing it clears
                // activePopup through hostHandler.
                PollCoverEvent.ChooseQuality -> {
                    val popup = PopupMenu(context, videoQualityAction)
                    popup.menu.add(0, MENU_QUALITY_AUTO, 0, QUALITY_AUTO_LABEL)
                    VideoQualityOption.entries.forEach { popup.menu.add(0, it.id, 0, it.label) }
                    popup.setOnMenuItemClickListener { item ->
                        onActionSelected(item.itemId, null)
                        true
                    }
                    popup.setOnDismissListener(hostHandler)
                    activePopup = popup
                    popup.show()
                }
                PollCoverEvent.Close -> router.popController(this)
            }
            7 -> {
                // A video's image is never put in photoView; the video shows through videoView.
                loadingView.visibility = if (value is CoverLoading) View.VISIBLE else View.GONE
                if (value is CoverLoaded && !isVideo) photoView.setImageBitmap(value.image)
            }
            else -> if (messageInput.editText.text.toString() != value) messageInput.setText(value as String)
        }
    }

    /**
     * Grants the editing app read and write access to the URI.
     */
    private fun editIntent(action: String, uri: Uri) = Intent(action)
        .setDataAndType(uri, "image/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    companion object {
        const val REQUEST_CROP = 3101
        const val REQUEST_EDIT = 3102
        const val CROP_ACTION = "com.android.camera.action.CROP"
        const val MENU_QUALITY_AUTO = 2131297113
        const val QUALITY_AUTO_LABEL = 2131824812

        /** Hands a crop or photo editor's result to the screen's result listeners. */
        @JvmStatic
        fun deliverResult(screen: PollCoverEditScreen, requestCode: Int, resultCode: Int, data: Intent?) {
            val uri = data?.data
            when {
                // A missing URI or a result other than OK counts as cancelled. Only the editor
                // request reports it; a cancelled crop is silent.
                uri == null || resultCode != Activity.RESULT_OK -> if (requestCode == REQUEST_EDIT) screen.onPhotoEditCancelled()
                // The result is put in the shared CropResultStore before the screen receives it.
                requestCode == REQUEST_CROP -> screen.onCropResult(CropResult(uri).also { CropResultStore.instance.result = it })
                requestCode == REQUEST_EDIT -> screen.onPhotoEditResult(uri, PhotoEditExtras(data?.extras))
            }
        }
    }
}

/** Keyboard events as they pass: logged for the screen's view model. */
class SuspendActions(
    @Suppress("UNUSED_PARAMETER") flow: Any?,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
    private val screen: PollCoverEditScreen,
    @Suppress("UNUSED_PARAMETER") selector: Int,
) : suspend (Any?) -> Unit {
    override suspend fun invoke(value: Any?) {
        val logger = AppLog.logger ?: return
        // Logs only when a logger exists and DEBUG is enabled.
        if (logger.isEnabled(LogLevel.DEBUG)) logger.log(LogLevel.DEBUG, screen.viewModel.tag, "keyboard event: $value")
    }
}

/** The cover editor's callbacks, picked by number: top bar back (0), send (1), keyboard container insets (2). */
class PollCoverEditCallback(private val screen: PollCoverEditScreen, private val selector: Int) :
    () -> Unit, (View, WindowInsetsCompat) -> Unit {
    override fun invoke() {
        with(screen) {
            if (selector == 0) {
                handleBack()
            } else if (keyboardVisible || editing) {
                viewModel.setKeyboardMode(KeyboardMode.DEFAULT)
                messageInput.setKeyboardVisible(false)
            } else {
                viewModel.onDone()
            }
        }
    }

    override fun invoke(view: View, insets: WindowInsetsCompat) {
        // Stores the keyboard's bottom inset, which is 0 while the keyboard is hidden.
        screen.lastBottomHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
    }
}

/** The cover editor's clicks: quality (0), play/pause (1), mute (2). */
class PollCoverEditClickListener(private val screen: PollCoverEditScreen, private val selector: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (selector) {
            0 -> screen.viewModel.onQualityClick()
            1 -> screen.viewModel.togglePlayback()
            else -> screen.viewModel.toggleMute()
        }
    }
}

/** The photo actions: edit (0) and crop (1). */
class PollCoverEditViewClickListener(
    @Suppress("UNUSED_PARAMETER") view: View,
    private val screen: PollCoverEditScreen,
    private val selector: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Selector 1 crops; any other selector opens the editor.
        if (selector == 1) screen.viewModel.onCropClick() else screen.viewModel.onEditClick()
    }
}

/** Follows the soft keyboard for the screen while the screen lives. */
class HostCallbacks(private val screen: PollCoverEditScreen, @Suppress("UNUSED_PARAMETER") selector: Int) : (Boolean) -> Unit {
    init {
        // SoftKeyboard holds followers weakly, so this stays registered only while something else
        // references the instance.
        SoftKeyboard.listeners.add(this)
    }

    override fun invoke(visible: Boolean) {
        screen.keyboardVisible = visible
        // Updates the input action only while the screen has a view.
        if (screen.view != null) screen.updateInputAction()
    }
}

/** Forgets the quality menu once it is dismissed. */
class HostHandlers(private val screen: PollCoverEditScreen, @Suppress("UNUSED_PARAMETER") selector: Int) :
    PopupMenu.OnDismissListener {
    override fun onDismiss(menu: PopupMenu) {
        screen.activePopup = null
    }
}

/** Passes caption edits to the view model, except the screen's own prefill. */
class TextWatchers(private val screen: PollCoverEditScreen, @Suppress("UNUSED_PARAMETER") selector: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        // While videoTrimChanged is true, text changes are not passed to the view model.
        if (!screen.videoTrimChanged) screen.viewModel.onCaptionChanged(s.toString())
    }
}

/** Passes the trim slider's moves to the view model. */
class SliderListeners(private val screen: PollCoverEditScreen, @Suppress("UNUSED_PARAMETER") selector: Int) :
    TrimSliderViewModel.Listener {
    override fun onTrimChanged(start: Float, end: Float) {
        // setTrim may coerce the bounds, so the seek reads the stored start rather than the raw
        // one. For a 5000 ms video the minimum gap is 0.2, so a start of 0.9 becomes 0.8 and
        // playback seeks to 4000 ms.
        screen.viewModel.setTrim(start, end)
        val duration = screen.viewModel.videoInfo.value?.durationMs ?: return
        screen.player.seekTo((screen.viewModel.trimStart.value * duration).toLong())
    }
}

class PollCoverPlayerListener(private val screen: PollCoverEditScreen) : VideoPlayer.Listener {
    override fun onPrepared() = screen.viewModel.onPlayerReady()
}

class PollCoverPlaybackListener(private val screen: PollCoverEditScreen) : VideoPlayer.Listener {
    override fun onPlayingChanged(playing: Boolean) = screen.viewModel.onPlayingChanged(playing)
}

typealias AccountComponent = AccountScopeHolder

/** The soft keyboard's visibility as the caption inputs show and hide it, and who follows it. */
object SoftKeyboard {
    /**
     * The last visibility passed to update.
     */
    @JvmField
    var state = false

    /** Held weakly: a follower lives as long as its screen. */
    val listeners: MutableSet<(Boolean) -> Unit> = Collections.newSetFromMap(WeakHashMap())

    @JvmStatic
    fun isShown(state: Boolean): Boolean = state

    /** The keyboard's height: the window's IME inset. */
    @JvmStatic
    fun height(context: android.content.Context): Int = (context as? Activity)?.window?.decorView
        ?.let { androidx.core.view.ViewCompat.getRootWindowInsets(it) }
        ?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0

    fun update(visible: Boolean) {
        state = visible
        // Iterates over a copy, so followers that are added or collected during the loop do not
        // disturb it.
        listeners.toList().forEach { it(visible) }
    }
}
