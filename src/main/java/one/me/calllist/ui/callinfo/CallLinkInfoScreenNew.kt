/*
 * Builds a call-link info screen: a collapsing app bar header sits over a content frame, and the
 * root also holds a progress bar, an error view and a bottom button. The header has an avatar, a
 * title, a subtitle, a tappable link card and a section caption. The content frame holds an
 * optional recipient picker card with an action list on top of it. onCreateView builds the whole
 * view tree in code, and the viewBinding properties later find those views by the ids set there.
 * onViewCreated collects three flows while the view lifecycle is at least started: the view
 * model's events, its state, and its state combined with the picker's selected chats. App bar
 * offset and layout changes feed updatePickerClip, which trims the picker card. Permission results
 * go to the permission requester first, and a denial dialog handles one request code as a
 * fallback.
 */
package one.me.calllist.ui.callinfo

import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import one.me.chats.picker.chats.PickerChatsTabWidget
import one.me.sdk.arch.Widget
import unnamed.AccountAccessorHolder
import unnamed.AccountScopeHolder
import unnamed.ActionClickHandler
import unnamed.AppBarOffsetListener
import unnamed.AppLog
import unnamed.AppResources
import unnamed.AvatarSize
import unnamed.ButtonSize
import unnamed.CallActionsAdapter
import unnamed.CallLinkInfoViewModel
import unnamed.ChatFilter
import unnamed.CombineTransform
import unnamed.DividerView
import unnamed.ExecutorProvider
import unnamed.InsetsConfig
import unnamed.LayoutChangeHandler
import unnamed.LayoutHelper
import unnamed.LifecycleBoundListeners
import unnamed.LinkCardClickListener
import unnamed.ListSpacingDecoration
import unnamed.LocalAccountId
import unnamed.MaxHeightLayout
import unnamed.OneMeAvatarView
import unnamed.OneMeButton
import unnamed.OneMeEmptyView
import unnamed.OneMeProgressBar
import unnamed.OneMeToolbar
import unnamed.PermissionDialogHost
import unnamed.PermissionHelper
import unnamed.PermissionHelpers
import unnamed.PermissionIcon
import unnamed.PermissionRequester
import unnamed.PickerArgsProvider
import unnamed.PickerDependencies
import unnamed.PickerEventHandler
import unnamed.PickerFocusListener
import unnamed.PickerSelectionCallback
import unnamed.PickerState
import unnamed.PickerTextWatcher
import unnamed.PickerViewModelCreator
import unnamed.PickerViewModelFactory
import unnamed.ProgressColor
import unnamed.ProgressSize
import unnamed.RecipientPicker
import unnamed.RecipientPickerViewModel
import unnamed.RecipientsCallLinkArgs
import unnamed.ResultListener
import unnamed.RouterAttachListener
import unnamed.RouterChangeListener
import unnamed.ScreenDelegate
import unnamed.ScreenDelegateOptions
import unnamed.ScreenDelegates
import unnamed.ScreenLazyInitializer
import unnamed.ScreenStateHandler
import unnamed.ScreenSuspendBlock
import unnamed.ScreenViewModelFactory
import unnamed.SearchClearAction
import unnamed.SearchInputView
import unnamed.SectionDecoration
import unnamed.SectionHeaderProvider
import unnamed.SelectedChatsFlow
import unnamed.StateFlowMapper
import unnamed.TextResource
import unnamed.TextStyles
import unnamed.ThemeColors
import unnamed.Themes
import unnamed.ToolbarInputConfig
import unnamed.ToolbarInputListener
import unnamed.ToolbarSize
import unnamed.ViewScopes
import unnamed.setColorStyle
import unnamed.setSize

/**
 * The widget is rebuilt from its Bundle alone; as a ResultListener it passes only the request code
 * of each result to the permission requester.
 */
class CallLinkInfoScreenNew(args: Bundle) : Widget(args), ResultListener {

    /**
     * Packs id, link, title, the link-call flag and the account into the Bundle through
     * CallLinkInfoScreen.createArgs, so the screen can be recreated from args; id and title may be
     * null.
     */
    constructor(
        id: Long?,
        link: String,
        title: String?,
        isLinkCall: Boolean,
        localAccountId: LocalAccountId
    ) : this(
        CallLinkInfoScreen.createArgs(
            id,
            link,
            title,
            isLinkCall,
            localAccountId
        )
    )

