/*
 * Shows a developer-menu bottom sheet with a centered title above a list of theme entries from
 * ThemeRoomViewModel. The adapter is built when the sheet is constructed, the content view
 * attaches it to a RecyclerView, and onViewCreated feeds it from the view model's flows. State
 * updates replace the list items. Events either apply a new app theme or toggle whether the
 * adapter treats the group as disabled.
 */
package one.me.devmenu

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import one.me.sdk.bottomsheet.BottomSheetWidget
import unnamed.AppContext
import unnamed.AppServices
import unnamed.AppTheme
import unnamed.AppUtils
import unnamed.ExecutorProvider
import unnamed.R
import unnamed.TextStyler
import unnamed.ThemeRoomAdapter
import unnamed.ThemeRoomListSource
import unnamed.ThemeRoomViewModel
import unnamed.ThemeRoomViewModelFactory
import unnamed.Typography
import unnamed.ViewModelProducer

@SuppressLint("ValidController")
class ThemeRoomBottomSheet : BottomSheetWidget() {

    /**
     * Kotlin runs property initializers in declaration order, so this delegate exists before
     * roomAdapter's initializer reads viewModel.
     */
    private val viewModel by createViewModelLazy(
        ThemeRoomViewModel::class.java,
        ViewModelProducer(12, ThemeRoomViewModelFactory(0))
    )

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        // Both collections run only while the view lifecycle is at least STARTED, and they end
        // with viewLifecycleScope.
        viewModel.events
            .flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
            .onEach {
                // A group-enabled change stores the negation, so isEnabled = false sets
                // isGroupDisabled to true.
                when (it) {
                    is ThemeRoomEvent.ThemeRoomApplied -> {
                        // The theme is applied app-wide before setupWidget runs, so setupWidget
                        // sees the new theme.
                        AppUtils.applyNewTheme(it.theme)
                        setupWidget()
                    }

                    is ThemeRoomEvent.ThemeRoomGroupEnabledChanged -> roomAdapter.isGroupDisabled = !it.isEnabled
                }

            }
            .launchIn(viewLifecycleScope)

        viewModel.state
            .flowWithLifecycle(viewLifecycleOwner.lifecycle, Lifecycle.State.STARTED)
            .onEach {
                // Only ContentGroupCreated is handled; its themeEntries become the list's items.
                when (it) {
                    is ThemeRoomState.ContentGroupCreated -> roomAdapter.submitItems(it.themeEntries)
                }
            }
            .launchIn(viewLifecycleScope)
    }

    override fun createContentView(inflater: LayoutInflater, layout: FrameLayout): View {

        return LinearLayout(inflater.context).apply sheet@{
            orientation = LinearLayout.VERTICAL

            TextView(context).apply {
                text = "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0442\u0435\u043c\u044b"
                TextStyler.applyStyle(Typography.headline, this)
                setTextColor(AppTheme.of(this).text.primary)
                gravity = Gravity.CENTER

                layoutParams =
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // Density-scaled and rounded dp values: at density 2.0 this gives 24 px
                        // left and right and 32 px top and bottom.
                        setMargins(
                            AppContext.resources().displayMetrics.density.times(12).roundToInt(),
                            AppContext.resources().displayMetrics.density.times(16).roundToInt(),
                            AppContext.resources().displayMetrics.density.times(12).roundToInt(),
                            AppContext.resources().displayMetrics.density.times(16).roundToInt(),
                        )
                    }
                // TextView has no addView, so this call resolves to the enclosing LinearLayout and
                // places the title above the list.
                addView(this)
            }

            RecyclerView(context, null).apply {
                id = R.id.server_host_recycler

                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                adapter = roomAdapter

                layoutManager = LinearLayoutManager(context)
                // The label is required because RecyclerView is itself a ViewGroup, so a bare
                // addView would add the list to itself.
                this@sheet.addView(this)
            }
        }
    }

    /**
     * Created at construction, so it already exists when createContentView attaches it and when
     * onViewCreated pushes items into it.
     */
    private val roomAdapter = ThemeRoomAdapter(
        ThemeRoomListSource(viewModel),
        (AppServices.accessor.get(ExecutorProvider::class.java) as ExecutorProvider).executor(),
        13,
    )
}
