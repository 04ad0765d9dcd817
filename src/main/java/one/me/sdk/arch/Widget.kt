package one.me.sdk.arch

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.CoroutineScope
import unnamed.ChildSlotRouter
import unnamed.InsetsConfig
import unnamed.LocalAccountId
import unnamed.ScopeId
import unnamed.ScreenDelegate

/**
 * A screen of the app: a Conductor controller that is also a lifecycle and view-model owner. Its
 * own lifecycle runs from construction (CREATED) through attach (RESUMED) to destroy, where its
 * view models are cleared; each view it creates gets a view lifecycle owner that starts on attach
 * and is destroyed with the view, cancelling viewLifecycleScope.
 */
abstract class Widget(args: Bundle? = null) : Controller(args), LifecycleOwner, ViewModelStoreOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    private var viewOwner: ViewLifecycleOwner? = null

    /** The account the screen works for, from the "arg_account_id_override" argument. */
    val accountScope: LocalAccountId = LocalAccountId(getArgs().getInt(ARG_ACCOUNT_ID))

    open val scopeId: ScopeId = ScopeId(javaClass.name, accountScope)

    /** The system-bar insets the screen's view takes as padding; null takes none. */
    open val insetsConfig: InsetsConfig? get() = null

    /** Reports the screen when it is shown. */
    open val screenDelegate: ScreenDelegate? get() = null

    val context: Context get() = checkNotNull(activity) { "$this has no activity" }

    val viewLifecycleOwner: ViewLifecycleOwner get() = checkNotNull(viewOwner) { "$this has no view" }

    val viewLifecycleScope: CoroutineScope get() = viewLifecycleOwner.lifecycleScope

    init {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        addLifecycleListener(object : LifecycleListener() {
            override fun preCreateView(controller: Controller) {
                viewOwner = ViewLifecycleOwner()
            }

            override fun postCreateView(controller: Controller, view: View) {
                viewLifecycleOwner.registry.currentState = Lifecycle.State.CREATED
                onViewCreated(view)
            }

            override fun postAttach(controller: Controller, view: View) {
                viewLifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
                lifecycleRegistry.currentState = Lifecycle.State.RESUMED
                insetsConfig?.let { config -> ViewCompat.getRootWindowInsets(view)?.let { config.applyTo(view, it) } }
                screenDelegate?.onShown()
            }

            override fun preDetach(controller: Controller, view: View) {
                viewLifecycleOwner.registry.currentState = Lifecycle.State.CREATED
                lifecycleRegistry.currentState = Lifecycle.State.CREATED
            }

            override fun preDestroyView(controller: Controller, view: View) {
                viewLifecycleOwner.registry.currentState = Lifecycle.State.DESTROYED
                viewOwner = null
            }

            override fun preDestroy(controller: Controller) {
                lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
                store.clear()
            }
        })
    }

    abstract override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View

    /** Called with the view that onCreateView returned, before it is attached. */
    open fun onViewCreated(view: View) {
    }

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    override fun getViewModelStore(): ViewModelStore = store

    /** The screen's view model of the given class, made by the factory on first use and cleared with the screen. */
    fun <T : ViewModel> createViewModelLazy(modelClass: Class<T>, factory: () -> ViewModelProvider.Factory): Lazy<T> =
        lazy(LazyThreadSafetyMode.NONE) { ViewModelProvider(this, factory()).get(modelClass) }

    inline fun <reified T : ViewModel> createViewModel(crossinline create: () -> T): Lazy<T> =
        createViewModelLazy(T::class.java) {
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <V : ViewModel> create(modelClass: Class<V>): V = create() as V
            }
        }

    /** The current view's descendant with this id. */
    fun <T : View> viewBinding(id: Int): ReadOnlyProperty<Widget, T> =
        ReadOnlyProperty<Widget, T> { widget, _ -> ViewCompat.requireViewById<T>(checkNotNull(widget.view) { "$widget has no view" }, id) }

    /** The router hosted in the current view's container with this id. */
    fun childRouter(id: Int): ReadOnlyProperty<Widget, Router> =
        ReadOnlyProperty<Widget, Router> { widget, _ -> widget.getChildRouter(ViewCompat.requireViewById(checkNotNull(widget.view), id)) }

    fun setTargetWidget(target: Widget) = setTargetController(target)

    /** The scope of the screen's own lifecycle: cancelled when the screen is destroyed. */
    val lifecycleScope: CoroutineScope get() = (this as LifecycleOwner).lifecycleScope

    /** The owner of one view of the screen. */
    class ViewLifecycleOwner : LifecycleOwner {
        internal val registry = LifecycleRegistry(this)

        override fun getLifecycle(): Lifecycle = registry

        fun lifecycle(): Lifecycle = registry
    }

    companion object {
        const val ARG_ACCOUNT_ID = "arg_account_id_override"
    }

    /** The router hosted in the current view's container with this id, with the tag of what it shows. */
    fun childSlotRouter(id: Int): ReadOnlyProperty<Widget, ChildSlotRouter> =
        ReadOnlyProperty<Widget, ChildSlotRouter> { widget, _ -> ChildSlotRouter(widget.getChildRouter(ViewCompat.requireViewById(checkNotNull(widget.view), id))) }

    /** The view model of the screen with this scope in this screen's or its parents' back stacks, made on first use. */
    fun <T : ViewModel> getSharedViewModel(scopeId: ScopeId, modelClass: Class<T>, factory: ViewModelProvider.Factory?): Lazy<T> =
        lazy(LazyThreadSafetyMode.NONE) {
            val owner = generateSequence<Controller>(this) { it.parentController }
                .flatMap { controller -> controller.router.backstack.map { it.controller } }
                .filterIsInstance<Widget>().first { it.scopeId == scopeId }
            ViewModelProvider(owner, factory ?: ViewModelProvider.NewInstanceFactory()).get(modelClass)
        }
}
