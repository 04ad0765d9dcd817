/*
 * Pushes PollCoverEditScreen above a PollScreen whose ParentPollViewModel receives the edited
 * cover. The tests cover photo replacement from crop and edit results, video playback, trim, mute
 * and quality, the caption with the emoji keyboard, back handling, and state restore. The video is
 * faked by registering duration and size with Robolectric's media metadata and player shadows for
 * the cover.mp4 source, which the test never writes. Loading is asynchronous, so waitFor polls the
 * view model state between main-looper idles. restart saves and rebuilds the activity to check
 * which editor values survive.
 */
package one.me.mediaeditor.pollcover

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.PopupMenu
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import java.io.File
import one.me.android.MainActivity
import one.me.sdk.arch.Widget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.util.DataSource
import unnamed.AppRouter
import unnamed.CoverLoaded
import unnamed.DoneInputAction
import unnamed.EmojiPanel
import unnamed.KeyboardMode
import unnamed.ParentPollViewModel
import unnamed.PhotoEditExtras
import unnamed.PollCoverEditArgs
import unnamed.PollCoverEditViewModel
import unnamed.SoftKeyboard
import unnamed.VideoQualityOption

/** The poll cover editor, pushed on the app's router by a test playing the poll-creation screen. */
@RunWith(RobolectricTestRunner::class)
class PollCoverEditScreenTest {
    /** Plays the poll-creation screen, whose view model the editor shares. */
    class PollScreen(args: Bundle = Bundle()) : Widget(args) {
        /**
         * The editor gets this widget's scopeId in its args; the caption test reads the committed
         * cover back from poll.
         */
        val poll by createViewModel { ParentPollViewModel() }

        /**
         * A bare View is enough, as only the view model is used.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?) = View(container.context)
    }

    private val context = RuntimeEnvironment.getApplication()
    private val video: Uri = Uri.fromFile(File(context.filesDir, "cover.mp4"))
    private lateinit var activity: ActivityController<MainActivity>

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Up to 500 tries 10 ms apart, about five seconds, then fails.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(500) {
            idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun image(name: String): Uri {
        val file = File(context.filesDir, name)
        // Writes a real 8x6 PNG, so the editor has a decodable image.
        file.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun router(): Router = AppRouter.instance.router()

    private fun top() = router().backstack.last().controller as PollCoverEditScreen

    private fun open(uri: Uri, isVideo: Boolean): Pair<PollScreen, PollCoverEditScreen> {
        if (isVideo) {
            val source = DataSource.toDataSource(context, uri)
            // A 10000 ms, 640x360 video; the player's MediaInfo reports the same length.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360")
            ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(10000, 0))
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val parent = PollScreen()
        router().pushController(RouterTransaction.with(parent))
        val screen = PollCoverEditScreen(PollCoverEditArgs(uri, isVideo, parent.scopeId), parent.accountScope)
        router().pushController(RouterTransaction.with(screen))
        // For a video it also waits for the end time label, which may be filled after the state
        // becomes CoverLoaded.
        waitFor { screen.viewModel.state.value is CoverLoaded && (!isVideo || screen.trimEndTimeline.text.isNotEmpty()) }
        return parent to screen
    }

    /** Saves the activity's state and starts a new one from it, as after the process was ended. */
    private fun restart(): PollCoverEditScreen {
        val state = Bundle()
        // State is saved before pause, stop and destroy, then passed to the new activity's setup.
        activity.saveInstanceState(state).pause().stop().destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup(state)
        // Waits until the restored editor has a view and a loaded cover again.
        waitFor { top().view != null && top().viewModel.state.value is CoverLoaded }
        return top()
    }

    private fun click(screen: PollCoverEditScreen, id: Int) {
        screen.view!!.findViewById<View>(id)!!.performClick()
        idle()
    }

    private fun loadedUri(screen: PollCoverEditScreen) = (screen.viewModel.state.value as? CoverLoaded)?.uri