    /**
     * Dependencies below are resolved by numeric key through this accessor, so it must be declared
     * before the fields that read it; property initializers run in declaration order.
     */
    private val accessorHolder =
        AccountAccessorHolder(accountScope)
    private val sessionScope = AccountScopeHolder(accountScope)
    private val permissionHelper = PermissionHelpers.lazyHelper()

    private val contentBinder =
        accessorHolder.accessor.lazyDependency(254)
    /**
     * Parsed once when the screen is built; its runtime type alone decides whether recipientPicker
     * is created.
     */
    private val screenArgs = CallLinkInfoScreen.parseArgs(args)
    private val pickerDependencies =
        PickerDependencies(
            accessorHolder.accessor.lazyDependency(8),
            accessorHolder.accessor.lazyDependency(160),
            4
        )
    /**
     * Read only through .value, in onResult and onRequestPermissionsResult.
     */
    val permissionRequester = lazy(ScreenLazyInitializer<PermissionRequester>(this, 1.toByte()))
    /**
     * Created through createViewModelLazy, so the view model is built on first access, which
     * happens in onViewCreated.
     */
    val viewModel: CallLinkInfoViewModel by createViewModelLazy(
        CallLinkInfoViewModel::class.java,
        ScreenViewModelFactory(ScreenLazyInitializer(this, 2.toByte()), 23.toByte())
    )

    // The recipients picker is only shown for screens opened with recipient arguments.
    private val recipientPicker: RecipientPicker? = if (screenArgs is RecipientsCallLinkArgs) {
        // The picker is configured field by field before it is returned; its view model factory
        // takes argsProvider, which reads pickerDependencies, so that field must be initialized
        // above this one.
        val searchHint = TextResource(2131820990)
        val selectionCallback = PickerSelectionCallback(this, 8.toByte())
        val argsProvider = PickerArgsProvider(pickerDependencies, 9.toByte())
        val picker = RecipientPicker()
        // onViewCreated uses host to get the child router, scope id and view lifecycle for the
        // picker, so it must be this screen.
        picker.host = this
        picker.searchHint = searchHint
        picker.callback = selectionCallback
        picker.scopeHolder = AccountScopeHolder(accountScope)
        picker.viewModelLazy = createViewModelLazy(
            RecipientPickerViewModel::class.java,
            PickerViewModelFactory(PickerViewModelCreator(picker, argsProvider, 11.toByte()), 24.toByte())
        )
        picker
    } else null

    /**
     * Registers the router change listener at once if a router is already set, otherwise defers
     * the registration to a lifecycle listener; either way it is registered only once per screen
     * instance.
     */
    init {
        val routerListener = RouterChangeListener(this, ScreenLazyInitializer(this, 3.toByte()))
        val currentRouter = router
        if (currentRouter != null) {
            currentRouter.addChangeListener(routerListener)
        } else {
            // Registers the listener once the screen gets a router.
            addLifecycleListener(RouterAttachListener(this, routerListener, 1.toByte()))
        }
    }

    private val primaryLazy = lazy(ScreenLazyInitializer<Any>(this, 4.toByte()))
    private val secondaryLazy = lazy(ScreenLazyInitializer<Any>(this, 5.toByte()))
    /**
     * The adapter's executor comes from dependency 32; if that dependency is not an
     * ExecutorProvider, the cast throws ClassCastException while the screen is being constructed.
     */
    val actionsAdapter = run {
        val service = (accessorHolder.accessor.dependency(32) as ExecutorProvider).executor()
        CallActionsAdapter(ActionClickHandler(this, 7.toByte()), service)
    }
    /**
     * Each binding finds its view by the id assigned in onCreateView; changing an id in only one
     * of the two places breaks the lookup.
     */
    val appBarLayout: AppBarLayout by viewBinding(2131296558)
    val toolbar: OneMeToolbar by viewBinding(2131296573)
    val header: LinearLayout by viewBinding(2131296564)
    val iconView: OneMeAvatarView by viewBinding(2131296565)
    val titleView: TextView by viewBinding(2131296572)
    val subtitleView: TextView by viewBinding(2131296571)
    val linkCard: View by viewBinding(2131296567)
    val linkView: TextView by viewBinding(2131296566)
    private val copyView: ImageView by viewBinding(2131296562)
    private val recipientsSectionView: TextView by viewBinding(2131296570)
    private val contentView: FrameLayout by viewBinding(2131296560)
    val pickerCard: FrameLayout by viewBinding(2131296569)
    val actionList: RecyclerView by viewBinding(2131296557)
    val loadingView: OneMeProgressBar by viewBinding(2131296568)
    val errorView: OneMeEmptyView by viewBinding(2131296563)
    val button: OneMeButton by viewBinding(2131296559)

