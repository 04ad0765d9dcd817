package unnamed

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.util.Log
import com.vk.push.pushsdk.broadcast.VkpnsReceiver
import java.util.concurrent.atomic.AtomicInteger

/**
 * Builds the test push service's parts by selector: 0 the proxy that hands a push to the app's push
 * receiver, 1 the callback told of each delivery, 2 the controller that numbers the test pushes.
 */
class TestPushFactory(private val service: Service, private val selector: Byte) : () -> Any {
    override fun invoke(): Any = when (selector.toInt()) {
        0 -> { id: Int, text: String ->
            service.sendBroadcast(Intent(service, VkpnsReceiver::class.java).putExtra("id", id).putExtra("text", text))
        }
        1 -> { id: Int -> Log.i("TestPushService", "test push $id delivered") }
        else -> AtomicInteger()
    }
}

/** The test push service's binder: numbers a test push, hands it to the app and answers its number. */
class TestPushBinder(private val controller: SyncLazy, private val callback: SyncLazy, private val proxy: SyncLazy) : Binder() {
    @Suppress("UNCHECKED_CAST")
    fun send(text: String): Int {
        val id = (controller.value as AtomicInteger).incrementAndGet()
        (proxy.value as (Int, String) -> Unit)(id, text)
        (callback.value as (Int) -> Unit)(id)
        return id
    }
}
