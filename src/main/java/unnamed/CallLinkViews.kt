/*
 * Builds the call link screen's small views and list pieces in code, sizing everything by the
 * display density through one dp helper and colouring from ThemeProvider. CallActionsAdapter
 * renders CallAction rows and hands taps to a callback. SectionDecoration asks a
 * position-to-section function (SectionHeaderProvider on the screen) whether a row starts a new
 * section, reserves 1 dp above it and paints a hairline there. The toolbar, avatar, progress bar,
 * search field and height-capped frame are thin wrappers that set their look once, when built or
 * when their setters are called.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Executor
import kotlin.math.roundToInt

/**
 * Scales dp by the screen density and rounds to whole pixels, e.g. 4 dp at density 2.75 gives 11
 * px.
 */
private fun View.dp(value: Float): Int = (value * resources.displayMetrics.density).roundToInt()

/** The toolbar's size: the header style under the call link screen's name. */
typealias ToolbarSize = HeaderStyle

/** The toolbar's input field: its hint (null: no field) and what takes its text. */
class ToolbarInputConfig(val hint: TextResource?, val listener: ToolbarInputListener)

class ToolbarInputListener(@Suppress("UNUSED_PARAMETER") selector: Byte)

/** A screen's top bar; lifted, it casts a shadow. */
class OneMeToolbar(context: Context) : FrameLayout(context) {
    var inputConfig: ToolbarInputConfig? = null
        private set

    fun setSize(size: ToolbarSize) {
        // Only a floor: 56 dp at density 2 gives at least 112 px, and taller content still grows
        // the bar.
        minimumHeight = dp(size.heightDp.toFloat())
    }

    fun setElevated(elevated: Boolean) {
        // Lifted means 4 dp of elevation and a shadow; 0 removes it. The app bar offset listener
        // calls this as the header scrolls.
        elevation = if (elevated) dp(4f).toFloat() else 0f
    }

    fun setInputConfig(config: ToolbarInputConfig?) {
        inputConfig = config
    }
}

enum class AvatarSize(val textSp: Float) { LARGE(36f) }

/** A round avatar in the theme's accent colour with the first letter of its name. */
class OneMeAvatarView(context: Context) : TextView(context) {
    init {
        gravity = Gravity.CENTER
        // Colours are read once, at construction, so a later theme change does not repaint this
        // avatar.
        val theme = ThemeProvider.of(context)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(theme.accent)
        }
        setTextColor(theme.surface)
    }

    fun setAvatarSize(size: AvatarSize) = setTextSize(TypedValue.COMPLEX_UNIT_SP, size.textSp)
}

enum class ProgressSize { DEFAULT }

enum class ProgressColor { DEFAULT }

fun OneMeProgressBar.setSize(@Suppress("UNUSED_PARAMETER") size: ProgressSize) {
    // The size argument is ignored; every call only switches the bar to indeterminate.
    isIndeterminate = true
}

fun OneMeProgressBar.setColorStyle(@Suppress("UNUSED_PARAMETER") color: ProgressColor) {
    // Always tints with the theme's accent, whatever colour style is passed.
    indeterminateTintList = android.content.res.ColorStateList.valueOf(ThemeProvider.of(context).accent)
}

/** A search field with a clear button. */
class SearchInputView(context: Context) : LinearLayout(context) {
    val input = EditText(context)
    var onClear: (() -> Unit)? = null

    init {
        gravity = Gravity.CENTER_VERTICAL
        input.isSingleLine = true
        // Zero width with weight 1 gives the field all the width the clear button leaves.
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val clear = TextView(context)
        clear.text = "\u2715"
        clear.setPadding(dp(12f), dp(8f), dp(12f), dp(8f))
        clear.contentDescription = context.getString(R.string.call_link_search_clear)
        // With no onClear set a tap does nothing; the field's text is not cleared here.
        clear.setOnClickListener { onClear?.invoke() }
        addView(clear)
    }
}

