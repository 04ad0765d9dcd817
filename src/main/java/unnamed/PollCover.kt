package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModel
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the poll-creation screen hands to the cover editor. */
data class PollCoverEditArgs(val sourceUri: Uri, val isVideo: Boolean, val parentScopeId: ScopeId)

/** The trim of a video cover as the editor saves it; a null quality is the automatic one. */
data class SavedVideoTrim(val trimStart: Float, val trimEnd: Float, val isMuted: Boolean, val quality: Int?)

/** A cover that the editor commits to the poll. Trim bounds are fractions of the video's length. */
data class PollCover(
    val uri: Uri,
    val isVideo: Boolean,
    val caption: String,
    val trim: SavedVideoTrim?,
) : Serializable

/** The poll-creation screen's view model, shared under its scope: holds the poll's cover. */
class ParentPollViewModel : ViewModel() {
    val cover = MutableStateFlow<PollCover?>(null)
}

sealed interface CoverState

object CoverLoading : CoverState

/** The loaded cover: its URI and the image shown for it (the photo, or the video's first frame). */
class CoverLoaded(val uri: Uri, val image: Bitmap?) : CoverState

class VideoInfo(val durationMs: Long, val width: Int, val height: Int)

/** What the trim row shows: bounds as fractions, their time labels, mute and quality. */
data class TrimState(
    val start: Float,
    val end: Float,
    val startLabel: String,
    val endLabel: String,
    val muted: Boolean,
    val quality: VideoQualityOption?,
)

enum class VideoQualityOption(val id: Int, val label: String) {
    P480(0, "480p"),
    P720(1, "720p"),
    P1080(2, "1080p"),
}

enum class KeyboardMode { DEFAULT, EMOJI }

class KeyboardState(val mode: KeyboardMode)

class KeyboardModel {
    val state = MutableStateFlow<KeyboardState?>(KeyboardState(KeyboardMode.DEFAULT))
}

sealed interface PollCoverEvent {
    class OpenCrop(val uri: Uri) : PollCoverEvent

    class OpenEditor(val uri: Uri) : PollCoverEvent

    object ChooseQuality : PollCoverEvent

    object Close : PollCoverEvent
}

/** Extras that a photo editor hands back with its result. */
class PhotoEditExtras(val extras: Bundle? = null)

interface PhotoEditResultListener {
    fun onPhotoEditResult(uri: Uri, extras: PhotoEditExtras)

    fun onPhotoEditCancelled()
}

class CropResult(val uri: Uri)

interface CropResultListener {
    fun onCropResult(result: CropResult)
}

/** The crop result waiting for its screen. */
class CropResultStore {
    var result: CropResult? = null

    fun clear() {
        result = null
    }

    companion object {
        @JvmField
        val instance = CropResultStore()
    }
}

interface ActionSheetListener {
    fun onActionSelected(id: Int, payload: Bundle?)
}

/** A screen that gives the colours of the system bars while it is shown. */
interface SystemBarColors {
    fun statusBarColor(): Int

    fun navigationBarColor(): Int
}