    @Test
    fun photoShowsAndCropAndEditResultsReplaceItUnlessLoadingOrVideo() {
        val first = image("first.png")
        val second = image("second.png")
        val (_, screen) = open(first, isVideo = false)
        assertNotNull(screen.photoView.drawable)
        assertEquals(View.GONE, screen.videoContainer.visibility)

        // The crop action starts the system CROP intent on the current photo, for a result.
        click(screen, 2131298409)
        val crop = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        assertEquals(first, crop.intent.data)
        // A crop result replaces the photo with the returned uri.
        screen.onActivityResult(crop.requestCode, Activity.RESULT_OK, Intent().setData(second))
        // Sent while the cropped photo is still loading, this edit result is dropped, so second
        // stays loaded.
        screen.onPhotoEditResult(first, PhotoEditExtras())
        waitFor { loadedUri(screen) == second }

        click(screen, 2131298410)
        val edit = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_EDIT, edit.intent.action)
        // An ACTION_EDIT result replaces the photo as well.
        screen.onActivityResult(edit.requestCode, Activity.RESULT_OK, Intent().setData(first))
        waitFor { loadedUri(screen) == first }

        val (_, videoScreen) = open(video, isVideo = true)
        // On a video cover a photo-edit result is ignored.
        videoScreen.onPhotoEditResult(first, PhotoEditExtras())
        idle()
        assertEquals(video, loadedUri(videoScreen))
    }