/** A frame no taller than its maxHeight. */
class MaxHeightLayout(context: Context) : FrameLayout(context) {
    /**
     * At the default of 0 the frame measures to zero height until a cap is set.
     */
    var maxHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(heightMeasureSpec)
        // An UNSPECIFIED parent gets the cap itself; otherwise the smaller wins, e.g. EXACTLY 800
        // with a cap of 600 becomes AT_MOST 600, so content may end up shorter than the parent
        // asked.
        val capped = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) maxHeight else minOf(size, maxHeight)
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(capped, MeasureSpec.AT_MOST))
    }
}

/** A hairline in the theme's hint colour. */
class DividerView(context: Context, @Suppress("UNUSED_PARAMETER") selector: Byte) : View(context) {
    /**
     * No background is set until this is first called.
     */
    fun onThemeChanged(theme: ThemeColors) = setBackgroundColor(theme.text.hint)
}

object Themes {
    /**
     * Returns the object itself, so callers can write Themes.provider.forView(view).
     */
    val provider: Themes get() = this

    fun forView(view: View): ThemeColors = ThemeProvider.of(view)
}

object LayoutHelper {
    /** Sets the start margin in dp and gives the display metrics it scaled by. */
    @JvmStatic
    fun withMarginStart(dp: Float, density: Float, params: ViewGroup.MarginLayoutParams): android.util.DisplayMetrics {
        // Rounds with the caller's density, e.g. 16 dp at 1.5 gives 24 px, not with the returned
        // metrics.
        params.marginStart = (dp * density).roundToInt()
        return AppResources.get().displayMetrics
    }
}

/** The call actions, diffed on the given executor; a tap hands the action on. */
class CallActionsAdapter(private val onClick: (CallAction) -> Unit, executor: Executor) :
    ListAdapter<CallAction, RecyclerView.ViewHolder>(
        AsyncDifferConfig.Builder(object : DiffUtil.ItemCallback<CallAction>() {
            /**
             * CallAction values are enum constants, so identity and contents are the same equality
             * test.
             */
            override fun areItemsTheSame(oldItem: CallAction, newItem: CallAction) = oldItem == newItem

            override fun areContentsTheSame(oldItem: CallAction, newItem: CallAction) = oldItem == newItem
        }).setBackgroundThreadExecutor(executor).build()
    ) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = TextView(parent.context)
        TextStyles.apply(TextStyles.body, row)
        row.setTextColor(ThemeProvider.of(row).accent)
        row.setPadding(row.dp(24f), row.dp(14f), row.dp(24f), row.dp(14f))
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        row.layoutParams = RecyclerView.LayoutParams(-1, -2)
        return object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val action = getItem(position)
        (holder.itemView as TextView).setText(action.title)
        // The listener is replaced on each bind so a recycled row reports the action it now shows.
        holder.itemView.setOnClickListener { onClick(action) }
    }
}

/** Draws a hairline in the theme's hint colour above each item that starts a new section. */
class SectionDecoration(
    theme: ThemeColors,
    private val sectionOf: (Int) -> Int?,
    @Suppress("UNUSED_PARAMETER") a: Any? = null,
    @Suppress("UNUSED_PARAMETER") b: Any? = null,
    @Suppress("UNUSED_PARAMETER") c: Any? = null,
    @Suppress("UNUSED_PARAMETER") mask: Int = 0,
) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { color = theme.text.hint }

    private fun startsSection(parent: RecyclerView, view: View): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // Position 0 and the no-position value -1 never start a section. With JOIN in section 0
        // and SHARE in 1, position 1 starts one.
        return position > 0 && sectionOf(position) != sectionOf(position - 1)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The 1 dp gap reserved here is where onDraw paints the line, so the line never covers the
        // row.
        if (startsSection(parent, view)) outRect.top = view.dp(1f)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Only attached children are walked; the line fills the reserved gap just above each
            // section's first row.
            if (startsSection(parent, child)) canvas.drawRect(0f, (child.top - child.dp(1f)).toFloat(), parent.width.toFloat(), child.top.toFloat(), paint)
        }
    }
}

/** Keeps 4 dp between the list's items. */
class ListSpacingDecoration(@Suppress("UNUSED_PARAMETER") mask: Byte) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every item, the last one included, gets 4 dp below it.
        outRect.bottom = view.dp(4f)
    }
}
