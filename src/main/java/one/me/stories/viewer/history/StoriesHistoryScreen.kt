/*
 * Shows the account's story history as a paged three-column grid, with progress, error and
 * empty-state overlays stacked over it. onCreateView builds the whole view tree in code and gives
 * each child an id. The viewBinding delegates later find those children by the same ids.
 * onViewCreated collects three view-model flows (list, loading, error) while the view is at least
 * STARTED, passing each to a HistoryStateCollector. onDestroyView detaches the adapter, because
 * the adapter is a field that outlives any single view.
 */
package one.me.stories.viewer.history

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import one.me.sdk.arch.Widget

import unnamed.AccountScopeHolder
import unnamed.ActionClickListener
import unnamed.AppResources
import unnamed.BackButtonConfig
import unnamed.BackButtonType
import unnamed.BackPressedAction
import unnamed.ComponentProvider
import unnamed.EmptyViewButtonListener
import unnamed.EndlessRecyclerView2
import unnamed.HistoryScreenAction
import unnamed.HistorySpanSizeLookup
import unnamed.HistoryStateCollector
import unnamed.InsetsApplier
import unnamed.InsetsConfig
import unnamed.LambdaViewModelFactory
import unnamed.Layouts
import unnamed.LocalAccountId
import unnamed.OneMeEmptyView
import unnamed.OneMeProgressBar
import unnamed.PagingListener
import unnamed.ProgressMode
import unnamed.ScreenCallback
import unnamed.ScreenDelegate
import unnamed.ScreenDelegates
import unnamed.ScreenToolbar
import unnamed.ScreenType
import unnamed.SpacingItemDecoration
import unnamed.StoriesGridLayoutManager
import unnamed.StoriesHistoryAdapter
import unnamed.StoriesHistoryErrorView
import unnamed.StoriesHistoryViewModel
import unnamed.TextResource
import unnamed.ViewInsets

class StoriesHistoryScreen(args: Bundle) : Widget(args) {

    /**
     * The holder's accessor supplies the ComponentProvider that the adapter below is built from,
     * so this field must be initialised before pagingAdapter.
     */
    private val accountScopeHolder = AccountScopeHolder(accountScope, 27)

    /** ViewModel */
    private val viewModelLazy = createViewModelLazy(
        StoriesHistoryViewModel::class.java,
        LambdaViewModelFactory(HistoryScreenAction(this, 1), 21),
    )

    /**
     * Built once per screen rather than per view, so it survives view recreation; this is why
     * onDestroyView clears the recycler's reference to it.
     */
    private val pagingAdapter = StoriesHistoryAdapter(
        (accountScopeHolder.accessor.get(32) as ComponentProvider).provide(),
        ScreenCallback(this, 16),
        HistoryScreenAction(this, 2),
    )

    /** Layout */
    private val recycler: EndlessRecyclerView2 by viewBinding(R.id.history_recycler)
    /**
     * Like recycler above, these delegates look views up by the ids assigned in onCreateView, so
     * an id changed in one place must change in the other; they need a created view to resolve.
     */
    private val progress: OneMeProgressBar by viewBinding(R.id.history_progress)
    private val errorView: StoriesHistoryErrorView by viewBinding(R.id.history_error_view)
    private val emptyView: OneMeEmptyView by viewBinding(R.id.history_empty_view)

    override val screenDelegate: ScreenDelegate =
        ScreenDelegates.create(this, ScreenType.STORIES_HISTORY)

    /**
     * Packs the account id into the Bundle, so all state reaches the primary constructor through
     * args.
     */
    constructor(localAccountId: LocalAccountId) : this(
        bundleOf("arg_account_id_override" to localAccountId.id),
    )

    /**
     * Reading the lazy creates the view model on first call; the three calls in onViewCreated all
     * get that same instance.
     */
    fun viewModel(): StoriesHistoryViewModel = viewModelLazy.value

