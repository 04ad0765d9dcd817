package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.content.res.ColorStateList
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

/** An image view that zooms with a pinch between its own size and four times it. */
class PhotoView(context: Context) : ImageView(context) {
    private var zoomable = false
    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scale = (scaleX * detector.scaleFactor).coerceIn(1f, 4f)
            scaleX = scale
            scaleY = scale
            return true
        }
    })

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    fun setZoomable(zoomable: Boolean) {
        this.zoomable = zoomable
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = if (zoomable) detector.onTouchEvent(event) else super.onTouchEvent(event)
}

/** A spinning arc. */
class LoadingDrawable(context: Context) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * context.resources.displayMetrics.density
    }

    override fun draw(canvas: Canvas) {
        val inset = paint.strokeWidth
        val box = RectF(bounds).apply { inset(inset, inset) }
        canvas.drawArc(box, (SystemClock.uptimeMillis() % 1000) * 0.36f, 270f, false, paint)
        invalidateSelf()
    }

    override fun setTint(tintColor: Int) {
        paint.color = tintColor
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/** The top bar's size: the header style under the poll cover editor's name. */
typealias TopBarSize = HeaderStyle

/** The top bar's navigation button: its icon (a back arrow when null) and what it does. */
class TopBarNavigation(val icon: Drawable?, val onClick: () -> Unit)

/** A screen's top bar with its navigation button. */
class TopBar(context: Context) : FrameLayout(context) {
    private val navigation = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 22f
        val size = (48 * resources.displayMetrics.density).roundToInt()
        layoutParams = LayoutParams(size, size, Gravity.START or Gravity.CENTER_VERTICAL)
    }

    init {
        addView(navigation)
    }

    fun setSize(size: TopBarSize) {
        minimumHeight = (size.heightDp * resources.displayMetrics.density).roundToInt()
    }

    fun applyTheme(colors: ThemeColors) = navigation.setTextColor(colors.text.primary)

    fun setNavigation(item: TopBarNavigation) {
        navigation.text = if (item.icon == null) "\u2190" else ""
        navigation.background = item.icon
        navigation.setOnClickListener { item.onClick() }
    }
}

/** The app's theme as screens read it. */
object ThemeManager {
    class Theme(val colors: ThemeColors)

    @JvmStatic
    fun from(context: Context): ThemeManager = this

    fun current(): Theme = Theme(ThemeProvider.current)
}

/** A colour as a theme stores it. */
class ColorValue(val color: Int)

/** How the app draws on a screen. */
class ScreenInfo(private val context: Context) {
    /** Android 15 draws apps that target it edge to edge, under the system bars. */
    fun isEdgeToEdge(): Boolean = Build.VERSION.SDK_INT >= 35 && context.applicationInfo.targetSdkVersion >= 35

    companion object {
        @JvmStatic
        fun from(context: Context) = ScreenInfo(context)
    }
}

/** Which insets the bottom takes: the navigation bar's, and with an odd kind the keyboard's too. */
class InsetRule(val kind: Int, @Suppress("UNUSED_PARAMETER") mode: Int, @Suppress("UNUSED_PARAMETER") consume: Boolean)

object InsetsHelper {
    /** Pads the view by the config's insets each time they are applied, then calls back. */
    @JvmStatic
    fun apply(view: View, config: InsetsConfig, callback: ((View, WindowInsetsCompat) -> Unit)?) =
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            config.applyTo(v, insets)
            callback?.invoke(v, insets)
            insets
        }
}

object WindowInsetsUtils {
    /** The navigation bar's height under the view, or null before insets are known. */
    @JvmStatic
    fun navigationBarHeight(view: View): Int? =
        ViewCompat.getRootWindowInsets(view)?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom
}

/** The flow, its failure logged instead of thrown. */
class FlowDecorators<T>(flow: Flow<T>, @Suppress("UNUSED_PARAMETER") mask: Int) :
    Flow<T> by flow.catch({ AppLog.error("Flows", "flow failed", it) })

/** The shape that clips action ripples: a pill. */
class DrawableFactories(@Suppress("UNUSED_PARAMETER") selector: Int) : () -> Any? {
    override fun invoke(): Any? = ShapeDrawable(RoundRectShape(FloatArray(8) { 1000f }, null, null))
}

object Ripples {
    @JvmStatic
    fun create(color: Int, content: Drawable?, mask: Drawable): RippleDrawable =
        RippleDrawable(ColorStateList.valueOf(color), content, mask)
}

object Dimensions {
    /** The base plus the dp value in pixels. */
    @JvmStatic
    fun addScaled(dp: Float, density: Float, base: Int): Int = base + (dp * density).roundToInt()
}

object RouterUtils {
    @JvmStatic
    fun topController(router: Router): Controller? = router.backstack.lastOrNull()?.controller
}

/** The router of a slot in a screen's view, and the tag of what it shows. */
class ChildSlotRouter(val router: Router) {
    fun currentTag(): String? = router.backstack.lastOrNull()?.tag()
}
