package one.me.android

import android.app.Application

/** The app's Application: the manifest starts the program here. */
class OneMeApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        her.mod.Boot.app = this
        registerActivityLifecycleCallbacks(her.mod.Cb())
    }
}
