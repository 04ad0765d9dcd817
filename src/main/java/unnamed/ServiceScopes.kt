package unnamed

import android.content.BroadcastReceiver
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** A coroutine scope whose context its owner reaches as a field. */
class ServiceScope(@JvmField val context: CoroutineContext) : CoroutineScope {
    override val coroutineContext: CoroutineContext get() = context
}

object ServiceScopes {
    /** A scope on [context], with a job of its own when the context brings none. */
    @JvmStatic
    fun create(context: CoroutineContext): ServiceScope = ServiceScope(if (context[Job] != null) context else context + Job())

    @JvmStatic
    fun cancel(scope: ServiceScope) = scope.cancel()
}

object Coroutines {
    /** CoroutineScope.launch as the services call it; mask 3 leaves the context and the start at their defaults. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun launch(scope: CoroutineScope, context: CoroutineContext?, start: Int, block: suspend CoroutineScope.() -> Unit, mask: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, block = block)
}

object ReceiverTasks {
    /** Runs [task] in [scope] after onReceive returns; the broadcast stays pending until the task ends. */
    @JvmStatic
    fun runAsync(receiver: BroadcastReceiver, scope: CoroutineScope, task: suspend CoroutineScope.() -> Unit) {
        val pending = receiver.goAsync()
        scope.launch {
            try {
                task()
            } finally {
                pending.finish()
            }
        }
    }
}

/** A value that [initializer] creates once, under a lock, on first use. */
class SyncLazy(initializer: () -> Any) : Lazy<Any> by lazy(LazyThreadSafetyMode.SYNCHRONIZED, initializer)

/** Hands out the process-wide objects of the push parts. */
enum class SingletonFactory : () -> Any {
    AUTH {
        override fun invoke(): Any = AuthSdkHolder.get()
    },
    MASTER_SELECTION {
        override fun invoke(): Any = MasterSelection
    },
}
