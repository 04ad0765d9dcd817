/*
 * Puts the video editor's trim slider on screen. The widget keeps one TrimSliderViewModel for its
 * lifetime and, while a view exists, links the model to a TrimSliderView so that setRange and
 * setPosition redraw it. The view draws the range and the play position from the model's
 * fractions. It turns touches into fractions and hands them to the model's listener without
 * storing them, so the bar moves only once someone calls setRange.
 */
package one.me.videoeditor.trimslider

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModel
import kotlin.math.abs
import kotlin.math.roundToInt
import one.me.sdk.arch.Widget
import unnamed.LocalAccountId
import unnamed.ThemeProvider

/** The video editor's trim slider: a bar with start and end handles and the play position. */
class VideoTrimSliderWidget(args: Bundle) : Widget(args) {
    constructor(accountId: LocalAccountId) : this(bundleOf(ARG_ACCOUNT_ID to accountId.id))

    val trimSliderViewModel: TrimSliderViewModel by createViewModel { TrimSliderViewModel() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
        TrimSliderView(container.context, trimSliderViewModel).also { trimSliderViewModel.view = it }

    override fun onDestroyView(view: View) {
        // The model outlives the view, so it drops the destroyed view here; otherwise it would
        // keep holding and invalidating that view.
        trimSliderViewModel.view = null
    }
}

/** The slider's range and position as fractions of the video, and who hears the user's moves. */
class TrimSliderViewModel : ViewModel() {
    fun interface Listener {
        fun onTrimChanged(start: Float, end: Float)
    }

    var listener: Listener? = null
    var start = 0f
        private set
    var end = 1f
        private set
    var position = 0f
        private set
    internal var view: View? = null

    fun setRange(start: Float, end: Float) {
        this.start = start
        this.end = end
        view?.invalidate()
    }

    fun setPosition(position: Float) {
        this.position = position
        view?.invalidate()
    }
}

/** Draws the bar and moves the handle nearest to a touch, telling the listener. */
@SuppressLint("ViewConstructor")
class TrimSliderView(context: Context, private val model: TrimSliderViewModel) : View(context) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var draggingStart = false

    /**
     * The height is fixed at 48dp, and the width is whatever the parent's spec offers.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (48 * density).roundToInt())

    override fun onDraw(canvas: Canvas) {
        val pad = 16 * density
        val track = width - 2 * pad
        val top = 8 * density
        val bottom = height - top
        // This maps a fraction onto the padded track. For example, with width 360px and density 1,
        // pad is 16 and track is 328, so x(0.5) = 16 + 164 = 180.
        fun x(fraction: Float) = pad + fraction * track
        paint.color = Color.GRAY
        canvas.drawRect(pad, top, width - pad, bottom, paint)
        paint.color = ThemeProvider.current.accent
        canvas.drawRect(x(model.start), top, x(model.end), bottom, paint)
        paint.color = Color.WHITE
        // The 4dp handles sit outside the range: the start handle to the left of start, the end
        // handle to the right of end.
        canvas.drawRect(x(model.start) - 4 * density, top, x(model.start), bottom, paint)
        canvas.drawRect(x(model.end), top, x(model.end) + 4 * density, bottom, paint)
        // The 2dp play marker spans the full height, unlike the bar, which is inset by 8dp at top
        // and bottom.
        canvas.drawRect(x(model.position) - density, 0f, x(model.position) + density, height.toFloat(), paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val pad = 16 * density
        // Touches in the padding clamp to 0 or 1. For example, x = 100 on a 360px view at density
        // 1 gives (100 − 16) / 328 ≈ 0.256.
        val fraction = ((event.x - pad) / (width - 2 * pad)).coerceIn(0f, 1f)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // The handle is chosen only on the down event, by nearness. A tie goes to the end
            // handle: with start 0.2 and end 0.8, a touch at 0.5 drags end.
            draggingStart = abs(fraction - model.start) < abs(fraction - model.end)
        }
        // Every event of the gesture, including moves and the up, reports the new pair with the
        // untouched handle kept as it is.
        if (draggingStart) model.listener?.onTrimChanged(fraction, model.end) else model.listener?.onTrimChanged(model.start, fraction)
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true
    }
}
