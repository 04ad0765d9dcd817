package unnamed

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import com.bluelinelabs.conductor.Controller
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.Flow

object LifecycleFlows {
    /** The flow, collected only while the lifecycle is at least in the state. */
    @JvmStatic
    fun <T> flowWithLifecycle(flow: Flow<T>, lifecycle: Lifecycle, state: Lifecycle.State): Flow<T> =
        flow.flowWithLifecycle(lifecycle, state)

    @JvmStatic
    fun <T> withLifecycle(flow: Flow<T>, lifecycle: Lifecycle, state: Lifecycle.State): Flow<T> =
        flowWithLifecycle(flow, lifecycle, state)
}

typealias FlowLifecycleExtensions = LifecycleFlows

object ViewClicks {
    @JvmStatic
    fun onClick(view: View, action: (View) -> Unit) = view.setOnClickListener(action)

    @JvmStatic
    fun setOnClick(view: View, action: (View) -> Unit) = onClick(view, action)
}

object ViewExtensions {
    @JvmStatic
    fun onClick(view: View, action: (View) -> Unit) = ViewClicks.onClick(view, action)
}

/** A screen's argument under the key, or the default when it has none. */
class BundleArgument<T>(private val key: String, private val type: Class<*>, private val default: T? = null) :
    ReadOnlyProperty<Controller, T> {
    constructor(type: Class<*>, default: T, key: String) : this(key, type, default)

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun getValue(thisRef: Controller, property: KProperty<*>): T =
        (thisRef.args.get(key)?.let(type::cast) ?: default) as T
}
