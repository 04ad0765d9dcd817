package unnamed

import com.bluelinelabs.conductor.Controller
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A screen's argument under the key, or the default when it has none. */
class BundleArgument<T>(private val key: String, private val type: Class<*>, private val default: T? = null) :
    ReadOnlyProperty<Controller, T> {
    constructor(type: Class<*>, default: T, key: String) : this(key, type, default)

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun getValue(thisRef: Controller, property: KProperty<*>): T =
        (thisRef.args.get(key)?.let(type::cast) ?: default) as T
}