    var appBarLifted: Boolean = false
    /**
     * Read by updatePickerClip as the app bar's current offset when it computes how much of the
     * picker card is covered.
     */
    var appBarOffset: Int = 0

    /**
     * Reused on every clip update so that scrolling and layout passes allocate no new Rect.
     */
    private val clipRect = Rect()

    private val screenDelegateImpl = ScreenDelegates.create(this, ScreenDelegateOptions(3.toByte()))

    override val insetsConfig: InsetsConfig
        get() = InsetsConfig.STANDARD

    override val screenDelegate: ScreenDelegate
        get() = screenDelegateImpl

    /**
     * The result data is ignored; only the request code matters.
     */
    override fun onResult(requestCode: Int, data: Bundle?) {
        permissionRequester.value.handleResult(requestCode)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        val root = CoordinatorLayout(context)
        root.id = 2131296561
        root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val appBar = AppBarLayout(root.context)
        appBar.id = 2131296558
        appBar.layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // With no background and no state list animator, the app bar draws no fill of its own and
        // no elevation animation.
        appBar.background = null
        appBar.stateListAnimator = null

        val collapsingLayout = CollapsingToolbarLayout(appBar.context)
        val collapsingParams = AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        collapsingParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        collapsingLayout.layoutParams = collapsingParams
        collapsingLayout.isTitleEnabled = false

        val toolbarContainer = Toolbar(context)
        val toolbarParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolbarParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
        toolbarContainer.layoutParams = toolbarParams
        toolbarContainer.navigationIcon = null
        toolbarContainer.setContentInsetsRelative(0, 0)
        val toolbarView = OneMeToolbar(toolbarContainer.context)
        toolbarView.id = 2131296573
        // The toolbar is made focusable in touch mode so that the requestFocus call in
        // onViewCreated can land on it.
        toolbarView.setSize(ToolbarSize.Compact)
        toolbarView.setElevated(false)
        toolbarView.isFocusable = true
        toolbarView.isFocusableInTouchMode = true
        toolbarView.setInputConfig(ToolbarInputConfig(null, ToolbarInputListener(16.toByte())))
        // Horizontal padding is 6 scaled by display density; at density 3 the value passed to
        // Math.round is 18.
        toolbarView.setPaddingRelative(
            Math.round(AppResources.get().displayMetrics.density * 6f),
            toolbarView.paddingTop,
            Math.round(AppResources.get().displayMetrics.density * 6f),
            toolbarView.paddingBottom
        )
        toolbarContainer.addView(toolbarView)
        collapsingLayout.addView(toolbarContainer)

        val headerLayout = LinearLayout(context)
        headerLayout.id = 2131296564
        headerLayout.orientation = LinearLayout.VERTICAL
        val headerParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        headerParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        // The header's bottom margin uses the same density scaling, 6 units, separating the header
        // from the content below.
        headerParams.bottomMargin = Math.round(AppResources.get().displayMetrics.density * 6f)
        headerLayout.layoutParams = headerParams

        val avatarView = OneMeAvatarView(headerLayout.context)
        avatarView.id = 2131296565
        avatarView.setAvatarSize(AvatarSize.LARGE)
        // The avatar is 96 by 96 scaled; at density 2 each side passed to Math.round is 192.
        val avatarParams = LinearLayout.LayoutParams(
            Math.round(AppResources.get().displayMetrics.density * 96f),
            Math.round(AppResources.get().displayMetrics.density * 96f)
        )
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL
        avatarParams.topMargin = Math.round(18f * AppResources.get().displayMetrics.density)
        avatarView.layoutParams = avatarParams
        headerLayout.addView(avatarView)

        val titleText = TextView(headerLayout.context)
        titleText.id = 2131296572
        TextStyles.apply(TextStyles.title, titleText)
        // Long titles wrap to at most two lines and are cut with an ellipsis at the end.
        titleText.maxLines = 2
        titleText.ellipsize = TextUtils.TruncateAt.END
        titleText.gravity = Gravity.CENTER
        titleText.setPadding(
            Math.round(AppResources.get().displayMetrics.density * 12f),
            Math.round(AppResources.get().displayMetrics.density * 12f),
            Math.round(AppResources.get().displayMetrics.density * 12f),
            Math.round(AppResources.get().displayMetrics.density * 4f)
        )
        titleText.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        headerLayout.addView(titleText)

        val subtitleText = TextView(headerLayout.context)
        subtitleText.id = 2131296571
        TextStyles.apply(TextStyles.body, subtitleText)
        subtitleText.gravity = Gravity.CENTER
        subtitleText.setPadding(
            Math.round(12f * AppResources.get().displayMetrics.density),
            0,
            Math.round(AppResources.get().displayMetrics.density * 12f),
            Math.round(AppResources.get().displayMetrics.density * 16f)
        )
        subtitleText.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        headerLayout.addView(subtitleText)

        val linkCardLayout = LinearLayout(context)
        linkCardLayout.id = 2131296567
        linkCardLayout.orientation = LinearLayout.HORIZONTAL
        linkCardLayout.gravity = Gravity.CENTER_VERTICAL
        linkCardLayout.setPadding(
            Math.round(AppResources.get().displayMetrics.density * 16f),
            Math.round(AppResources.get().displayMetrics.density * 16f),
            Math.round(AppResources.get().displayMetrics.density * 16f),
            Math.round(AppResources.get().displayMetrics.density * 16f)
        )
        val linkCardParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The start margin is set through LayoutHelper.withMarginStart, and the density it returns
        // is multiplied by 12 for the end margin.
        linkCardParams.marginEnd = Math.round(
            LayoutHelper.withMarginStart(12f, AppResources.get().displayMetrics.density, linkCardParams).density * 12f
        )
        linkCardLayout.layoutParams = linkCardParams
        // The click listener goes on the whole card, so a tap anywhere on it, including on the
        // copy icon, reaches the same handler.
        linkCardLayout.setOnClickListener(LinkCardClickListener(this, 8.toByte()))
        ViewCompat.replaceAccessibilityAction(linkCardLayout, AccessibilityActionCompat.ACTION_CLICK, linkCardLayout.context.getString(2131820889), null)

        val linkText = TextView(linkCardLayout.context)
        linkText.id = 2131296566
        TextStyles.apply(TextStyles.body, linkText)
        linkText.maxLines = 1
        linkText.ellipsize = TextUtils.TruncateAt.END
        // A width of 0 with weight 1 gives the link text all the space the copy icon leaves, so a
        // long link is cut with an ellipsis instead of pushing the icon out.
        val linkTextParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
        linkTextParams.weight = 1f
        linkText.layoutParams = linkTextParams
        linkCardLayout.addView(linkText)

        val copyIcon = ImageView(linkCardLayout.context)
        copyIcon.id = 2131296562
        copyIcon.setImageResource(2131232434)
        // The icon is hidden from accessibility services because the clickable card around it
        // already carries the action.
        copyIcon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        val copyParams = LinearLayout.LayoutParams(
            Math.round(AppResources.get().displayMetrics.density * 24f),
            Math.round(AppResources.get().displayMetrics.density * 24f)
        )
        copyParams.marginStart = Math.round(AppResources.get().displayMetrics.density * 12f)
        copyIcon.layoutParams = copyParams
        linkCardLayout.addView(copyIcon)
        headerLayout.addView(linkCardLayout)

        val sectionTitle = TextView(headerLayout.context)
        sectionTitle.id = 2131296570
        TextStyles.apply(TextStyles.caption, sectionTitle)
        sectionTitle.isAllCaps = true
        // The caption is set from a string resource here, not from state, and isAllCaps
        // upper-cases it when shown.
        sectionTitle.setText(2131820989)
        sectionTitle.setPadding(
            Math.round(24f * AppResources.get().displayMetrics.density),
            Math.round(20f * AppResources.get().displayMetrics.density),
            Math.round(24f * AppResources.get().displayMetrics.density),
            Math.round(4f * AppResources.get().displayMetrics.density)
        )
        sectionTitle.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        headerLayout.addView(sectionTitle)
        collapsingLayout.addView(headerLayout)
        appBar.addView(collapsingLayout)
        root.addView(appBar)

        val contentFrame = FrameLayout(root.context)
        contentFrame.id = 2131296560
        val contentParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        contentParams.behavior = AppBarLayout.ScrollingViewBehavior()
        contentParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        contentFrame.layoutParams = contentParams

        val pickerFrame = FrameLayout(contentFrame.context)
        pickerFrame.id = 2131296569
        val pickerParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        pickerParams.marginStart = Math.round(AppResources.get().displayMetrics.density * 12f)
        pickerParams.marginEnd = Math.round(AppResources.get().displayMetrics.density * 12f)
        pickerFrame.layoutParams = pickerParams
        // With the BACKGROUND outline provider, children are clipped to the shape of the frame's
        // background; a frame with no background has no outline, so nothing is clipped.
        pickerFrame.clipToOutline = true
        pickerFrame.outlineProvider = ViewOutlineProvider.BACKGROUND
        val themeProvider = Themes.provider

        // The search field and chats container are built only when recipientPicker exists;
        // otherwise pickerFrame stays an empty frame.
        val picker = recipientPicker
        if (picker != null) {
            val pickerContext = pickerFrame.context
            val searchView = SearchInputView(pickerContext)
            searchView.id = 2131297803
            searchView.setPaddingRelative(
                searchView.paddingStart,
                Math.round(AppResources.get().displayMetrics.density * 12f),
                searchView.paddingEnd,
                searchView.paddingBottom
            )
            val hint = picker.searchHint.resolve(pickerContext)
            val input = searchView.input
            input.hint = hint
            input.onFocusChangeListener = PickerFocusListener(picker, 1.toByte())
            input.addTextChangedListener(PickerTextWatcher(picker, 3.toByte()))
            searchView.onClear = SearchClearAction(picker, searchView, 18.toByte())
            val chatsContainer = ChangeHandlerFrameLayout(pickerContext)
            chatsContainer.id = 2131297807
            // The picker keeps these references; onViewCreated needs pickerContainer to be set
            // here, and onDestroyView clears both.
            picker.searchView = searchView
            picker.pickerContainer = chatsContainer

            val pickerLayout = LinearLayout(pickerContext)
            pickerLayout.orientation = LinearLayout.VERTICAL
            val searchHolder = MaxHeightLayout(pickerContext)
            // The search holder is capped at 100 scaled units, so a growing search input cannot
            // push the chats list out of view.
            searchHolder.maxHeight = Math.round(100f * AppResources.get().displayMetrics.density)
            searchHolder.addView(searchView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            pickerLayout.addView(searchHolder, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val divider = DividerView(pickerContext, 0.toByte())
            divider.onThemeChanged(themeProvider.forView(divider))
            // The divider is a hairline of 0.5 scaled units; at density 3 the value passed to
            // Math.round is 1.5.
            val dividerHeight = Math.round(AppResources.get().displayMetrics.density * 0.5).toInt()
            pickerLayout.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight))
            // A height of 0 with weight 1 makes the chats container fill all the height left below
            // the search field and the divider.
            val containerParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            containerParams.weight = 1f
            pickerLayout.addView(chatsContainer, containerParams)
            pickerFrame.addView(pickerLayout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        contentFrame.addView(pickerFrame)

        // The list is added to contentFrame after pickerFrame, so FrameLayout draws it on top of
        // the picker card.
        val list = RecyclerView(contentFrame.context)
        list.id = 2131296557
        list.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = actionsAdapter
        list.itemAnimator = null
        // Turning off clipToPadding lets list items draw into the padding area instead of being
        // cut at its edge.
        list.clipToPadding = false
        val headerProvider = SectionHeaderProvider(this, 15.toByte())
        val listTheme = themeProvider.forView(list)
        // Index -1 appends each decoration, so the section headers decorate the list before the
        // spacing decoration does.
        list.addItemDecoration(SectionDecoration(listTheme, headerProvider, null, null, null, 60), -1)
        list.addItemDecoration(ListSpacingDecoration(1.toByte()), -1)
        contentFrame.addView(list)
        root.addView(contentFrame)

        val progress = OneMeProgressBar(root.context)
        progress.id = 2131296568
        progress.setSize(ProgressSize.DEFAULT)
        progress.setColorStyle(ProgressColor.DEFAULT)
        // The progress bar, error view and action button all start as GONE; nothing in
        // onCreateView makes them visible.
        progress.visibility = View.GONE
        val progressParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        progressParams.gravity = Gravity.CENTER
        progress.layoutParams = progressParams
        root.addView(progress)

        val emptyView = OneMeEmptyView(root.context)
        emptyView.id = 2131296563
        emptyView.setIcon(2131232865)
        emptyView.setTitle(TextResource(2131820985))
        emptyView.titleView.gravity = Gravity.CENTER
        emptyView.setSubtitle(TextResource(2131820984))
        emptyView.button().styleAttr = 2130968690
        emptyView.visibility = View.GONE
        val emptyParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        emptyParams.behavior = AppBarLayout.ScrollingViewBehavior()
        emptyView.layoutParams = emptyParams
        root.addView(emptyView)

        val actionButton = OneMeButton(root.context)
        actionButton.id = 2131296559
        actionButton.setSize(ButtonSize.LARGE)
        actionButton.visibility = View.GONE
        val buttonParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        buttonParams.marginStart = Math.round(12f * AppResources.get().displayMetrics.density)
        buttonParams.marginEnd = Math.round(12f * AppResources.get().displayMetrics.density)
        buttonParams.bottomMargin = Math.round(16f * AppResources.get().displayMetrics.density)
        buttonParams.topMargin = Math.round(8f * AppResources.get().displayMetrics.density)
        actionButton.layoutParams = buttonParams
        root.addView(actionButton)

        // The suspend block is tied to the root view's attachment instead of to the screen object.
        ViewScopes.launchWhileAttached(ScreenSuspendBlock(this, null, 6.toByte()), root)
        return root
    }

    /**
     * The selection job is cancelled and the view references are dropped, so the picker outlives
     * the view without holding destroyed views; the next onCreateView assigns them again.
     */
    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        recipientPicker?.apply {
            selectionJob?.cancel()
            selectionJob = null
            searchView = null
            pickerContainer = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The requester gets the first chance at every result; the denial path below runs only
        // when it returns false and the request code is 156.
        if (!permissionRequester.value.handlePermissionsResult(grantResults, requestCode) && requestCode == 156) {
            val helper = permissionHelper.value
            val dialogHost = PermissionDialogHost(this, 1.toByte())
            val required = PermissionHelper.REQUIRED_PERMISSIONS
            val icon = PermissionIcon(2131232176)
            // When handleDenied returns true, the pending request stored under the permission key
            // is retried, if there is one.
            if (helper.handleDenied(dialogHost, permissions, grantResults, required, 2131823784, 2131823785, icon)) {
                val retryHelper = permissionHelper.value
                // Pending requests are keyed by the sorted permission list.
                val key = required.sortedArray().contentToString()
                retryHelper.pendingRequests[key]?.retry()
            }
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // The first focus goes to the toolbar, which onCreateView made focusable in touch mode.
        toolbar.requestFocus()
        val state = Lifecycle.State.STARTED

        val picker = recipientPicker
        if (picker != null) {
            val host = picker.host
            val container = picker.pickerContainer
            // If the picker view was never created, this logs and returns early, which also skips
            // every subscription below, including the app bar, layout and view model collection.
            if (container == null) {
                AppLog.reportError("createView() must be called before onViewCreated()")
                return
            }
            // The chats widget is pushed only when the child router has no root yet; it lists
            // forwardable chats and is retained in RETAIN_DETACH mode.
            val childRouter = host.getChildRouter(container)
            if (!childRouter.hasRootController()) {
                val widget = PickerChatsTabWidget(
                    host.scopeId,
                    false,
                    ChatFilter.FORWARDABLE,
                    false,
                    true,
                    true
                )
                widget.setTargetWidget(host)
                widget.retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
                childRouter.setRoot(RouterTransaction.with(widget))
            }
            // Picker state and events are collected in the host's view lifecycle scope, gated at
            // STARTED like the screen's own flows.
            val pickerState = picker.viewModel().state
            val stateBlock = ScreenSuspendBlock<PickerState>(picker, null, 16.toByte())
            pickerState.onEach(stateBlock).flowWithLifecycle(host.viewLifecycleOwner.lifecycle, state)
                .launchIn(host.viewLifecycleScope)
            val pickerEvents = picker.viewModel().events.flowWithLifecycle(host.viewLifecycleOwner.lifecycle, state)
            val eventHandler = PickerEventHandler(picker, null, 2.toByte())
            pickerEvents.onEach(eventHandler).launchIn(host.viewLifecycleScope)
        }

        // offsetRef is shared with the listener, and binding it to viewLifecycleOwner ties it to
        // the view's lifetime.
        val offsetRef = Ref.IntRef()
        appBarLayout.addOnOffsetChangedListener(
            LifecycleBoundListeners.bind(
                AppBarOffsetListener(this, offsetRef),
                appBarLayout,
                viewLifecycleOwner
            )
        )
        // Layout changes of the button and of the picker card both reach LayoutChangeHandler, told
        // apart by the tags 0 and 1.
        button.addOnLayoutChangeListener(LayoutChangeHandler(this, 0.toByte()))
        pickerCard.addOnLayoutChangeListener(LayoutChangeHandler(this, 1.toByte()))

        // Events, state and the combined flow each go to ScreenStateHandler with tags 0, 1 and 2,
        // all gated at STARTED.
        val events = viewModel.events.flowWithLifecycle(viewLifecycleOwner.lifecycle, state)
        events.onEach(ScreenStateHandler(null, this, 0.toByte())).launchIn(viewLifecycleScope)
        val screenState = viewModel.state.flowWithLifecycle(viewLifecycleOwner.lifecycle, state)
        screenState.onEach(ScreenStateHandler(null, this, 1.toByte())).launchIn(viewLifecycleScope)

        val selectedChats = picker?.viewModel()?.selectedChats
        // Without a picker, the selection source falls back to a shared flow that never emits, so
        // the combination still has a second flow to combine.
        val selectedFlow = if (selectedChats != null) {
            SelectedChatsFlow(selectedChats, 0.toByte())
        } else {
            MutableSharedFlow<Set<Long>>()
        }
        val mappedState = StateFlowMapper(viewModel.state, 17.toByte())
        val combineBlock = CombineTransform(3, null, 0.toByte())
        val combined = combine(mappedState, selectedFlow, combineBlock).distinctUntilChanged()
            .flowWithLifecycle(viewLifecycleOwner.lifecycle, state)
        combined.onEach(ScreenStateHandler(null, this, 2.toByte())).launchIn(viewLifecycleScope)
    }

    /**
     * Clips the picker card by the part of the app bar scroll range that is not yet scrolled away.
     */
    fun updatePickerClip() {
        // For example, a scroll range of 300 and an offset of 120 give an overlap of 180, so a
        // card 800 tall is clipped to 620. An overlap of 0 or less, or a card height of 0, removes
        // the clip.
        val overlap = appBarLayout.totalScrollRange - appBarOffset
        if (overlap > 0 && pickerCard.height != 0) {
            val w = pickerCard.width
            val h = pickerCard.height - overlap
            clipRect.set(0, 0, w, h)
            pickerCard.clipBounds = clipRect
        } else {
            pickerCard.clipBounds = null
        }
    }

    companion object {

        @JvmStatic
        fun createCardBackground(theme: ThemeColors): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = Math.round(16f * AppResources.get().displayMetrics.density).toFloat()
                setColor(theme.colors().surface)
            }
        }
    }
}
