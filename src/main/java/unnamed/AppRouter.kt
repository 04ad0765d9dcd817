package unnamed

import com.bluelinelabs.conductor.Router

/** Hands out the router of the launcher activity, on which the app's screens are pushed. */
class AppRouter {
    private var current: Router? = null

    fun attach(router: Router) {
        current = router
    }

    fun router(): Router = checkNotNull(current) { "the launcher activity has not attached its router" }

    companion object {
        @JvmField
        val instance = AppRouter()
    }
}
