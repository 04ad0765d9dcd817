package unnamed

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executor
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import one.me.devmenu.ThemeRoomEvent
import one.me.devmenu.ThemeRoomState

/** A theme in the theme room's list, marked when it is the one in use. */
data class ThemeEntry(val theme: ThemeColors, val selected: Boolean)

/**
 * The theme room: lists the app's themes with the one in use marked, and applies the chosen one.
 * While a choice is being applied the list is disabled, so that a second tap waits for it.
 */
class ThemeRoomViewModel : ViewModel() {
    private val themes = listOf(ThemeColors.LIGHT, ThemeColors.DARK)
    private val mutableEvents = MutableSharedFlow<ThemeRoomEvent>(extraBufferCapacity = 8)
    private val mutableState = MutableStateFlow<ThemeRoomState>(ThemeRoomState.ContentGroupCreated(entries()))
    private var groupEnabled = true

    val events: SharedFlow<ThemeRoomEvent> = mutableEvents
    val state: StateFlow<ThemeRoomState> = mutableState

    fun onThemeChosen(entry: ThemeEntry) {
        if (!groupEnabled) return
        setGroupEnabled(false)
        mutableEvents.tryEmit(ThemeRoomEvent.ThemeRoomApplied(entry.theme))
        mutableState.value = ThemeRoomState.ContentGroupCreated(entries(entry.theme))
        setGroupEnabled(true)
    }

    private fun setGroupEnabled(enabled: Boolean) {
        groupEnabled = enabled
        mutableEvents.tryEmit(ThemeRoomEvent.ThemeRoomGroupEnabledChanged(enabled))
    }

    private fun entries(current: ThemeColors = ThemeProvider.current) = themes.map { ThemeEntry(it, it === current) }
}

class ThemeRoomViewModelFactory(@Suppress("UNUSED_PARAMETER") selector: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ThemeRoomViewModel() as T
}

/** Hands a widget's view-model lazy the factory to make its view model with. */
class ViewModelProducer(@Suppress("UNUSED_PARAMETER") mask: Int, private val factory: ViewModelProvider.Factory) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = factory
}

/** What the theme room's rows do when tapped. */
class ThemeRoomListSource(private val viewModel: ThemeRoomViewModel) {
    fun onClick(entry: ThemeEntry) = viewModel.onThemeChosen(entry)
}

/** The theme room's rows: each theme's name, marked when in use; disabled while the group is. */
class ThemeRoomAdapter(private val source: ThemeRoomListSource, executor: Executor, @Suppress("UNUSED_PARAMETER") mask: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val differ = AsyncListDiffer(
        androidx.recyclerview.widget.AdapterListUpdateCallback(this),
        AsyncDifferConfig.Builder(Diff).setBackgroundThreadExecutor(executor).build(),
    )

    var isGroupDisabled = false
        set(value) {
            field = value
            notifyItemRangeChanged(0, itemCount)
        }

    fun submitItems(items: List<ThemeEntry>) = differ.submitList(items)

    override fun getItemCount(): Int = differ.currentList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = TextView(parent.context)
        val padding = (16 * parent.resources.displayMetrics.density).roundToInt()
        row.setPadding(padding, padding, padding, padding)
        row.gravity = Gravity.CENTER_VERTICAL
        TextStyles.apply(TextStyles.body, row)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val entry = differ.currentList[position]
        val row = holder.itemView as TextView
        row.text = if (entry.selected) "\u2713 ${entry.theme.name}" else entry.theme.name
        row.setTextColor(ThemeProvider.current.text.primary)
        row.isEnabled = !isGroupDisabled
        row.alpha = if (isGroupDisabled) 0.5f else 1f
        row.setOnClickListener { source.onClick(entry) }
    }

    private object Diff : DiffUtil.ItemCallback<ThemeEntry>() {
        override fun areItemsTheSame(oldItem: ThemeEntry, newItem: ThemeEntry) = oldItem.theme === newItem.theme

        override fun areContentsTheSame(oldItem: ThemeEntry, newItem: ThemeEntry) = oldItem == newItem
    }
}

object AppUtils {
    /** Makes the theme the app's current one; views read it when they are set up again. */
    @JvmStatic
    fun applyNewTheme(theme: ThemeColors) {
        ThemeProvider.current = theme
    }
}
