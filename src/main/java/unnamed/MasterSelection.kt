package unnamed

import android.app.Service
import android.os.Binder
import android.os.IBinder
import androidx.core.content.pm.PackageInfoCompat
import com.vk.push.pushsdk.masterhost.MasterSelectionService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The process-wide choice of the master among the apps that offer to host the push connection,
 * each offer a package and its version: the highest version wins, the earlier offer on a tie.
 */
object MasterSelection {
    private val offers = LinkedHashMap<String, Long>()

    /** Takes [offer] and answers the package now chosen. */
    @Synchronized
    fun offer(offer: Pair<String, Long>): String {
        offers[offer.first] = offer.second
        return offers.maxBy { it.value }.key
    }
}

/** Builds this app's own offer, its package and version code (selector 0, the one the service uses). */
class MasterSelectionFactory(private val service: Service, @Suppress("UNUSED_PARAMETER") selector: Byte) : () -> Any {
    override fun invoke(): Any =
        service.packageName to PackageInfoCompat.getLongVersionCode(service.packageManager.getPackageInfo(service.packageName, 0))
}

/** Answers another app's offer with the master chosen among it, this app and the earlier offers. */
class MasterSelectionBinder(private val own: SyncLazy, private val selection: SyncLazy) : Binder() {
    @Suppress("UNCHECKED_CAST")
    fun offer(packageName: String, version: Long): String {
        val selection = selection.value as MasterSelection
        selection.offer(own.value as Pair<String, Long>)
        return selection.offer(packageName to version)
    }
}

object MasterSelectionBinderFactory {
    @JvmStatic
    fun create(own: SyncLazy, selection: SyncLazy): IBinder = MasterSelectionBinder(own, selection)
}

/** One start command's work: this app offers itself to the selection, then the service stops for [startId]. */
class StartCommandTask(
    private val service: MasterSelectionService,
    private val startId: Int,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
    @Suppress("UNUSED_PARAMETER") selector: Byte,
) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        (service.primaryLazy.value as MasterSelection).offer(service.secondaryLazy.value as Pair<String, Long>)
        service.stopSelf(startId)
    }
}
