/*
 * Drives the self-service flow through real activities: TransparentActivity receives install
 * status intents in the form PackageInstaller sends them, and the sheets it or the tests open land
 * on the app's router. Results are read from several places: the router backstack, a failure
 * snackbar found by its text in the launcher's window, messages logged under the Stats tag, and
 * the self_service shared preferences. Before each test the attempt counter is reset and
 * MainActivity starts with one screen pushed. A backstack size of 1 therefore means no sheet is
 * open.
 */
package one.me.selfservice

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import android.os.Bundle
import java.time.Duration
import one.me.android.MainActivity
import one.me.devmenu.memorydebugger.MemoryDebuggerScreen
import one.me.selfservice.ui.TransparentActivity
import one.me.selfservice.ui.installs.RequestPackageInstallsDialog
import one.me.selfservice.ui.update.UpdateRationaleDialog
import one.me.selfservice.ui.vendorautolock.VendorAutolockRationaleDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import unnamed.AppRouter
import unnamed.InstallAttempts
import unnamed.LocalAccountId
import unnamed.TintedDrawable

/** The self-service activity and sheets, from the program's start; the system plays the package installer. */
@RunWith(RobolectricTestRunner::class)
class SelfServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var launcher: ActivityController<MainActivity>
    private val router: Router get() = AppRouter.instance.router()

    @Before
    fun start() {
        InstallAttempts.count = 0
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        push(MemoryDebuggerScreen(Bundle()))
    }

    /**
     * Advances the main looper's clock by the given seconds and runs everything that falls due;
     * with 0 it runs only what is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The action is the package name plus .pk_install_action; the message and confirm intent are
     * put even when null.
     */
    private fun status(status: Int, message: String? = null, confirm: Intent? = null) = Intent(app.packageName + ".pk_install_action")
        .putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        .putExtra(Intent.EXTRA_INTENT, confirm)

    /** A status sent to the activity while it is in the foreground. */
    private fun foreground(vararg intents: Intent): TransparentActivity {
        // The activity is resumed before any status arrives; each status then comes through
        // onNewIntent, with the looper idled after each one.
        val controller = Robolectric.buildActivity(TransparentActivity::class.java, Intent(app, TransparentActivity::class.java)).setup()
        intents.forEach { controller.newIntent(it); idle() }
        return controller.get()
    }

    private fun View.shows(text: CharSequence): Boolean =
        (this is TextView && this.text.toString() == text.toString()) || (this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) })

    private fun snackbarShown() = launcher.get().window.decorView.shows(app.getText(R.string.self_service_install_failure))

    private fun push(controller: Controller) {
        router.pushController(RouterTransaction.with(controller))
        idle()
    }

    private fun top() = router.backstack.last().controller

    private fun stats() = ShadowLog.getLogsForTag("Stats").map { it.msg }

    @Test
    fun pendingUserActionStartsTheConfirmIntentAndSuccessOrCancelFinish() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Status -1 is PackageInstaller.STATUS_PENDING_USER_ACTION: the activity starts the
        // confirm intent carried in EXTRA_INTENT and finishes.
        val activity = Robolectric.buildActivity(TransparentActivity::class.java, status(-1, confirm = confirm)).create().get()
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)

        // 0 is STATUS_SUCCESS and 3 is STATUS_FAILURE_ABORTED; both end the activity with no
        // sheet, and even four seconds later there is no snackbar.
        for (done in listOf(status(0), status(3, "canceled"))) {
            assertTrue(Robolectric.buildActivity(TransparentActivity::class.java, done).create().get().isFinishing)
        }
        idle(4)
        assertEquals(1, router.backstackSize)
        assertFalse(snackbarShown())
        assertTrue(stats().contains("self_service_package_install_status {status=0}"))
    }

    @Test
    fun blockedFailureParkedInTheBackgroundOpensTheVendorSheetOnceOnResume() {
        val prefs = app.getSharedPreferences("self_service", Context.MODE_PRIVATE)
        prefs.edit().putString("pending_install_marker", "update-1").apply()
        // The activity is only created, not started, so the failure stays parked until it resumes.
        val controller = Robolectric.buildActivity(TransparentActivity::class.java, status(1, "Unknown source blocked")).create()
        idle()
        assertFalse(controller.get().isFinishing)
        assertEquals(1, router.backstackSize)

        controller.start().resume()
        idle()
        // A second pause and resume must not open the sheet again.
        controller.pause().resume()
        idle()
        assertEquals(2, router.backstackSize)
        assertTrue(top() is VendorAutolockRationaleDialog)
        assertTrue(controller.get().isFinishing)
        // The logged result carries the marker read from preferences, and the marker is removed
        // afterwards.
        assertTrue(stats().contains("self_service_install_result {result=VENDOR_BLOCKED, status=1, marker=update-1}"))
        assertNull(prefs.getString("pending_install_marker", null))
    }

    @Test
    fun blockedFailuresOpenTheVendorSheetForTwoAttemptsThenTheSnackbar() {
        val blocked = status(2, "install from unknown source denied")
        // Status 2 is STATUS_FAILURE_BLOCKED; each of the first two attempts pushes a vendor
        // sheet, giving base, sheet, sheet.
        foreground(blocked, blocked)
        assertEquals(listOf(false, true, true), router.backstack.map { it.controller is VendorAutolockRationaleDialog })
        assertFalse(snackbarShown())
        // The count carries over to a new activity instance. The third attempt shows the snackbar
        // instead of a third sheet, and InstallAttempts then reads 3.
        foreground(blocked)
        assertEquals(3, router.backstackSize)
        assertTrue(snackbarShown())
        assertEquals(3, InstallAttempts.count)
    }

    @Test
    fun failureSnackbarIsRetriedOnceWhenTheLauncherIsGone() {
        // With the launcher destroyed there is no window for the snackbar when status 6,
        // STATUS_FAILURE_STORAGE, arrives.
        launcher.pause().stop().destroy()
        val activity = foreground(status(6, "no space"))
        assertTrue(activity.isFinishing)
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The new launcher shows nothing at once; the snackbar appears only after three seconds of
        // looper time.
        assertFalse(snackbarShown())
        idle(3)
        assertTrue(snackbarShown())
    }

    @Test
    fun installPermissionSheetOpensTheSettingAndClosesOnceInstallsAreAllowed() {
        push(RequestPackageInstallsDialog(LocalAccountId(1)))
        val sheet = top().view!!
        assertTrue(sheet.shows(app.getText(R.string.self_service_installs_message)))
        // Denied first and allowed second, so the sheet is still open for the second click. The
        // result is RESULT_CANCELED both times, so the sheet closes on canRequestPackageInstalls
        // and not on the result code.
        for (allowed in listOf(false, true)) {
            sheet.findButton(R.string.self_service_open_settings).performClick()
            idle()
            val started = shadowOf(launcher.get()).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.intent.action)
            assertEquals(77777, started.requestCode)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)
            shadowOf(launcher.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            idle()
            assertEquals(if (allowed) 1 else 2, router.backstackSize)
        }

        push(RequestPackageInstallsDialog(LocalAccountId(1)))
        // Not now closes the sheet without starting the settings screen.
        top().view!!.findButton(R.string.self_service_not_now).performClick()
        idle()
        assertEquals(1, router.backstackSize)
    }

    @Test
    fun updateSheetRequestsThePermissionAndReportsCloseOnBackAndDismissOnce() {
        val dialog = UpdateRationaleDialog(LocalAccountId(1))
        push(dialog)
        assertTrue(dialog.contentView!!.logoIcon is TintedDrawable)
        dialog.view!!.findButton(R.string.self_service_allow).performClick()
        idle()
        val started = shadowOf(launcher.get()).nextStartedActivityForResult
        // Allow starts its activity for a result with this request code; RESULT_OK must close the
        // sheet and log the grant.
        assertEquals(26032025, started.requestCode)
        shadowOf(launcher.get()).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(1, router.backstackSize)
        assertTrue(stats().contains("self_service_install_permission_granted {}"))

        push(UpdateRationaleDialog(LocalAccountId(1)))
        // handleBack returns true because the sheet consumes back and closes.
        assertTrue(router.handleBack())
        push(UpdateRationaleDialog(LocalAccountId(1)))
        // A tap on the sheet's root view closes it as well.
        top().view!!.performClick()
        idle()
        val closes = stats().filter { it.startsWith("self_service_update_rationale_close") }
        // The back close logged reason 4 and the root-view tap logged reason 3, one close entry
        // each, in that order.
        assertEquals(listOf("{reason=4}", "{reason=3}"), closes.map { it.substringAfter(' ') })
    }

    @Test
    fun vendorSheetOpensTheVendorSettingsAndEnablesTheFeatureWhenAllowed() {
        val vendor = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        // Registers the vendor settings activity with the package manager so the sheet can resolve
        // and start it.
        shadowOf(app.packageManager).addActivityIfNotPresent(vendor)
        push(VendorAutolockRationaleDialog(LocalAccountId(1)))
        top().view!!.findButton(R.string.self_service_open_settings).performClick()
        idle()
        val started = shadowOf(launcher.get()).nextStartedActivityForResult
        assertEquals(vendor, started.intent.component)
        assertEquals(200, started.requestCode)
        // Installs are allowed before the result arrives, so RESULT_OK closes the sheet and sets
        // VENDOR_AUTOLOCK.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(launcher.get()).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(1, router.backstackSize)
        assertTrue(app.getSharedPreferences("self_service", Context.MODE_PRIVATE).getBoolean("VENDOR_AUTOLOCK", false))
    }

    @Test
    fun vendorSheetWithNoVendorSettingsClosesAndTurnsTheFeatureOff() {
        val prefs = app.getSharedPreferences("self_service", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("VENDOR_AUTOLOCK", true).apply()
        push(VendorAutolockRationaleDialog(LocalAccountId(1)))
        top().view!!.findButton(R.string.self_service_open_settings).performClick()
        idle()
        // No vendor activity is registered, so nothing is started; the sheet still closes and the
        // preference is switched off.
        assertNull(shadowOf(launcher.get()).nextStartedActivityForResult)
        assertEquals(1, router.backstackSize)
        assertFalse(prefs.getBoolean("VENDOR_AUTOLOCK", true))
    }

    /**
     * Depth-first search for the first TextView showing the label's text; the !! throws when none
     * matches.
     */
    private fun View.findButton(label: Int): View {
        val text = context.getText(label).toString()
        fun find(view: View): View? = if (view is TextView && view.text.toString() == text) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(this)!!
    }
}