    override val insetsConfig: InsetsConfig
        get() = InsetsConfig.DEFAULT

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?,
    ): View {
        // Vertical stack: the toolbar on top, then a FrameLayout that fills the rest and layers
        // recycler, progress, error and empty views in that order.
        val layout = Layouts.linearLayout(
            inflater.context,
            ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT),
            LinearLayout.VERTICAL,
        )

        val toolbar = ScreenToolbar(layout.context)
        toolbar.id = R.id.history_keyboard_container
        toolbar.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        toolbar.setTitle(R.string.stories_history_screen_title_app_menu)
        toolbar.setBackButtonType(BackButtonType.Compact)
        toolbar.setBackButtonOnBackPressedDispatcher(BackButtonConfig(null, BackPressedAction(15)))
        layout.addView(toolbar)

        val content = FrameLayout(layout.context)
        content.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

        val recyclerView = EndlessRecyclerView2(content.context)
        recyclerView.id = R.id.history_recycler
        recyclerView.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // Three columns; how many columns each item takes is decided by HistorySpanSizeLookup,
        // which is given this screen.
        val gridLayoutManager = StoriesGridLayoutManager(3)
        gridLayoutManager.spanSizeLookupProvider = HistorySpanSizeLookup(this)
        recyclerView.layoutManager = gridLayoutManager
        // 2dp spacing between grid cells
        val spacing = (2.0f * AppResources.get().displayMetrics.density).roundToInt()
        // The 3 here matches the layout manager's span count, so a change to one must be made to
        // the other.
        recyclerView.addItemDecoration(SpacingItemDecoration(3, spacing, 5), -1)
        recyclerView.adapter = pagingAdapter
        recyclerView.fixedSize = true
        // With endless scrolling on, the PagingListener below is how scrolling toward the end
        // reaches this screen to ask for more items.
        recyclerView.endlessScrollEnabled = true
        recyclerView.setItemViewCacheSize(6)
        recyclerView.setPagingListener(PagingListener(this, 11))
        content.addView(recyclerView)

        val progressBar = OneMeProgressBar(content.context)
        progressBar.id = R.id.history_progress
        // The progress bar is visible from the start while error and empty views start GONE, so
        // the first frame shows loading until the collected states change visibility.
        progressBar.show(ProgressMode.DEFAULT)
        val progressParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        progressParams.gravity = Gravity.CENTER
        progressBar.layoutParams = progressParams
        content.addView(progressBar)

        val historyErrorView = StoriesHistoryErrorView(content.context)
        historyErrorView.id = R.id.history_error_view
        val errorParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        errorParams.gravity = Gravity.CENTER
        historyErrorView.layoutParams = errorParams
        historyErrorView.visibility = View.GONE
        content.addView(historyErrorView)

        val historyEmptyView = OneMeEmptyView(content.context)
        historyEmptyView.id = R.id.history_empty_view
        historyEmptyView.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        historyEmptyView.setIcon(R.drawable.ic_empty_list_placeholder)
        historyEmptyView.setTitle(TextResource(R.string.stories_empty_history))
        historyEmptyView.setDescription(TextResource(R.string.stories_empty_history_description))
        // The empty state also offers a create button, handled by EmptyViewButtonListener with
        // this screen.
        historyEmptyView.setButton(
            historyEmptyView.context.getString(R.string.stories_title_home_create_button),
            EmptyViewButtonListener(this, 21),
        )
        historyEmptyView.visibility = View.GONE
        content.addView(historyEmptyView)

        layout.addView(content)
        // Insets are applied to the root layout, so the toolbar and content shift together.
        ViewInsets.setupInsets(InsetsApplier(3, null, 25), layout)
        return layout
    }

    override fun onDestroyView(view: View) {
        // Without this, the long-lived adapter would keep a link to a RecyclerView from a
        // destroyed view tree.
        recycler.adapter = null

        super.onDestroyView(view)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Done here rather than in onCreateView because it goes through the bound errorView, which
        // needs the created view.
        errorView.actionButton.setOnClickListener(ActionClickListener(HistoryScreenAction(this, 0), 9))

        // View model state is collected only while the view is at least STARTED
        val state = Lifecycle.State.STARTED

        // Each flow is gated and launched separately in viewLifecycleScope, so collection pauses
        // below STARTED and stops with the view; the three collectors differ only by their index
        // argument.
        val listFlow = viewModel().listState.flowWithLifecycle(viewLifecycleOwner.lifecycle, state)
        listFlow.onEach(HistoryStateCollector(null, this, 0)).launchIn(viewLifecycleScope)

        val loadingFlow = viewModel().loadingState.flowWithLifecycle(viewLifecycleOwner.lifecycle, state)
        loadingFlow.onEach(HistoryStateCollector(null, this, 1)).launchIn(viewLifecycleScope)

        val errorFlow = viewModel().errorState.flowWithLifecycle(viewLifecycleOwner.lifecycle, state)
        errorFlow.onEach(HistoryStateCollector(null, this, 2)).launchIn(viewLifecycleScope)
    }
}
