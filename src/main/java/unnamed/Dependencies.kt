package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A component's registry: the objects that the screens look up by number (accessor.get(32), ...)
 * or by class, put in by the program (OneMeApplication) and each made on first use.
 */
class Dependencies {
    private val entries = HashMap<Any, Lazy<Any>>()

    fun put(key: Any, create: () -> Any) {
        entries[key] = lazy(create)
    }

    fun lazyDependency(key: Any): Lazy<Any> = entries[key] ?: throw IllegalStateException("no dependency $key")

    fun get(key: Any): Any = lazyDependency(key).value

    fun dependency(key: Any): Any = get(key)

    fun resolve(key: Any): Any = get(key)

    @Suppress("UNCHECKED_CAST")
    fun <T> getLazy(key: Any): Lazy<T> = lazyDependency(key) as Lazy<T>

    companion object {
        /** What each account's registry holds, by number: filled by the program, made per account. */
        @JvmField
        val accountEntries = HashMap<Any, (LocalAccountId) -> Any>()
        private val accounts = HashMap<LocalAccountId, Dependencies>()

        @JvmStatic
        fun account(id: LocalAccountId): Dependencies = accounts.getOrPut(id) {
            Dependencies().also { registry -> accountEntries.forEach { (key, create) -> registry.put(key) { create(id) } } }
        }

        /** Drops the accounts' registries, so that they are made again from accountEntries. */
        @JvmStatic
        fun resetAccounts() = accounts.clear()
    }

    fun instance(key: Any): Any = get(key)

    fun lazyInstance(key: Any): Lazy<Any> = lazyDependency(key)
}

/** The app component's registry. */
object AppServices {
    @JvmField
    val accessor = Dependencies()
}

/** Gives the registry of the account a screen works for. */
class AccountScopeHolder(scope: LocalAccountId, @Suppress("UNUSED_PARAMETER") selector: Byte = 0) {
    val accessor: Dependencies = Dependencies.account(scope)
}

typealias AccountAccessorHolder = AccountScopeHolder

/** The executor on which lists compute their changes. */
interface ExecutorProvider {
    fun executor(): ExecutorService

    /** The executor as the lists' adapter config. */
    fun get(): Executor = executor()
    /** The executor on which the lists' adapters compute their changes. */
    fun provide(): ExecutorService = executor()
}

/** The coroutine dispatchers of the app. */
class AppDispatchers {
    fun main(): CoroutineDispatcher = Dispatchers.Main

    fun io(): CoroutineDispatcher = Dispatchers.IO

    fun background(): CoroutineDispatcher = Dispatchers.Default
}

/** The app's single background executor: what ExecutorProvider gives in the registries. */
object AppExecutors : ExecutorProvider {
    private val service by lazy { Executors.newSingleThreadExecutor() }

    override fun executor(): ExecutorService = service
}
