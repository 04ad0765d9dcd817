package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import one.me.sdk.arch.Widget
import one.me.stories.viewer.history.StoriesHistoryScreen

typealias ComponentProvider = ExecutorProvider

typealias ScreenType = ScreenName

typealias ScreenToolbar = MediaKeyboardContainer

typealias BackButtonType = MediaKeyboardMode

enum class ProgressMode {
    DEFAULT,
}

/** A story of the account's history: when it was published and its media. */
data class StoryItem(val id: Long, val created: Long, val uri: String)

/** The account's published stories, newest first, kept in the app's database and read a page at a time. */
class StoriesSource(context: Context, private val account: LocalAccountId) :
    SQLiteOpenHelper(context, "stories.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE stories (_id INTEGER PRIMARY KEY, account INTEGER NOT NULL, created INTEGER NOT NULL, uri TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun page(offset: Int, limit: Int): List<StoryItem> =
        readableDatabase.rawQuery(
            "SELECT _id, created, uri FROM stories WHERE account = ? ORDER BY created DESC, _id DESC LIMIT ? OFFSET ?",
            arrayOf(account.value.toString(), limit.toString(), offset.toString()),
        ).use { cursor ->
            List(cursor.count) {
                cursor.moveToNext()
                StoryItem(cursor.getLong(0), cursor.getLong(1), cursor.getString(2))
            }
        }
}

/**
 * The history's pages: the first is loaded at once, the next on request until a short page ends
 * the history. A failed load shows the error state until reload starts over.
 */
class StoriesHistoryViewModel(private val source: StoriesSource) : ViewModel() {
    val listState = MutableStateFlow<List<StoryItem>>(emptyList())
    val loadingState = MutableStateFlow(false)
    val errorState = MutableStateFlow(false)
    private var endReached = false
    private val scope = MainScope()

    init {
        loadNext()
    }

    fun loadNext() {
        if (loadingState.value || endReached || errorState.value) return
        loadingState.value = true
        scope.launch {
            val loaded = listState.value
            try {
                val page = withContext(Dispatchers.IO) { source.page(loaded.size, PAGE_SIZE) }
                endReached = page.size < PAGE_SIZE
                listState.value = loaded + page
            } catch (e: SQLException) {
                AppLog.error("StoriesHistory", "page at ${loaded.size} failed", e)
                errorState.value = true
            }
            loadingState.value = false
        }
    }

    override fun onCleared() = scope.cancel()

    fun reload() {
        listState.value = emptyList()
        endReached = false
        errorState.value = false
        loadNext()
    }

    companion object {
        const val PAGE_SIZE = 30
    }
}

/** Makes a screen's view model with the lambda the screen gives. */
class LambdaViewModelFactory(private val create: () -> Any, @Suppress("UNUSED_PARAMETER") mask: Int) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
    }
}

/** The history screen's actions: reload (0), make its view model (1), show the empty state when the list is loaded empty (2). */
class HistoryScreenAction(private val screen: StoriesHistoryScreen, private val selector: Int) : () -> Any {
    override fun invoke(): Any = when (selector) {
        0 -> screen.viewModel().reload()
        1 -> StoriesHistoryViewModel(Dependencies.account(screen.accountScope).get(StoriesSource::class.java) as StoriesSource)
        else -> screen.view?.let { view ->
            val model = screen.viewModel()
            val empty = !model.loadingState.value && !model.errorState.value && model.listState.value.isEmpty()
            view.requireViewById<View>(R.id.history_empty_view).visibility = if (empty) View.VISIBLE else View.GONE
        } ?: Unit
    }
}

/** The history screen's collectors: the list (0), loading (1) and error (2) states. */
class HistoryStateCollector<T>(@Suppress("UNUSED_PARAMETER") continuation: Any?, private val screen: StoriesHistoryScreen, private val selector: Int) :
    suspend (T) -> Unit {
    override suspend fun invoke(value: T) {
        val view = screen.view ?: return
        val model = screen.viewModel()
        when (selector) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                (view.requireViewById<RecyclerView>(R.id.history_recycler).adapter as StoriesHistoryAdapter).submitList(value as List<StoryItem>)
            }
            1 -> view.requireViewById<View>(R.id.history_progress).visibility =
                if (value == true && model.listState.value.isEmpty()) View.VISIBLE else View.GONE
            else -> view.requireViewById<View>(R.id.history_error_view).visibility = if (value == true) View.VISIBLE else View.GONE
        }
        HistoryScreenAction(screen, 2).invoke()
    }
}

