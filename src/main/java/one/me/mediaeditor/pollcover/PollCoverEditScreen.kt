/*
 * Runs the editing screen for a poll cover, which is either a photo or a video depending on
 * isVideo. onCreateView builds the view tree in code, and the ids it assigns must match the
 * viewBinding delegates. onViewCreated then subscribes to the flows of PollCoverEditViewModel,
 * sets up the media keyboard helper and, for video, the trim slider widget and player listeners;
 * onDestroyView tears all of these down again. User input from clicks, action sheets and
 * photo-edit or crop results goes to the view model, and collectors carry its state back into the
 * views. The photo URI and the video trim settings survive recreation through the saved-state
 * bundle.
 */
package one.me.mediaeditor.pollcover

import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import one.me.sdk.arch.Widget
import one.me.videoeditor.trimslider.VideoTrimSliderWidget
import unnamed.AccountComponent
import unnamed.ActionSheetListener
import unnamed.AppLog
import unnamed.BundleArgument
import unnamed.ChildSlotRouter
import unnamed.ColorValue
import unnamed.CoverLoaded
import unnamed.CoverLoading
import unnamed.CropResult
import unnamed.CropResultListener
import unnamed.CropResultStore
import unnamed.DefaultInputAction
import unnamed.Dimensions
import unnamed.DoneInputAction
import unnamed.DrawableFactories
import unnamed.FlowDecorators
import unnamed.HostCallbacks
import unnamed.HostHandlers
import unnamed.InputButtons
import unnamed.InsetRule
import unnamed.InsetsConfig
import unnamed.InsetsHelper
import unnamed.KeyboardCallbacks
import unnamed.KeyboardMode
import unnamed.LoadingDrawable
import unnamed.LocalAccountId
import unnamed.LogLevel
import unnamed.MediaKeyboardBinder
import unnamed.MediaKeyboardHelper
import unnamed.MediaKeyboardViewModel
import unnamed.MessageInputView
import unnamed.ParentPollViewModel
import unnamed.PhotoEditExtras
import unnamed.PhotoEditResultListener
import unnamed.PhotoView
import unnamed.PlaybackSession
import unnamed.PlayerFlows
import unnamed.PlayerHolder
import unnamed.PollCoverEditArgs
import unnamed.PollCoverEditCallback
import unnamed.PollCoverEditClickListener
import unnamed.PollCoverEditCollector
import unnamed.PollCoverEditProvider
import unnamed.PollCoverEditViewClickListener
import unnamed.PollCoverEditViewModel
import unnamed.PollCoverPlaybackListener
import unnamed.PollCoverPlayerListener
import unnamed.Ripples
import unnamed.RouterUtils
import unnamed.SavedVideoTrim
import unnamed.ScopeId
import unnamed.ScreenInfo
import unnamed.SliderListeners
import unnamed.SoftKeyboard
import unnamed.SuspendActions
import unnamed.SystemBarColors
import unnamed.SystemResources
import unnamed.TextStyles
import unnamed.TextWatchers
import unnamed.ThemeColors
import unnamed.ThemeManager
import unnamed.TopBar
import unnamed.TopBarNavigation
import unnamed.TopBarSize
import unnamed.VideoPlayer
import unnamed.VideoPlayerView
import unnamed.VideoQualityOption
import unnamed.ViewModelFactories
import unnamed.WindowInsetsUtils
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Hosts the cover editor as a Widget. It also supplies the system bar colours and receives
 * photo-edit, crop and action-sheet results, each of which it forwards to viewModel. Views are
 * reached through id-based bindings, so any id changed in onCreateView must also change in its
 * viewBinding or childSlotRouter delegate.
 */
