/*
 * Builds a settings screen that shows a list of video media options under a compact header with a
 * back action. From construction, the view model's items flow is collected in lifecycleScope and
 * each emitted list is handed to the adapter, so the adapter can be filled before any view exists.
 * onCreateView then attaches that same adapter to a RecyclerView, and screenDelegate reports the
 * video autodownload screen name.
 */
package one.me.settings.media.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import one.me.sdk.arch.Widget

import unnamed.AccountAccessorHolder
import unnamed.AdapterConfigProvider
import unnamed.BackClickAction
import unnamed.BoundMethodReference
import unnamed.DividerDecoration
import unnamed.FactorySupplier
import unnamed.HeaderNavigation
import unnamed.HeaderStyle
import unnamed.InsetsCallback
import unnamed.InsetsConfig
import unnamed.Layouts
import unnamed.ListLayoutManager
import unnamed.LocalAccountId
import unnamed.MediaKeyboardContainer
import unnamed.NeatListAdapter
import unnamed.ScreenCallback
import unnamed.ScreenDelegate
import unnamed.ScreenDelegates
import unnamed.ScreenName
import unnamed.SectionItemDecoration
import unnamed.SettingMediaVideoItemHandler
import unnamed.SettingMediaVideoViewModel
import unnamed.SimpleScreenDelegate
import unnamed.ThemeColors
import unnamed.ThemeProvider
import unnamed.ViewInsets
import unnamed.WidgetSupplier

class SettingMediaVideoScreen(bundle: Bundle) : Widget(bundle) {
    /**
     * Wraps the account id in a bundle under "arg_account_id_override" so the screen can be
     * rebuilt from the bundle alone through the primary constructor.
     */
    constructor(localAccountId: LocalAccountId) : this(
        bundleOf(Pair("arg_account_id_override", localAccountId.value))
    )

    /**
     * Created once per screen instance and returned by screenDelegate on every read.
     */
    private val autoDownloadDelegate: SimpleScreenDelegate =
        ScreenDelegates.create(this, ScreenName.SETTINGS_VIDEO_AUTODOWNLOAD)

    override val insetsConfig: InsetsConfig = InsetsConfig.DEFAULT

    val accessorHolder = AccountAccessorHolder(accountScope, 15.toByte())

    val viewModelLazy: Lazy<Any> = createViewModelLazy(
        SettingMediaVideoViewModel::class.java,
        FactorySupplier(WidgetSupplier(this, 16.toByte()), 28.toByte())
    )

    /**
     * Kept as a field because the init block submits lists into it before onCreateView runs; its
     * config is the object the accessor resolves for 32, and a value of another type there makes
     * the cast throw ClassCastException during construction.
     */
    val adapter = NeatListAdapter(
        SettingMediaVideoItemHandler(this),
        (accessorHolder.accessor.resolve(32) as AdapterConfigProvider).get()
    )

    override val screenDelegate: ScreenDelegate
        get() = autoDownloadDelegate

    init {
        // Reading value forces the view model to be created here, during construction, not when
        // the view is first built.
        val items = (viewModelLazy.value as SettingMediaVideoViewModel).items
        // Reference to adapter.submitList(List) used as the collector of the items flow
        val submitList = BoundMethodReference(
            2,
            adapter,
            NeatListAdapter::class.java,
            "submitList",
            "submitList(Ljava/util/List;)V",
            4,
            4.toByte()
        )
        // Each list the items flow emits goes straight to adapter.submitList; collection ends when
        // lifecycleScope is cancelled.
        items.onEach(submitList).launchIn(lifecycleScope)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View {
        // The vertical root stacks its children in addView order, so the header sits above the
        // list.
        val layout = Layouts.linearLayout(
            inflater.context,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ),
            LinearLayout.VERTICAL
        )

        val header = MediaKeyboardContainer(layout.context)
        header.id = R.id.setting_media_video_toolbar
        header.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        header.setHeaderTitle(R.string.setting_media_video_android_title)
        header.setHeaderStyle(HeaderStyle.Compact)
        header.setHeaderAction(HeaderNavigation(null, BackClickAction(23.toByte())))
        layout.addView(header)

        val recyclerView = RecyclerView(layout.context)
        recyclerView.id = R.id.setting_media_video_netlist
        recyclerView.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        recyclerView.layoutManager = ListLayoutManager()
        recyclerView.adapter = adapter
        // With no item animator, lists resubmitted by the flow replace rows without change
        // animations.
        recyclerView.itemAnimator = null
        val decorationCallback = ScreenCallback(this, 25.toByte())
        val themeColors: ThemeColors = ThemeProvider.shared.colorsOf(recyclerView)
        // Index -1 appends the decoration, so the section decoration runs before the divider added
        // next.
        recyclerView.addItemDecoration(
            SectionItemDecoration(themeColors, decorationCallback, null, null, null, 60),
            -1
        )
        recyclerView.addItemDecoration(DividerDecoration(3.toByte()), -1)
        layout.addView(recyclerView)

        // Insets are applied to the root only after both children have been added.
        ViewInsets.apply(InsetsCallback(3, null, 15.toByte()), layout)

        return layout
    }
}
