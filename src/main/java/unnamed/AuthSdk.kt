package unnamed

import android.app.Service
import android.content.Context
import android.os.Binder
import android.os.IBinder
import java.util.concurrent.ConcurrentHashMap

/** The auth provider SDK, set up once by the app that hosts it through [init]. */
class AuthSdk private constructor() {
    companion object {
        @JvmField
        var instance: AuthSdk? = null

        @JvmField
        val holder = AuthSdkHolder()

        @JvmStatic
        fun init() {
            instance = AuthSdk()
            holder.state = AuthSdkHolder.State(true)
        }
    }
}

class AuthSdkHolder {
    @JvmField
    var state = State(false)

    class State(@JvmField val initialized: Boolean)

    companion object {
        @JvmStatic
        fun get(): AuthSdkHolder = AuthSdk.holder
    }
}

/** Builds the auth service's provider controller (selector 1, the one the service uses). */
class AuthServiceFactory(private val service: Service, @Suppress("UNUSED_PARAMETER") selector: Byte) : () -> Any {
    override fun invoke(): Any = AuthProviderController(service)
}

/** Keeps the packages of the apps that connected to this app's auth provider; [release] lets them all go. */
class AuthProviderController(private val context: Context) {
    val clients: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Records the packages that run as [uid]; false when the uid has none. */
    fun connect(uid: Int): Boolean {
        val packages = context.packageManager.getPackagesForUid(uid).orEmpty()
        clients.addAll(packages)
        return packages.isNotEmpty()
    }

    fun release() = clients.clear()
}

/** The auth service's binder: connects the calling app to the provider once the SDK is set up. */
class AuthBinder(private val provider: SyncLazy, private val sdk: SyncLazy) : Binder() {
    fun connect(): Boolean =
        (sdk.value as AuthSdkHolder).state.initialized && (provider.value as AuthProviderController).connect(getCallingUid())
}

object AuthBinderFactory {
    @JvmStatic
    fun create(provider: SyncLazy, sdk: SyncLazy): IBinder = AuthBinder(provider, sdk)
}