class PollCoverEditScreen(args: Bundle) : Widget(args), SystemBarColors, PhotoEditResultListener,
    CropResultListener, ActionSheetListener {

    /**
     * Packs the typed arguments into the bundle that the primary constructor receives. The keys
     * must stay equal to those read by the BundleArgument delegates below.
     */
    constructor(
        pollCoverEditArgs: PollCoverEditArgs,
        localAccountId: LocalAccountId
    ) : this(
        bundleOf(
            "source_uri" to pollCoverEditArgs.sourceUri,
            "media_type" to pollCoverEditArgs.isVideo,
            "parent_scope" to pollCoverEditArgs.parentScopeId,
            "arg_account_id_override" to localAccountId.id
        )
    )

    /**
     * Keys of the saved-state bundle, written in onSaveInstanceState and read back in
     * onRestoreInstanceState. The four video keys are always written together.
     */
    companion object {
        // Key under which the URI of the loaded photo is saved as a string.
        const val IMAGE_RATIO = "photo_uri"
        const val VIDEO_START = "video_trim_start"
        const val VIDEO_END = "video_trim_end"
        const val VIDEO_MUTE = "video_is_muted"
        const val VIDEO_QUALITY = "video_quality"
        // Written under VIDEO_QUALITY when no quality is selected. onRestoreInstanceState turns it
        // back into null, so a null quality round-trips as -1 and then null again.
        const val QUALITY_AUTO = -1
    }

    /**
     * Cancelled and dropped in onDestroyView, so no animation outlives the view.
     */
    var animator: ValueAnimator? = null
    /**
     * Set back to null in onDestroyView for video covers.
     */
    var playbackSession: PlaybackSession? = null
    /**
     * Created in onViewCreated and released in onDestroyView. While it is null, bottomPanelHeight
     * treats the keyboard panel as closed.
     */
    var keyboardHelper: MediaKeyboardHelper? = null
    var activePopup: PopupMenu? = null
    var pendingBottomHeight: Int? = null
    var lastBottomHeight: Int = 0
    /**
     * True only while onViewCreated inserts the initial caption text, and false again right after.
     */
    var videoTrimChanged = false
    /**
     * Together with editing, this flag chooses the input action in updateInputAction. editing also
     * chooses the first branch in handleBack.
     */
    var keyboardVisible = false
    var editing = false
    /**
     * Filled from the saved-state bundle in onRestoreInstanceState. Both fields stay null when
     * nothing was saved.
     */
    var restoredPhotoUri: Uri? = null
    var savedTrim: SavedVideoTrim? = null

    /**
     * Read from the constructor bundle under the same keys that the secondary constructor writes.
     */
    val sourceUri: Uri by BundleArgument("source_uri", Uri::class.java)
    /**
     * The bundle holds the flag as a boxed object, hence the javaObjectType class.
     */
    val isVideo: Boolean by BundleArgument("media_type", Boolean::class.javaObjectType)
    /**
     * Scope of the parent poll screen; sharedViewModel is looked up under it.
     */
    val parentScopeId: ScopeId by BundleArgument("parent_scope", ScopeId::class.java)

    /**
     * This screen's own scope, keeping the account id of the base scope.
     */
    override val scopeId: ScopeId = ScopeId("PollCoverEditScreen", super.scopeId.accountId)

    /**
     * Account-level dependencies; the player getter resolves the video player through this
     * component.
     */
    val accountComponent = AccountComponent(accountScope)

    val sharedViewModel: ParentPollViewModel by getSharedViewModel(
        parentScopeId,
        ParentPollViewModel::class.java,
        null
    )

    /**
     * LazyThreadSafetyMode.NONE does no locking, so this value must only be read from one thread.
     * onViewCreated reads it to prefill the caption.
     */
    val initialText = lazy(LazyThreadSafetyMode.NONE, PollCoverEditProvider(this, 4))

    val initialState = lazy(LazyThreadSafetyMode.NONE, PollCoverEditProvider(this, 5))

    val viewModel: PollCoverEditViewModel by createViewModelLazy(
        PollCoverEditViewModel::class.java,
        ViewModelFactories(PollCoverEditProvider(this, 6), 21)
    )

    /**
     * One mask shape, built on first use, shared by every ripple that createActionBackground
     * creates.
     */
    val rippleMask = lazy(LazyThreadSafetyMode.NONE, DrawableFactories(2))

    /**
     * Each binding finds its view by the id assigned in onCreateView, so the two must change
     * together.
     */
    val photoView: PhotoView by viewBinding(2131298414)
    val loadingView: ImageView by viewBinding(2131298411)
    val messageInput: MessageInputView by viewBinding(2131298413)
    val bottomContainer: LinearLayout by viewBinding(2131298408)
    val videoContainer: FrameLayout by viewBinding(2131298419)
    val videoPoster: ImageView by viewBinding(2131298422)
    val videoView: VideoPlayerView by viewBinding(2131298425)
    val videoPlayOverlay: ImageView by viewBinding(2131298421)
    val trimStartTimeline: TextView by viewBinding(2131298417)
    val trimEndTimeline: TextView by viewBinding(2131298416)
    /**
     * Slot router for the trim slider container; the videoTrimSlider getter reads its top
     * controller.
     */
    val trimSliderRouter: ChildSlotRouter by childSlotRouter(2131298424)
    val editActionsRow: LinearLayout by viewBinding(2131298407)
    val videoMuteAction: ImageView by viewBinding(2131298420)
    val videoQualityAction: TextView by viewBinding(2131298423)

    /**
     * Listeners are kept in fields so that onDestroyView can remove the same instances from the
     * player.
     */
    val playerListener = PollCoverPlayerListener(this)
    val playbackListener = PollCoverPlaybackListener(this)
    val hostCallbacks = HostCallbacks(this, 2)
    val trimSliderListener = SliderListeners(this, 1)

    /**
     * The keyboard container is both a bound view and the host of a child router. Both are handed
     * to MediaKeyboardHelper in onViewCreated.
     */
    val mediaKeyboardContainer: ChangeHandlerFrameLayout by viewBinding(2131298412)
    val mediaKeyboardRouter: Router by childRouter(2131298412)

    val mediaKeyboardViewModel: MediaKeyboardViewModel by createViewModelLazy(
        MediaKeyboardViewModel::class.java,
        ViewModelFactories(PollCoverEditProvider(this, 7), 22)
    )

    val hostHandler = HostHandlers(this, 3)
    val captionWatcher = TextWatchers(this, 9)

    /**
     * Null when the slot holds no controller or its top one is not a VideoTrimSliderWidget, for
     * example before onViewCreated pushes it.
     */
    val videoTrimSlider: VideoTrimSliderWidget?
        get() {
            val controller = RouterUtils.topController(trimSliderRouter.router)
            return controller as? VideoTrimSliderWidget
        }

    /**
     * Looked up through the account component on every access, so each caller gets whatever the
     * holder currently returns.
     */
    val player: VideoPlayer
        get() = (accountComponent.accessor.lazyDependency(214).value as PlayerHolder).get()

    /**
     * Read again on each access, so views built after a theme change use the current colours.
     */
    val themeColors: ThemeColors
        get() = ThemeManager.from(context).current().colors

    /**
     * Edge-to-edge screens get a modified copy of the default config; all others use the default
     * unchanged.
     */
    override val insetsConfig: InsetsConfig
        get() = if (ScreenInfo.from(context).isEdgeToEdge()) {
            InsetsConfig.DEFAULT.copy(bottom = 0)
        } else {
            InsetsConfig.DEFAULT
        }

    /**
     * Both system bars take backgroundColor, so they match the panels painted with it.
     */
    override fun statusBarColor(): Int = backgroundColor()

    override fun navigationBarColor(): Int = backgroundColor()

    /**
     * Video covers use the primary background colour and photo covers the secondary one. The root
     * layout in onCreateView always uses primary.
     */
    fun backgroundColor(): Int {
        val video = isVideo
        val colors = themeColors.background()
        return if (video) colors.primary else colors.secondary
    }

    /**
     * The default action shows only when the keyboard is hidden and no edit is in progress. Either
     * flag alone switches the input to the done action.
     */
    fun updateInputAction() {
        messageInput.setInputAction(if (!keyboardVisible && !editing) DefaultInputAction else DoneInputAction)
    }

    /**
     * Closes layers innermost first. An active edit first leaves editing mode; if there is none, a
     * visible soft keyboard is hidden; only after that does the view model handle back. Always
     * returns true, so the press is always reported as handled.
     */
    override fun handleBack(): Boolean {
        if (editing) {
            viewModel.setKeyboardMode(KeyboardMode.DEFAULT)
        } else if (SoftKeyboard.isShown(SoftKeyboard.state)) {
            messageInput.setKeyboardVisible(false)
        } else {
            viewModel.onBackPressed()
        }
        return true
    }

    override fun onActionSelected(id: Int, payload: Bundle?) {
        // One specific menu id goes to onMenuActionSelected. Ids 0 to 7 are treated as quality
        // choices, and any other id is ignored.
        if (id == PollCoverEditCollector.MENU_QUALITY_AUTO) {
            viewModel.onMenuActionSelected()
            return
        }
        if (id >= 0 && id <= 7) {
            val vm = viewModel
            val tag = vm.tag
            val logger = AppLog.logger
            if (logger != null && logger.isEnabled(LogLevel.DEBUG)) {
                logger.log(LogLevel.DEBUG, tag, "onQualitySelected: $id")
            }
            // Matches the id against VideoQualityOption ids. If id 3 has no matching option, only
            // a warning is logged and selectedQuality keeps its old value.
            val quality = VideoQualityOption.entries.firstOrNull { it.id == id }
            if (quality == null) {
                // With no logger the method simply returns, which has the same outcome as after
                // the warning.
                val warnLogger = AppLog.logger ?: return
                if (warnLogger.isEnabled(LogLevel.WARN)) {
                    warnLogger.log(LogLevel.WARN, vm.tag, "onQualitySelected: $id not found")
                }
                return
            }
            vm.selectedQuality.value = quality
        }
    }

    /**
     * A photo edit replaces the image only once the cover has loaded; a result that arrives during
     * CoverLoading is dropped. Video covers never apply it.
     */
    override fun onPhotoEditResult(uri: Uri, extras: PhotoEditExtras) {
        val vm = viewModel
        val video = vm.config.isVideo
        val tag = vm.tag
        if (video) {
            val logger = AppLog.logger
            if (logger != null && logger.isEnabled(LogLevel.WARN)) {
                logger.log(LogLevel.WARN, tag, "onPhotoEditResult: not available for video")
                return
            }
        } else {
            val logger = AppLog.logger
            if (logger != null && logger.isEnabled(LogLevel.DEBUG)) {
                // The URI passes through maskForLog, so unless sensitive logging is on it is
                // logged as three asterisks.
                logger.log(LogLevel.DEBUG, tag, "onPhotoEditResult: " + maskForLog(uri))
            }
            when (vm.state.value) {
                is CoverLoading -> Unit
                is CoverLoaded -> vm.replaceImage(uri)
            }
        }
    }

    override fun onPhotoEditCancelled() {
        val tag = viewModel.tag
        val logger = AppLog.logger
        if (logger != null && logger.isEnabled(LogLevel.DEBUG)) {
            logger.log(LogLevel.DEBUG, tag, "onPhotoEditCancelled")
        }
    }

    /**
     * Routes the cropped URI the same way onPhotoEditResult routes an edited one. CropResultStore
     * is then cleared whatever the media type or the loading state.
     */
    override fun onCropResult(result: CropResult) {
        val vm = viewModel
        val video = vm.config.isVideo
        val tag = vm.tag
        if (video) {
            val logger = AppLog.logger
            if (logger != null && logger.isEnabled(LogLevel.WARN)) {
                logger.log(LogLevel.WARN, tag, "onCropResult: not available for video")
            }
        } else {
            val logger = AppLog.logger
            if (logger != null && logger.isEnabled(LogLevel.DEBUG)) {
                logger.log(LogLevel.DEBUG, tag, "onCropResult: " + maskForLog(result.uri))
            }
            when (vm.state.value) {
                is CoverLoading -> Unit
                is CoverLoaded -> vm.replaceImage(result.uri)
            }
        }
        CropResultStore.instance.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        PollCoverEditCollector.deliverResult(this, requestCode, resultCode, data)
    }

    // Hides the logged value unless sensitive logging is enabled; containers only reveal their size.
    private fun maskForLog(value: Any): String {
        // With sensitive logging on, the value's own toString is returned unchanged.
        if (AppLog.isSensitiveLoggingEnabled()) {
            return value.toString()
        }
        // Otherwise only sizes are shown: a three-element list becomes [**3**], an empty map
        // becomes {}, and a Uri or string becomes ***. Each primitive array type needs its own
        // branch because none of them is an Array<*>.
        return when (value) {
            is Collection<*> -> if (value.isEmpty()) "[]" else "[**${value.size}**]"
            is Map<*, *> -> if (value.isEmpty()) "{}" else "{**${value.size}**}"
            is Array<*> -> if (value.isEmpty()) "[]" else "[**${value.size}**]"
            is IntArray -> if (value.isEmpty()) "[]" else "[**${value.size}**]"
            is FloatArray -> if (value.isEmpty()) "[]" else "[**${value.size}**]"
            is LongArray -> if (value.isEmpty()) "[]" else "[**${value.size}**]"
            is DoubleArray -> if (value.isEmpty()) "[]" else "[**${value.size}**]"
            is ShortArray -> if (value.isEmpty()) "[]" else "[**${value.size}**]"
            is ByteArray -> if (value.isEmpty()) "[]" else "[**${value.size}**]"
            is CharArray -> if (value.isEmpty()) "[]" else "[**${value.size}**]"
            is BooleanArray -> if (value.isEmpty()) "[]" else "[**${value.size}**]"
            else -> "***"
        }
    }

    /**
     * Builds the whole view tree in code. The root FrameLayout stacks its children in the order
     * they are added: the photo at the bottom, then the video layer, loading spinner, top bar,
     * bottom panel, media keyboard container, and finally the bottom filler. Sizes are in dp and
     * are converted with the display density; for example, 56 dp at density 2.75 gives 154 px.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val layout = FrameLayout(context)
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.setBackgroundColor(themeColors.background().primary)

        val photo = PhotoView(layout.context)
        photo.id = 2131298414
        photo.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        photo.setZoomable(true)
        layout.addView(photo)

        val videoLayout = FrameLayout(layout.context)
        videoLayout.id = 2131298419
        videoLayout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The video layer starts GONE. A tap anywhere on it goes to its click listener.
        videoLayout.visibility = View.GONE
        videoLayout.setOnClickListener(PollCoverEditClickListener(this, 1))
        val poster = ImageView(videoLayout.context)
        poster.id = 2131298422
        poster.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        poster.scaleType = ImageView.ScaleType.FIT_CENTER
        videoLayout.addView(poster)
        val playerView: View = VideoPlayerView(videoLayout.context)
        playerView.id = 2131298425
        // The player view wraps its content and is centred over the poster, which fills the layer.
        playerView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        videoLayout.addView(playerView)
        val playOverlay = ImageView(videoLayout.context)
        playOverlay.id = 2131298421
        playOverlay.layoutParams = FrameLayout.LayoutParams(
            (SystemResources.get().displayMetrics.density * 56.0f).roundToInt(),
            (56.0f * SystemResources.get().displayMetrics.density).roundToInt(),
            Gravity.CENTER
        )
        // Gives the play button an oval background in the theme's overlay colour, behind a white
        // (-1) icon padded 12 dp inside the 56 dp circle.
        val overlayBackground = ShapeDrawable(OvalShape())
        overlayBackground.paint.color = themeColors.background().overlay
        playOverlay.background = overlayBackground
        playOverlay.setImageResource(2131232658)
        playOverlay.imageTintList = ColorStateList.valueOf(-1)
        val overlayPadding = (12.0f * SystemResources.get().displayMetrics.density).roundToInt()
        playOverlay.setPadding(overlayPadding, overlayPadding, overlayPadding, overlayPadding)
        videoLayout.addView(playOverlay)
        layout.addView(videoLayout)

        // A 40 dp spinner centred on screen that starts GONE. The loading state collected in
        // onViewCreated drives it.
        val loading = ImageView(layout.context)
        loading.id = 2131298411
        loading.layoutParams = FrameLayout.LayoutParams(
            (SystemResources.get().displayMetrics.density * 40.0f).roundToInt(),
            (40.0f * SystemResources.get().displayMetrics.density).roundToInt(),
            Gravity.CENTER
        )
        val loadingDrawable: Drawable = LoadingDrawable(loading.context)
        loadingDrawable.setTint(-1)
        loading.setImageDrawable(loadingDrawable)
        loading.visibility = View.GONE
        layout.addView(loading)

        val topBar = TopBar(layout.context)
        topBar.id = 2131298415
        topBar.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        topBar.setSize(TopBarSize.Compact)
        topBar.applyTheme(themeColors)
        // Back navigation calls into this screen, and the bar takes statusBarColor so it matches
        // the status bar.
        topBar.setNavigation(TopBarNavigation(null, PollCoverEditCallback(this, 0)))
        topBar.setBackgroundColor(statusBarColor())
        layout.addView(topBar)

        // Bottom panel: a vertical column pinned to the bottom edge. It holds the trim timeline,
        // the trim slider slot, the action row and the caption input, in that order.
        val bottomLayout = LinearLayout(layout.context)
        bottomLayout.id = 2131298408
        bottomLayout.orientation = LinearLayout.VERTICAL
        bottomLayout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        bottomLayout.gravity = Gravity.CENTER_HORIZONTAL
        bottomLayout.setBackgroundColor(backgroundColor())

        val timelineLayout = FrameLayout(bottomLayout.context)
        timelineLayout.id = 2131298418
        // The timeline row and the mute button show only for video, and the two photo actions only
        // for photos. The quality button starts GONE in both cases.
        timelineLayout.visibility = if (isVideo) View.VISIBLE else View.GONE
        timelineLayout.setBackgroundColor(backgroundColor())
        timelineLayout.setPadding(
            (SystemResources.get().displayMetrics.density * 24.0f).roundToInt(),
            (SystemResources.get().displayMetrics.density * 8.0f).roundToInt(),
            (24.0f * SystemResources.get().displayMetrics.density).roundToInt(),
            (8.0f * SystemResources.get().displayMetrics.density).roundToInt()
        )
        val trimStart = TextView(timelineLayout.context)
        trimStart.id = 2131298417
        val trimStartParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The start and end labels sit at opposite ends of the row, each vertically centred.
        trimStartParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        trimStart.layoutParams = trimStartParams
        trimStart.setTextColor(themeColors.text.primary)
        TextStyles.apply(TextStyles.caption, trimStart)
        timelineLayout.addView(trimStart)
        val trimEnd = TextView(timelineLayout.context)
        trimEnd.id = 2131298416
        val trimEndParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        trimEndParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        trimEnd.layoutParams = trimEndParams
        trimEnd.setTextColor(themeColors.text.primary)
        TextStyles.apply(TextStyles.caption, trimEnd)
        timelineLayout.addView(trimEnd)
        bottomLayout.addView(timelineLayout)

        // Empty host for the trim slider widget that onViewCreated pushes through
        // trimSliderRouter.
        val trimSliderContainer: View = ChangeHandlerFrameLayout(bottomLayout.context)
        trimSliderContainer.id = 2131298424
        trimSliderContainer.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        bottomLayout.addView(trimSliderContainer)

        // Horizontal row of round action buttons, centred, in the panel colour.
        val actionsRow = LinearLayout(bottomLayout.context)
        actionsRow.id = 2131298407
        actionsRow.orientation = LinearLayout.HORIZONTAL
        actionsRow.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        actionsRow.gravity = Gravity.CENTER
        actionsRow.setBackgroundColor(backgroundColor())

        val firstPhotoAction = ImageView(actionsRow.context)
        firstPhotoAction.id = 2131298409
        firstPhotoAction.visibility = if (!isVideo) View.VISIBLE else View.GONE
        val firstPhotoParams = LinearLayout.LayoutParams(
            (SystemResources.get().displayMetrics.density * 28.0f).roundToInt(),
            (SystemResources.get().displayMetrics.density * 28.0f).roundToInt()
        )
        firstPhotoParams.gravity = Gravity.CENTER
        val firstPhotoMargin = (SystemResources.get().displayMetrics.density * 10.0f).roundToInt()
        firstPhotoParams.setMargins(firstPhotoMargin, firstPhotoMargin, firstPhotoMargin, firstPhotoMargin)
        firstPhotoAction.layoutParams = firstPhotoParams
        // Each button gets a fresh ripple from createActionBackground, all built on the same mask
        // shape.
        firstPhotoAction.background = createActionBackground()
        firstPhotoAction.setImageResource(2131232439)
        firstPhotoAction.imageTintList = ColorStateList.valueOf(-1)
        firstPhotoAction.setOnClickListener(PollCoverEditViewClickListener(firstPhotoAction, this, 1))
        actionsRow.addView(firstPhotoAction)

        val secondPhotoAction = ImageView(actionsRow.context)
        secondPhotoAction.id = 2131298410
        secondPhotoAction.visibility = if (!isVideo) View.VISIBLE else View.GONE
        val secondPhotoParams = LinearLayout.LayoutParams(
            (SystemResources.get().displayMetrics.density * 28.0f).roundToInt(),
            (SystemResources.get().displayMetrics.density * 28.0f).roundToInt()
        )
        secondPhotoParams.gravity = Gravity.CENTER
        // The second photo button and the mute button have an 18 dp left margin instead of 10 dp,
        // which widens the gap to the previous button.
        secondPhotoParams.setMargins(
            (SystemResources.get().displayMetrics.density * 18.0f).roundToInt(),
            (SystemResources.get().displayMetrics.density * 10.0f).roundToInt(),
            (SystemResources.get().displayMetrics.density * 10.0f).roundToInt(),
            (SystemResources.get().displayMetrics.density * 10.0f).roundToInt()
        )
        secondPhotoAction.layoutParams = secondPhotoParams
        secondPhotoAction.background = createActionBackground()
        secondPhotoAction.setImageResource(2131232636)
        secondPhotoAction.imageTintList = ColorStateList.valueOf(-1)
        secondPhotoAction.setOnClickListener(PollCoverEditViewClickListener(secondPhotoAction, this, 0))
        actionsRow.addView(secondPhotoAction)

        val qualityAction = TextView(actionsRow.context)
        qualityAction.id = 2131298423
        val qualityParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            (28.0f * SystemResources.get().displayMetrics.density).roundToInt()
        )
        qualityParams.gravity = Gravity.CENTER
        val qualityMargin = (10.0f * SystemResources.get().displayMetrics.density).roundToInt()
        qualityParams.setMargins(qualityMargin, qualityMargin, qualityMargin, qualityMargin)
        qualityAction.layoutParams = qualityParams
        qualityAction.minimumWidth = (28.0f * SystemResources.get().displayMetrics.density).roundToInt()
        qualityAction.gravity = Gravity.CENTER
        qualityAction.visibility = View.GONE
        // The label is lowercased with Locale.ROOT, so the result does not follow the device's
        // language-specific case rules.
        qualityAction.text = context.getString(PollCoverEditCollector.QUALITY_AUTO_LABEL).lowercase(Locale.ROOT)
        qualityAction.background = createActionBackground()
        val qualityForeground = context.getDrawable(2131232292)
        qualityForeground?.setTint(-1)
        qualityAction.foreground = qualityForeground
        TextStyles.apply(TextStyles.label, qualityAction)
        qualityAction.textAlignment = View.TEXT_ALIGNMENT_CENTER
        qualityAction.setTextColor(-1)
        val paddingLeft = qualityAction.paddingLeft
        val left = Dimensions.addScaled(6.0f, SystemResources.get().displayMetrics.density, paddingLeft)
        val paddingTop = qualityAction.paddingTop
        val top = Dimensions.addScaled(5.0f, SystemResources.get().displayMetrics.density, paddingTop)
        val paddingRight = qualityAction.paddingRight
        val right = Dimensions.addScaled(6.0f, SystemResources.get().displayMetrics.density, paddingRight)
        val paddingBottom = qualityAction.paddingBottom
        qualityAction.setPadding(
            left,
            top,
            right,
            Dimensions.addScaled(7.0f, SystemResources.get().displayMetrics.density, paddingBottom)
        )
        qualityAction.setOnClickListener(PollCoverEditClickListener(this, 0))
        actionsRow.addView(qualityAction)

        val muteAction = ImageView(actionsRow.context)
        muteAction.id = 2131298420
        val muteParams = LinearLayout.LayoutParams(
            (28.0f * SystemResources.get().displayMetrics.density).roundToInt(),
            (28.0f * SystemResources.get().displayMetrics.density).roundToInt()
        )
        muteParams.gravity = Gravity.CENTER
        muteParams.setMargins(
            (18.0f * SystemResources.get().displayMetrics.density).roundToInt(),
            (10.0f * SystemResources.get().displayMetrics.density).roundToInt(),
            (10.0f * SystemResources.get().displayMetrics.density).roundToInt(),
            (10.0f * SystemResources.get().displayMetrics.density).roundToInt()
        )
        muteAction.layoutParams = muteParams
        muteAction.visibility = if (isVideo) View.VISIBLE else View.GONE
        muteAction.background = createActionBackground()
        muteAction.setImageResource(2131232755)
        muteAction.imageTintList = ColorStateList.valueOf(-1)
        muteAction.setOnClickListener(PollCoverEditClickListener(this, 2))
        actionsRow.addView(muteAction)
        bottomLayout.addView(actionsRow)

        // Caption input. It starts with the default action, which updateInputAction later swaps,
        // and captionWatcher receives every text change.
        val input = MessageInputView(bottomLayout.context)
        input.id = 2131298413
        input.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        input.themeOverride = themeColors
        input.onThemeChanged(input.currentTheme())
        input.setBackgroundColor(backgroundColor())
        input.setActionIcon(2131232746)
        input.setInputAction(DefaultInputAction)
        val editText = input.editText
        editText.setHint(2131823900)
        input.setLeftAction(InputButtons.create(input.context, PollCoverEditProvider(this, 0)))
        input.setRightAction(InputButtons.create(input.context, PollCoverEditProvider(this, 1)))
        input.setOnSendListener(PollCoverEditCallback(this, 1), true)
        editText.addTextChangedListener(captionWatcher)
        bottomLayout.addView(input)
        // The panel takes bottom insets only in edge-to-edge mode, since applyBottomInsets returns
        // early otherwise.
        applyBottomInsets(bottomLayout)
        layout.addView(bottomLayout)

        // Bottom-pinned host for the media keyboard; MediaKeyboardHelper puts the keyboard here.
        // In edge-to-edge mode it takes insets with its own callback.
        val keyboardContainer: View = ChangeHandlerFrameLayout(layout.context)
        keyboardContainer.id = 2131298412
        keyboardContainer.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        if (ScreenInfo.from(context).isEdgeToEdge()) {
            InsetsHelper.apply(
                keyboardContainer,
                InsetsConfig(0, 0, 0, InsetRule(5, 1, true), 7),
                PollCoverEditCallback(this, 2)
            )
        }
        layout.addView(keyboardContainer)

        // Bottom strip in the panel colour, added last so it draws over the views beneath it. It
        // gets the same inset handling as the bottom panel.
        val bottomFiller = FrameLayout(layout.context)
        bottomFiller.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        bottomFiller.setBackgroundColor(backgroundColor())
        applyBottomInsets(bottomFiller)
        layout.addView(bottomFiller)
        return layout
    }

    /**
     * Teardown that mirrors onViewCreated. For video, the screen's listeners are removed before
     * the player is reset, detached from the view and stopped, so those calls reach neither
     * listener; then the player view is released and the session dropped. The animator and
     * keyboard helper are cleared for both media types, so bottomPanelHeight then sees a closed
     * keyboard.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        if (isVideo) {
            player.removeListener(playerListener)
            player.removeListener(playbackListener)
            player.reset()
            player.setVideoView(null)
            player.stop()
            videoView.release()
            playbackSession = null
        }
        animator?.cancel()
        animator = null
        keyboardHelper?.release()
        keyboardHelper = null
    }

    /**
     * Reverses onSaveInstanceState. A missing photo key leaves restoredPhotoUri null. The trim is
     * rebuilt only when VIDEO_START exists, which is enough because the four video keys are
     * written together.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val photoUri = savedInstanceState.getString(IMAGE_RATIO)
        restoredPhotoUri = if (photoUri != null) Uri.parse(photoUri) else null
        var trim: SavedVideoTrim? = null
        if (savedInstanceState.containsKey(VIDEO_START)) {
            val start = savedInstanceState.getFloat(VIDEO_START)
            val end = savedInstanceState.getFloat(VIDEO_END)
            val muted = savedInstanceState.getBoolean(VIDEO_MUTE)
            val quality = savedInstanceState.getInt(VIDEO_QUALITY)
            // QUALITY_AUTO means no selection, so a stored -1 restores a null quality while any
            // other number is kept as it is.
            trim = SavedVideoTrim(start, end, muted, if (quality != QUALITY_AUTO) quality else null)
        }
        savedTrim = trim
    }

    /**
     * Saves only a loaded cover. The photo key is written when the state is CoverLoaded with a
     * non-null URI. Trim, mute and quality are written only for a loaded video, with a null
     * quality stored as QUALITY_AUTO.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val loaded = viewModel.state.value as? CoverLoaded
        val photoUri = loaded?.uri
        if (photoUri != null) {
            outState.putString(IMAGE_RATIO, photoUri.toString())
        }
        val vm = viewModel
        var trim: SavedVideoTrim? = null
        if (vm.config.isVideo && vm.state.value is CoverLoaded) {
            trim = SavedVideoTrim(
                vm.trimStart.value,
                vm.trimEnd.value,
                vm.isMuted.value,
                vm.selectedQuality.value?.id
            )
        }
        if (trim != null) {
            outState.putFloat(VIDEO_START, trim.trimStart)
            outState.putFloat(VIDEO_END, trim.trimEnd)
            outState.putBoolean(VIDEO_MUTE, trim.isMuted)
            outState.putInt(VIDEO_QUALITY, trim.quality ?: QUALITY_AUTO)
        }
    }

    /**
     * Connects the view to the view model once the view exists. Each flow is wrapped with
     * flowWithLifecycle at STARTED and launched in viewLifecycleScope, so collection pauses while
     * the screen is stopped and ends with the view. The keyboard helper is created here, and the
     * video wiring runs only for video covers.
     */
    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        val started = Lifecycle.State.STARTED
        val eventsFlow = viewModel.events.flowWithLifecycle(viewLifecycleOwner.lifecycle, started)
        eventsFlow.onEach(PollCoverEditCollector(null, this, 6)).launchIn(viewLifecycleScope)
        val loadingFlow = viewModel.loadingState.flowWithLifecycle(viewLifecycleOwner.lifecycle, started)
        loadingFlow.onEach(PollCoverEditCollector(null, this, 7)).launchIn(viewLifecycleScope)
        val captionFlow = viewModel.captionState.flowWithLifecycle(viewLifecycleOwner.lifecycle, started)
        captionFlow.onEach(PollCoverEditCollector(null, this, 8)).launchIn(viewLifecycleScope)

        val keyboardRouter = mediaKeyboardRouter
        val keyboardContainer = mediaKeyboardContainer
        val bottom = bottomContainer
        val heightProvider = PollCoverEditProvider(this, 2)
        val edgeToEdge = ScreenInfo.from(context).isEdgeToEdge()
        val scope = viewLifecycleScope
        val keyboardState = viewModel.keyboard.state.value
        // The helper starts with the emoji panel open when the current keyboard mode is EMOJI; a
        // null keyboard state counts as not open.
        val emojiOpen = keyboardState?.mode == KeyboardMode.EMOJI
        val keyboardViewModel = mediaKeyboardViewModel
        val callbacks = KeyboardCallbacks(keyboardViewModel, 0)
        keyboardHelper = MediaKeyboardHelper(
            keyboardRouter,
            keyboardContainer,
            bottom,
            heightProvider,
            edgeToEdge,
            scope,
            emojiOpen,
            callbacks,
            null,
            PollCoverEditProvider(this, 3),
            1792
        )
        // Binds the keyboard view model to the caption input for as long as the view scope lives.
        MediaKeyboardBinder(mediaKeyboardViewModel, messageInput).bind(viewLifecycleScope)

        val keyboardStateFlow = viewModel.keyboard.state
        val keyboardModeFlow = keyboardStateFlow.filterNotNull()
            .flowWithLifecycle(viewLifecycleOwner.lifecycle, started)
        keyboardModeFlow.onEach(PollCoverEditCollector(null, this, 0)).launchIn(viewLifecycleScope)

        // SuspendActions handles keyboard events as they pass through. The flow is launched in the
        // view scope but without the lifecycle wrapper the other flows use.
        val keyboardEvents = mediaKeyboardViewModel.events
        val keyboardEventsFlow = keyboardEvents.filterNotNull().onEach(SuspendActions(keyboardEvents, null, this, 18))
        FlowDecorators(keyboardEventsFlow, 7).launchIn(viewLifecycleScope)

        // Prefills the caption on each view creation. videoTrimChanged is raised only around this
        // setText call.
        val text = initialText.value as CharSequence?
        if (text != null) {
            videoTrimChanged = true
            messageInput.setText(text)
            val length = text.length
            val editText = messageInput.editText
            // Moves the cursor to the end only if that index fits the edit text, since
            // setSelection throws for a position past the text length. A 12-character caption that
            // the field keeps whole puts the cursor at 12.
            if (length >= 0 && length <= editText.length()) {
                editText.setSelection(length)
            }
            videoTrimChanged = false
        }

        if (isVideo) {
            val slot = trimSliderRouter
            val router = slot.router
            // Pushes the slider widget only when the slot does not already show it, so a recreated
            // view reuses the existing widget instead of adding a second one.
            if (slot.currentTag() != "video_trim_slider_widget") {
                router.setPopsLastView(false)
                val accountId = scopeId.accountId
                val transaction = RouterTransaction.with(VideoTrimSliderWidget(accountId))
                transaction.tag("video_trim_slider_widget")
                router.setRoot(transaction)
            }
            // The listener is assigned on every view creation because the widget may be new or
            // restored. If the slot holds something else, nothing is set.
            val widget = videoTrimSlider
            if (widget != null) {
                widget.trimSliderViewModel.listener = trimSliderListener
            }
            // Only playbackListener is added here; onDestroyView removes it together with
            // playerListener.
            player.addListener(playbackListener)
            val videoInfoFlow = viewModel.videoInfo.filterNotNull()
                .flowWithLifecycle(viewLifecycleOwner.lifecycle, started)
            videoInfoFlow.onEach(PollCoverEditCollector(null, this, 1)).launchIn(viewLifecycleScope)
            val playbackFlow = viewModel.playbackState.flowWithLifecycle(viewLifecycleOwner.lifecycle, started)
            playbackFlow.onEach(PollCoverEditCollector(null, this, 2)).launchIn(viewLifecycleScope)
            val trimFlow = viewModel.trimState.filterNotNull()
                .flowWithLifecycle(viewLifecycleOwner.lifecycle, started)
            trimFlow.onEach(PollCoverEditCollector(null, this, 3)).launchIn(viewLifecycleScope)
            // Polls the player position every 16 ms, about 60 updates a second, and collects it
            // only while the screen is started.
            val videoPlayer = player
            val positionFlow = PlayerFlows.positionUpdates(videoPlayer, 16.milliseconds)
                .flowWithLifecycle(viewLifecycleOwner.lifecycle, started)
            positionFlow.onEach(PollCoverEditCollector(null, this, 4)).launchIn(viewLifecycleScope)
        }
    }

    /**
     * Does nothing unless the screen is edge-to-edge; otherwise the group takes bottom insets
     * through InsetsHelper with no callback.
     */
    fun applyBottomInsets(group: ViewGroup) {
        if (!ScreenInfo.from(context).isEdgeToEdge()) {
            return
        }
        InsetsHelper.apply(group, InsetsConfig(0, 0, 0, InsetRule(4, 2, true), 7), null)
    }

    /**
     * Builds a fresh ripple in the theme's pressed colour, clipped by the shared rippleMask shape.
     * The cast assumes the theme stores this colour as a ColorValue.
     */
    fun createActionBackground(): RippleDrawable {
        return Ripples.create(
            (themeColors.states().pressed.ripple as ColorValue).color,
            null,
            rippleMask.value as ShapeDrawable
        )
    }

    // Height taken by the bottom panel, at least the part of the screen below its top edge.
    fun bottomPanelHeight(): Int {
        // With the keyboard panel open, the full measured height counts. Otherwise the bottom
        // padding is replaced by the navigation bar height, or 0 when none is known: measured 300
        // px, padding 40 and a 48 px bar give 308.
        val helper = keyboardHelper
        var keyboardOffset = 0
        val measuredHeight: Int
        if (helper != null && helper.isOpen) {
            measuredHeight = bottomContainer.measuredHeight
        } else {
            val contentHeight = bottomContainer.measuredHeight - bottomContainer.paddingBottom
            val navigationInset = WindowInsetsUtils.navigationBarHeight(bottomContainer)
            measuredHeight = contentHeight + (navigationInset ?: 0)
        }
        val root = view
        // Screen positions are not usable before layout, for a zero-height panel or for a hidden
        // one, so these cases return the measured value.
        if (root == null || !bottomContainer.isLaidOut || bottomContainer.height == 0 || !bottomContainer.isShown) {
            return measuredHeight
        }
        val location = IntArray(2)
        root.getLocationOnScreen(location)
        val rootTop = location[1]
        bottomContainer.getLocationOnScreen(location)
        val bottomTop = location[1]
        // Distance from the panel's top edge to the root's bottom edge. With root height 2000 at
        // top 0 and the panel top at 1700, this is 300.
        val visibleHeight = root.height + rootTop - bottomTop
        // From API level 29, the height of a showing soft keyboard is subtracted, so the part of
        // the screen it covers is not counted as panel.
        if (Build.VERSION.SDK_INT >= 29) {
            if (SoftKeyboard.isShown(SoftKeyboard.state)) {
                keyboardOffset = SoftKeyboard.height(context)
            }
        }
        // The larger value wins: in the example, max(308, 300) gives 308. With an 800 px keyboard
        // and a visible height of 1100 the result is also max(308, 300), so 308.
        return max(measuredHeight, visibleHeight - keyboardOffset)
    }
}
