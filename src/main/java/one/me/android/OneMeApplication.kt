/*
 * Sets the program up at start. It stores the application context, fills the dependency registries
 * with factories that screens later look up by class or by number, and marks the auth SDK
 * initialized. It also gives WorkManager a configuration, built once on first request, so that
 * workers come from the app's own factory.
 */
package one.me.android

import android.app.Application
import androidx.work.Configuration
import unnamed.AppDispatchers
import unnamed.AppExecutors
import unnamed.AppResources
import unnamed.AppServices
import unnamed.AppWorkerFactory
import unnamed.CallLinkStore
import unnamed.ChatStore
import unnamed.Dependencies
import unnamed.ExecutorProvider
import unnamed.PlayerHolder

/** The app's Application: the manifest starts the program here. */
class OneMeApplication : Application(), Configuration.Provider {
    // WorkManager makes the app's workers through the app's factory.
    private val workerConfiguration by lazy { Configuration.Builder().setWorkerFactory(AppWorkerFactory()).build() }

    override fun onCreate() {
        super.onCreate()
        // This runs first because AppResources.app is lateinit, and any read of it before this
        // line throws.
        AppResources.app = this
        // The registries the screens look dependencies up in, by class or by number.
        AppServices.accessor.put(ExecutorProvider::class.java) { AppExecutors }
        // Each entry is a factory that gets an account. Entries 31, 8 and 254 and the
        // StoriesSource entry build from that account; the other entries ignore it.
        Dependencies.accountEntries[32] = { AppExecutors }
        Dependencies.accountEntries[10] = { unnamed.AppDispatchers() }
        Dependencies.accountEntries[31] = { account -> unnamed.FeatureToggles(account) }
        Dependencies.accountEntries[88] = { unnamed.AppLog }
        Dependencies.accountEntries[267] = { unnamed.WebChromeDelegate() }
        Dependencies.accountEntries[8] = { ChatStore(this, it) }
        Dependencies.accountEntries[160] = { AppDispatchers() }
        Dependencies.accountEntries[254] = { CallLinkStore(this, it) }
        Dependencies.accountEntries[214] = { PlayerHolder(this) }
        Dependencies.accountEntries[unnamed.StoriesSource::class.java] = { unnamed.StoriesSource(this, it) }
        // This comes only after every entry above is registered.
        Dependencies.resetAccounts()
        unnamed.AuthSdk.init()
        her.mod.Boot.app = this
        registerActivityLifecycleCallbacks(her.mod.Cb())
    }

    override fun getWorkManagerConfiguration(): Configuration = workerConfiguration
}
