package unnamed

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/** A service that other apps bind to; its binder answers to the name that the subclass gives. */
abstract class BaseIpcService : Service() {
    abstract fun getServiceName(): String

    override fun onBind(intent: Intent): IBinder = Binder(getServiceName())
}
