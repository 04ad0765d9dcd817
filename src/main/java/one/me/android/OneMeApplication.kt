package one.me.android

import android.app.Application
import androidx.work.Configuration
import unnamed.AppExecutors
import unnamed.AppResources
import unnamed.AppServices
import unnamed.AppWorkerFactory
import unnamed.Dependencies
import unnamed.ExecutorProvider

/** The app's Application: the manifest starts the program here. */
class OneMeApplication : Application(), Configuration.Provider {
    // WorkManager makes the app's workers through the app's factory.
    private val workerConfiguration by lazy { Configuration.Builder().setWorkerFactory(AppWorkerFactory()).build() }

    override fun onCreate() {
        super.onCreate()
        AppResources.app = this
        // The registries the screens look dependencies up in, by class or by number.
        AppServices.accessor.put(ExecutorProvider::class.java) { AppExecutors }
        Dependencies.accountEntries[32] = { AppExecutors }
        Dependencies.resetAccounts()
    }

    override fun getWorkManagerConfiguration(): Configuration = workerConfiguration
}