/** The cover editor's state: loads the photo or the video, holds trim, mute, quality and caption, and commits the cover. */
class PollCoverEditViewModel(
    val config: PollCoverEditArgs,
    imageUri: Uri,
    trim: SavedVideoTrim?,
    private val player: VideoPlayer?,
    private val parent: ParentPollViewModel,
    caption: String,
    private val context: Context,
) : ViewModel() {
    val tag = "PollCoverEditViewModel"
    private val scope = MainScope()
    val state = MutableStateFlow<CoverState>(CoverLoading)
    val loadingState get() = state
    val events = MutableSharedFlow<PollCoverEvent>(extraBufferCapacity = 8)
    val captionState = MutableStateFlow(caption)
    val keyboard = KeyboardModel()
    val videoInfo = MutableStateFlow<VideoInfo?>(null)
    val playbackState = MutableStateFlow(false)
    val trimStart = MutableStateFlow(trim?.trimStart ?: 0f)
    val trimEnd = MutableStateFlow(trim?.trimEnd ?: 1f)
    val isMuted = MutableStateFlow(trim?.isMuted ?: false)
    val selectedQuality = MutableStateFlow(VideoQualityOption.entries.firstOrNull { it.id == trim?.quality })
    val trimState = combine(videoInfo, trimStart, trimEnd, isMuted, selectedQuality) { info, start, end, muted, quality ->
        info?.let { TrimState(start, end, timeLabel(start * it.durationMs), timeLabel(end * it.durationMs), muted, quality) }
    }

    init {
        load(imageUri)
    }

    override fun onCleared() = scope.cancel()

    fun replaceImage(uri: Uri) = load(uri)

    private fun load(uri: Uri) {
        state.value = CoverLoading
        scope.launch {
            val image = withContext(Dispatchers.IO) {
                if (config.isVideo) readVideo(uri) else context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
            }
            state.value = CoverLoaded(uri, image)
        }
    }

    private fun readVideo(uri: Uri): Bitmap? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            fun number(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
            videoInfo.value = VideoInfo(
                number(MediaMetadataRetriever.METADATA_KEY_DURATION),
                number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
                number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
            )
            return retriever.frameAtTime
        } finally {
            retriever.release()
        }
    }

    private fun loadedUri(): Uri? = (state.value as? CoverLoaded)?.uri

    fun onCropClick() {
        loadedUri()?.let { events.tryEmit(PollCoverEvent.OpenCrop(it)) }
    }

    fun onEditClick() {
        loadedUri()?.let { events.tryEmit(PollCoverEvent.OpenEditor(it)) }
    }

    fun onQualityClick() {
        events.tryEmit(PollCoverEvent.ChooseQuality)
    }

    /** The quality menu's automatic choice. */
    fun onMenuActionSelected() {
        selectedQuality.value = null
    }

    fun togglePlayback() {
        val player = player ?: return
        if (player.isPlaying) player.pause() else player.play()
    }

    fun onPlayingChanged(playing: Boolean) {
        playbackState.value = playing
    }

    /** The player is ready: it starts at the trim's start with the chosen sound. */
    fun onPlayerReady() {
        val info = videoInfo.value ?: return
        player?.seekTo((trimStart.value * info.durationMs).toLong())
    }

    fun toggleMute() {
        isMuted.value = !isMuted.value
    }

    /** Moves the trim, keeping start before end by at least a second (or the whole video when it is shorter). */
    fun setTrim(start: Float, end: Float) {
        val duration = videoInfo.value?.durationMs ?: return
        val gap = if (duration > MIN_TRIM_MS) MIN_TRIM_MS.toFloat() / duration else 1f
        val newStart = start.coerceIn(0f, 1f - gap)
        trimStart.value = newStart
        trimEnd.value = end.coerceIn(newStart + gap, 1f)
    }

    fun setKeyboardMode(mode: KeyboardMode) {
        keyboard.state.value = KeyboardState(mode)
    }

    fun onCaptionChanged(text: String) {
        captionState.value = text
    }

    fun onBackPressed() {
        events.tryEmit(PollCoverEvent.Close)
    }

    /** Commits the loaded cover with its caption (and trim for a video) to the poll, then closes. */
    fun onDone() {
        val uri = loadedUri() ?: return
        val trim = if (config.isVideo) SavedVideoTrim(trimStart.value, trimEnd.value, isMuted.value, selectedQuality.value?.id) else null
        parent.cover.value = PollCover(uri, config.isVideo, captionState.value.trim(), trim)
        events.tryEmit(PollCoverEvent.Close)
    }

    companion object {
        const val MIN_TRIM_MS = 1000L

        /** Minutes and seconds of a time in milliseconds, as 1:05. */
        fun timeLabel(ms: Float): String {
            val seconds = (ms / 1000).toInt()
            return "%d:%02d".format(seconds / 60, seconds % 60)
        }
    }
}
