package one.me.android

import android.app.Application
import unnamed.AppExecutors
import unnamed.AppResources
import unnamed.AppServices
import unnamed.Dependencies
import unnamed.ExecutorProvider

/** The app's Application: the manifest starts the program here. */
class OneMeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppResources.app = this
        // The registries the screens look dependencies up in, by class or by number.
        AppServices.accessor.put(ExecutorProvider::class.java) { AppExecutors }
        Dependencies.accountEntries[32] = { AppExecutors }
        Dependencies.accountEntries[unnamed.StoriesSource::class.java] = { unnamed.StoriesSource(this, it) }
        Dependencies.resetAccounts()
    }
}