    @Test
    fun videoPlaysOnTapWithTrimLabelsMuteAndQuality() {
        val (_, screen) = open(video, isVideo = true)
        assertEquals(View.VISIBLE, screen.videoContainer.visibility)
        assertNotNull(screen.videoTrimSlider)
        assertEquals("0:00", screen.trimStartTimeline.text)
        // Labels are m:ss, so the full 10 s video runs from 0:00 to 0:10.
        assertEquals("0:10", screen.trimEndTimeline.text)

        // Calls the slider's listener directly. 0.25 and 0.75 of 10 s are 2.5 s and 7.5 s, shown
        // cut down to whole seconds as 0:02 and 0:07.
        screen.videoTrimSlider!!.trimSliderViewModel.listener!!.onTrimChanged(0.25f, 0.75f)
        idle()
        assertEquals("0:02", screen.trimStartTimeline.text)
        assertEquals("0:07", screen.trimEndTimeline.text)

        // Tapping the video container toggles playback and the play overlay.
        screen.videoContainer.performClick()
        waitFor { screen.videoPlayOverlay.visibility == View.GONE }
        assertTrue(screen.player.isPlaying)
        screen.videoContainer.performClick()
        waitFor { screen.videoPlayOverlay.visibility == View.VISIBLE }

        // Muting is shown by dimming the mute action to half alpha.
        click(screen, 2131298420)
        assertTrue(screen.viewModel.isMuted.value)
        assertEquals(0.5f, screen.videoMuteAction.alpha)

        // Quality starts at auto; the popup item with id 1 maps to 720p.
        assertEquals(View.VISIBLE, screen.videoQualityAction.visibility)
        assertEquals("auto", screen.videoQualityAction.text)
        click(screen, 2131298423)
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(1))
        idle()
        assertEquals(VideoQualityOption.P720, screen.viewModel.selectedQuality.value)
        assertEquals("720p", screen.videoQualityAction.text)
    }

    @Test
    fun qualityIdsMapToOptionsTheMenuActionToAutoAndUnknownIdsChangeNothing() {
        val (_, screen) = open(video, isVideo = true)
        // Id 2 selects 1080p.
        screen.onActionSelected(2, null)
        assertEquals(VideoQualityOption.P1080, screen.viewModel.selectedQuality.value)
        // Neither 3 nor 8 moves the selection away from 1080p.
        screen.onActionSelected(3, null)
        screen.onActionSelected(8, null)
        assertEquals(VideoQualityOption.P1080, screen.viewModel.selectedQuality.value)
        // This id, unlike the quality ids, resets the choice to null, which stands for auto.
        screen.onActionSelected(2131297113, null)
        assertNull(screen.viewModel.selectedQuality.value)
    }

    @Test
    fun trimKeepsASecondBetweenItsBoundsWithinTheVideo() {
        val (_, screen) = open(video, isVideo = true)
        val model = screen.viewModel
        // Both bounds are clamped to 0..1.
        model.setTrim(-1f, 2f)
        assertEquals(0f to 1f, model.trimStart.value to model.trimEnd.value)
        // Worked example: start 0.95 and end 0.2 become 0.9 and 1. That keeps a 0.1 gap, which is
        // one second of the 10 s video.
        model.setTrim(0.95f, 0.2f)
        assertEquals(0.9f, model.trimStart.value, 1e-4f)
        assertEquals(1f, model.trimEnd.value, 1e-4f)
        // Equal bounds push the end one second past the start: 0.5 gives 0.6.
        model.setTrim(0.5f, 0.5f)
        assertEquals(0.6f, model.trimEnd.value, 1e-4f)
        // 65999 ms is 65.999 s, shown cut down to 1:05.
        assertEquals("1:05", PollCoverEditViewModel.timeLabel(65_999f))
    }

    @Test
    fun captionWithEmojiKeyboardIsCommittedToThePollAndBackLeavesLayersInTurn() {
        val (parent, screen) = open(image("photo.png"), isVideo = false)
        val input = screen.messageInput
        input.editText.setText("Sunset")
        ((input.getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        idle()
        assertTrue(screen.editing)
        assertTrue(screen.keyboardHelper!!.isOpen)
        assertEquals(DoneInputAction, input.inputAction)
        val panel = screen.mediaKeyboardRouter.backstack.single().controller as EmojiPanel
        (panel.view as GridView).performItemClick(null, 0, 0)
        idle()
        assertEquals(EmojiPanel.EMOJI[0] + "Sunset", screen.viewModel.captionState.value)

        // The first back closes the emoji keyboard, returning to the default mode.
        activity.get().onBackPressed()
        idle()
        assertEquals(KeyboardMode.DEFAULT, screen.viewModel.keyboard.state.value!!.mode)
        assertFalse(screen.keyboardHelper!!.isOpen)
        // With only the soft keyboard up, back hides it and leaves the editor attached.
        input.setKeyboardVisible(true)
        activity.get().onBackPressed()
        idle()
        assertFalse(SoftKeyboard.state)
        assertTrue(screen.isAttached)

        (input.getChildAt(3)).performClick()
        idle()
        val cover = parent.poll.cover.value!!
        assertEquals(EmojiPanel.EMOJI[0] + "Sunset", cover.caption)
        assertEquals(parent, router().backstack.last().controller)
        assertFalse(screen.isAttached)

        val (_, other) = open(image("other.png"), isVideo = false)
        // With no keyboard open, back closes the editor.
        activity.get().onBackPressed()
        idle()
        assertFalse(other.isAttached)
    }

    @Test
    fun restoreKeepsThePhotoAndTheTrimWithAnAutoQualityAsNull() {
        val (_, photo) = open(image("first.png"), isVideo = false)
        val second = image("second.png")
        // Fed with request code 3101, this result replaces the photo with second, which survives
        // the restart.
        photo.onActivityResult(3101, Activity.RESULT_OK, Intent().setData(second))
        waitFor { loadedUri(photo) == second }
        assertEquals(second, loadedUri(restart()))

        val (_, screen) = open(video, isVideo = true)
        screen.viewModel.setTrim(0.2f, 0.8f)
        screen.viewModel.toggleMute()
        // Id 2 selects 1080p before the restart.
        screen.onActionSelected(2, null)
        var restored = restart()
        assertEquals(0.2f to 0.8f, restored.viewModel.trimStart.value to restored.viewModel.trimEnd.value)
        assertTrue(restored.viewModel.isMuted.value)
        assertEquals(VideoQualityOption.P1080, restored.viewModel.selectedQuality.value)

        // Auto is stored as null and restores as null, while the saved trim still holds 0.2.
        restored.onActionSelected(2131297113, null)
        restored = restart()
        assertNull(restored.viewModel.selectedQuality.value)
        assertEquals(0.2f, restored.savedTrim!!.trimStart)
    }
}