/** The history's cells: square tiles with the story's date; a tap opens the story through the screen's callback (16). */
class StoriesHistoryAdapter(executor: Executor, private val callback: ScreenCallback, private val onCommitted: () -> Any) :
    ListAdapter<StoryItem, RecyclerView.ViewHolder>(AsyncDifferConfig.Builder(Diff).setBackgroundThreadExecutor(executor).build()) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val cell = object : TextView(parent.context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
        cell.gravity = Gravity.BOTTOM or Gravity.START
        cell.setPadding(8, 8, 8, 8)
        TextStyles.apply(TextStyles.caption, cell)
        cell.setBackgroundColor(ThemeProvider.current.accent)
        cell.setTextColor(ThemeProvider.current.surface)
        cell.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(cell) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        val cell = holder.itemView as TextView
        cell.text = DateFormat.getMediumDateFormat(cell.context).format(item.created)
        cell.setOnClickListener { callback.widget.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.uri))) }
    }

    override fun onCurrentListChanged(previousList: MutableList<StoryItem>, currentList: MutableList<StoryItem>) {
        onCommitted()
    }

    private object Diff : DiffUtil.ItemCallback<StoryItem>() {
        override fun areItemsTheSame(oldItem: StoryItem, newItem: StoryItem) = oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: StoryItem, newItem: StoryItem) = oldItem == newItem
    }
}

/** What the list asks for when it is scrolled near its end: the history's next page (11). */
class PagingListener(private val screen: StoriesHistoryScreen, @Suppress("UNUSED_PARAMETER") selector: Int) : () -> Unit {
    override fun invoke() = screen.viewModel().loadNext()
}

/** A list that, with endless scrolling on, asks its paging listener for more when scrolled within a row or two of its end. */
class EndlessRecyclerView2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    var endlessScrollEnabled = false
    private var pagingListener: (() -> Unit)? = null

    var fixedSize: Boolean
        get() = hasFixedSize()
        set(value) = setHasFixedSize(value)

    fun setPagingListener(listener: () -> Unit) {
        pagingListener = listener
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        val manager = layoutManager as? GridLayoutManager ?: return
        val count = adapter?.itemCount ?: return
        if (endlessScrollEnabled && dy > 0 && manager.findLastVisibleItemPosition() >= count - 2 * manager.spanCount) {
            pagingListener?.invoke()
        }
    }
}

/** A grid of the given number of columns. */
class StoriesGridLayoutManager(spanCount: Int) : GridLayoutManager(null, spanCount) {
    var spanSizeLookupProvider: SpanSizeLookup
        get() = spanSizeLookup
        set(value) {
            spanSizeLookup = value
        }
}

/** Each story takes one column of the history's grid. */
class HistorySpanSizeLookup(@Suppress("UNUSED_PARAMETER") screen: StoriesHistoryScreen) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int = 1
}

/** Even gaps between the cells of a grid of the given columns. */
class SpacingItemDecoration(private val spanCount: Int, private val spacing: Int, @Suppress("UNUSED_PARAMETER") mask: Int) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        outRect.left = column * spacing / spanCount
        outRect.right = spacing - (column + 1) * spacing / spanCount
        outRect.top = if (position >= spanCount) spacing else 0
    }
}

/** The history's failure message with a retry button. */
class StoriesHistoryErrorView(context: Context) : LinearLayout(context) {
    val actionButton = OneMeButton(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val message = TextView(context)
        message.setText(R.string.stories_history_error)
        message.gravity = Gravity.CENTER
        message.setTextColor(ThemeProvider.of(context).text.secondary)
        TextStyles.apply(TextStyles.body, message)
        actionButton.setLabel(context.getText(R.string.stories_history_retry))
        addView(message)
        addView(actionButton)
    }
}

/** Runs the action on a click. */
class ActionClickListener(private val action: () -> Any, @Suppress("UNUSED_PARAMETER") mask: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        action()
    }
}

/** The empty history's button (21): opens story creation, the camera. */
class EmptyViewButtonListener(private val widget: Widget, @Suppress("UNUSED_PARAMETER") selector: Int) : (View) -> Unit {
    override fun invoke(view: View) = widget.startActivity(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
}

/** The back button's action (15): the activity's back press. */
class BackPressedAction(@Suppress("UNUSED_PARAMETER") selector: Int) : (Activity) -> Unit {
    @Suppress("DEPRECATION")
    override fun invoke(activity: Activity) = activity.onBackPressed()
}

/** The header's back button: its icon (null for the arrow) and what it does in the activity. */
class BackButtonConfig(val icon: Drawable?, val action: (Activity) -> Unit)

/** Pads the view by the system bars' insets. */
class InsetsApplier(@Suppress("UNUSED_PARAMETER") mask: Int, private val config: InsetsConfig?, @Suppress("UNUSED_PARAMETER") flags: Int) :
    (View, WindowInsetsCompat) -> Unit {
    override fun invoke(view: View, insets: WindowInsetsCompat) = (config ?: InsetsConfig.DEFAULT).applyTo(view, insets)
}
