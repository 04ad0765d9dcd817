package unnamed

import android.os.SystemClock
import com.vk.push.pushsdk.broadcast.TimeChangedReceiver
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** The stored time state: how far the wall clock stands from the time since boot, as of the last time change. */
object TimeState {
    @Volatile
    var wallClockOffset: Long = offsetNow()
        private set

    fun update() {
        wallClockOffset = offsetNow()
    }

    private fun offsetNow(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()
}

object TimeStateFactory : () -> Any {
    override fun invoke(): Any = TimeState
}

/** The work of a time change: the receiver's stored time state is taken anew. */
class TimeChangedTask(
    private val receiver: TimeChangedReceiver,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
    @Suppress("UNUSED_PARAMETER") selector: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (receiver.stateHolder.value as TimeState).update()
    }
}
