/*
 * Sets up the launcher screen. A ChangeHandlerFrameLayout becomes the content view, Conductor
 * attaches a router to it, and that router goes to the shared AppRouter so other code can push
 * screens on it. Back presses go to that router first.
 */
package one.me.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bluelinelabs.conductor.ChangeHandlerFrameLayout
import com.bluelinelabs.conductor.Conductor
import unnamed.AppRouter

/** The launcher activity: hosts the router on which the app's screens are pushed. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ChangeHandlerFrameLayout(this)
        setContentView(root)
        // Conductor restores the router's back stack from savedInstanceState when the activity is
        // recreated. AppRouter.router() throws until this line has run.
        AppRouter.instance.attach(Conductor.attachRouter(this, root, savedInstanceState))
        her.mod.ModCore.onMainScreenCreated(root)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The activity takes its default back action only when the router does not use the press.
        if (!AppRouter.instance.router().handleBack()) super.onBackPressed()
    }
}
