/*
 * Wraps one MediaPlayer that plays one source at a time and passes its state to the listeners that
 * are registered. setSource resets the player and starts asynchronous preparation. The prepared
 * flag is set only in the prepared callback and is cleared by reset and stop. That flag gates
 * play, seekTo, position and isPlaying. Play-state changes reach listeners through notifyPlaying,
 * from play, pause, stop and reset and also from playback completion. PlayerHolder builds its
 * player on the first get, VideoPlayerView fits the surface to the video's aspect, and PlayerFlows
 * polls the position on a fixed interval.
 */
package unnamed

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceView
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The app's video player, over Android's MediaPlayer, with the listeners that screens add. */
class VideoPlayer(private val context: Context) {
    interface Listener {
        fun onPrepared() {}

        fun onPlayingChanged(playing: Boolean) {}
    }

    private val mediaPlayer = MediaPlayer()
    /**
     * A copy-on-write set, so a listener that adds or removes listeners from inside a callback
     * does not disturb the loop in progress, and adding the same listener twice keeps a single
     * entry.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    /**
     * Stays false from setSource until the prepared callback runs, so calls that need a prepared
     * MediaPlayer are skipped in between.
     */
    private var prepared = false

    init {
        mediaPlayer.setOnPreparedListener {
            prepared = true
            listeners.forEach { it.onPrepared() }
        }
        mediaPlayer.setOnCompletionListener { notifyPlaying(false) }
    }

    val isPlaying: Boolean get() = prepared && mediaPlayer.isPlaying

    /** The play position in milliseconds. */
    val position: Long get() = if (prepared) mediaPlayer.currentPosition.toLong() else 0L

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Loads the video and prepares it; listeners hear onPrepared when it is ready. */
    fun setSource(uri: Uri) {
        // setDataSource needs a MediaPlayer in its idle state, so the player is reset first. That
        // also tells listeners playback stopped if it was playing.
        reset()
        mediaPlayer.setDataSource(context, uri)
        mediaPlayer.prepareAsync()
    }

    fun play() {
        if (!prepared || mediaPlayer.isPlaying) return
        mediaPlayer.start()
        notifyPlaying(true)
    }

    fun pause() {
        if (!isPlaying) return
        mediaPlayer.pause()
        notifyPlaying(false)
    }

    fun seekTo(positionMs: Long) {
        if (prepared) mediaPlayer.seekTo(positionMs.toInt())
    }

    fun setMuted(muted: Boolean) {
        val volume = if (muted) 0f else 1f
        mediaPlayer.setVolume(volume, volume)
    }

    fun setVideoView(view: VideoPlayerView?) = mediaPlayer.setDisplay(view?.holder)

    fun reset() {
        // Read before prepared is cleared, because isPlaying reports false as soon as prepared is
        // false.
        val playing = isPlaying
        prepared = false
        mediaPlayer.reset()
        if (playing) notifyPlaying(false)
    }

    fun stop() {
        if (!prepared) return
        val playing = isPlaying
        mediaPlayer.stop()
        prepared = false
        if (playing) notifyPlaying(false)
    }

    private fun notifyPlaying(playing: Boolean) = listeners.forEach { it.onPlayingChanged(playing) }
}

/** Holds an account's video player: dependency 214. */
class PlayerHolder(private val context: Context) {
    private val player by lazy { VideoPlayer(context) }

    fun get(): VideoPlayer = player
}

/** The surface a video plays on, sized to the video's aspect within its parent. */
class VideoPlayerView(context: Context) : SurfaceView(context) {
    private var videoWidth = 0
    private var videoHeight = 0

    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (videoWidth <= 0 || videoHeight <= 0) return setMeasuredDimension(0, 0)
        // The smaller of the two ratios keeps the whole video inside the space. Example: a
        // 1920x1080 video in a 1000x1000 space gives min(0.52, 0.93), so it measures 1000x562.
        val scale = minOf(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        setMeasuredDimension((videoWidth * scale).toInt(), (videoHeight * scale).toInt())
    }

    fun release() {
        holder.surface?.release()
    }
}

object PlayerFlows {
    /** The player's position, every interval while collected. */
    @JvmStatic
    fun positionUpdates(player: VideoPlayer, interval: Duration): Flow<Long> = flow {
        // Loops until the collector is cancelled. delay is the suspension point where cancellation
        // takes effect.
        while (true) {
            emit(player.position)
            delay(interval)
        }
    }
}
