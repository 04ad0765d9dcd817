package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executor
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import one.me.sdk.arch.Widget
import one.me.settings.media.video.SettingMediaVideoScreen

typealias SimpleScreenDelegate = ScreenDelegate

typealias HeaderNavigation = ToolbarLeftAction

/** The executor that lists compute their changes on: what the registry's 32 gives as adapter config. */
typealias AdapterConfigProvider = ExecutorProvider

/** The look of a screen's header. */
enum class HeaderStyle(val heightDp: Int) {
    Compact(48),
}

/** The back button's action: the app's router goes back, as the system back does. */
class BackClickAction(@Suppress("UNUSED_PARAMETER") selector: Byte) : () -> Unit {
    override fun invoke() {
        AppRouter.instance.router().handleBack()
    }
}

/** Pads the view by the system bars' insets. */
class InsetsCallback(@Suppress("UNUSED_PARAMETER") mask: Int, config: InsetsConfig?, @Suppress("UNUSED_PARAMETER") selector: Byte) :
    (View, androidx.core.view.WindowInsetsCompat) -> Unit {
    private val config = config ?: InsetsConfig.DEFAULT

    override fun invoke(view: View, insets: androidx.core.view.WindowInsetsCompat) = config.applyTo(view, insets)
}

/** A vertical list's layout manager. */
class ListLayoutManager : LinearLayoutManager(null)

/** When videos download by themselves. */
enum class VideoAutoDownload(val title: Int) {
    NEVER(R.string.setting_media_video_never),
    WIFI(R.string.setting_media_video_wifi),
    ALWAYS(R.string.setting_media_video_always),
}

/** The account's video autodownload setting, stored in its preferences; over Wi-Fi until chosen. */
class VideoAutoDownloadSetting(account: LocalAccountId) {
    private val prefs = AppResources.app.getSharedPreferences("settings_media_${account.value}", Context.MODE_PRIVATE)

    var value: VideoAutoDownload
        get() = VideoAutoDownload.valueOf(prefs.getString(KEY, null) ?: VideoAutoDownload.WIFI.name)
        set(value) = prefs.edit().putString(KEY, value.name).apply()

    private companion object {
        const val KEY = "video_autodownload"
    }
}

/** A row of the list: an option and whether it is the chosen one. */
data class SettingMediaVideoItem(val option: VideoAutoDownload, val checked: Boolean)

/** The options, the stored one checked; choosing one stores it. */
class SettingMediaVideoViewModel(private val setting: VideoAutoDownloadSetting) : ViewModel() {
    private val selected = MutableStateFlow(setting.value)

    val items: Flow<List<SettingMediaVideoItem>> =
        selected.map { chosen -> VideoAutoDownload.entries.map { SettingMediaVideoItem(it, it == chosen) } }

    fun select(option: VideoAutoDownload) {
        setting.value = option
        selected.value = option
    }
}

/** Makes the screen's view model for its account. */
class WidgetSupplier(private val widget: Widget, @Suppress("UNUSED_PARAMETER") selector: Byte) : () -> ViewModel {
    override fun invoke(): ViewModel = SettingMediaVideoViewModel(VideoAutoDownloadSetting(widget.accountScope))
}

/** A view-model factory that makes what the supplier gives. */
class FactorySupplier(private val supplier: () -> ViewModel, @Suppress("UNUSED_PARAMETER") selector: Byte) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = supplier() as T
    }
}

/** A tapped row chooses its option. */
class SettingMediaVideoItemHandler(private val screen: SettingMediaVideoScreen) {
    fun onClick(item: SettingMediaVideoItem) = (screen.viewModelLazy.value as SettingMediaVideoViewModel).select(item.option)
}

/** The options' rows, each a checkable line; the list's changes are computed on the executor. */
class NeatListAdapter(private val handler: SettingMediaVideoItemHandler, executor: Executor) :
    ListAdapter<SettingMediaVideoItem, NeatListAdapter.Row>(
        AsyncDifferConfig.Builder(Diff).setBackgroundThreadExecutor(executor).build()
    ) {
    class Row(val view: CheckedTextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val view = CheckedTextView(parent.context)
        val padding = (16 * parent.resources.displayMetrics.density).roundToInt()
        view.setPadding(padding, padding, padding, padding)
        view.setCheckMarkDrawable(android.R.drawable.btn_radio)
        view.setTextColor(ThemeProvider.of(view).text.primary)
        TextStyles.apply(TextStyles.body, view)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Row(view)
    }

    override fun onBindViewHolder(holder: Row, position: Int) {
        val item = getItem(position)
        holder.view.setText(item.option.title)
        holder.view.isChecked = item.checked
        holder.view.setOnClickListener { handler.onClick(item) }
    }

    private object Diff : DiffUtil.ItemCallback<SettingMediaVideoItem>() {
        override fun areItemsTheSame(old: SettingMediaVideoItem, new: SettingMediaVideoItem) = old.option == new.option

        override fun areContentsTheSame(old: SettingMediaVideoItem, new: SettingMediaVideoItem) = old == new
    }
}

/** Adapts the adapter's submitList to the items flow's collector. */
class BoundMethodReference(
    @Suppress("UNUSED_PARAMETER") arity: Int,
    private val receiver: NeatListAdapter,
    @Suppress("UNUSED_PARAMETER") owner: Class<*>,
    @Suppress("UNUSED_PARAMETER") name: String,
    @Suppress("UNUSED_PARAMETER") signature: String,
    @Suppress("UNUSED_PARAMETER") flags: Int,
    @Suppress("UNUSED_PARAMETER") selector: Byte,
) : suspend (List<SettingMediaVideoItem>) -> Unit {
    override suspend fun invoke(items: List<SettingMediaVideoItem>) = receiver.submitList(items)
}

/** Paints the rows as one section on the theme's surface, 8 dp below the header. */
class SectionItemDecoration(
    colors: ThemeColors,
    @Suppress("UNUSED_PARAMETER") callback: ScreenCallback,
    @Suppress("UNUSED_PARAMETER") a: Any?,
    @Suppress("UNUSED_PARAMETER") b: Any?,
    @Suppress("UNUSED_PARAMETER") c: Any?,
    @Suppress("UNUSED_PARAMETER") mask: Int,
) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { color = colors.surface }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) outRect.top = (8 * view.resources.displayMetrics.density).roundToInt()
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val row = parent.getChildAt(i)
            canvas.drawRect(0f, row.top.toFloat(), parent.width.toFloat(), row.bottom.toFloat(), paint)
        }
    }
}

/** A hairline in the theme's hint colour under each row but the last. */
class DividerDecoration(@Suppress("UNUSED_PARAMETER") selector: Byte) : RecyclerView.ItemDecoration() {
    private val paint = Paint()

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        paint.color = ThemeProvider.of(parent).text.hint
        for (i in 0 until parent.childCount - 1) {
            val bottom = parent.getChildAt(i).bottom.toFloat()
            canvas.drawLine(0f, bottom, parent.width.toFloat(), bottom, paint)
        }
    }
}
