/*
 * Robolectric tests that run the auth, push and master-selection services and the time-change
 * receiver through their lifecycles and check the binders and effects they produce. Services
 * launch work in their own coroutine scope. awaitTasks joins the scope's Job children before the
 * assertions, and destroy is expected to cancel that Job.
 */
package com.vk.push

import android.app.Service
import android.content.Intent
import android.os.Looper
import android.util.Log
import com.vk.push.authsdk.ipc.AuthService
import com.vk.push.pushsdk.broadcast.TimeChangedReceiver
import com.vk.push.pushsdk.broadcast.VkpnsReceiver
import com.vk.push.pushsdk.ipc.PushService
import com.vk.push.pushsdk.masterhost.MasterSelectionService
import com.vk.push.pushsdk.service.TestPushService
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import unnamed.AuthBinder
import unnamed.AuthProviderController
import unnamed.AuthSdk
import unnamed.AuthSdkHolder
import unnamed.MasterSelectionBinder
import unnamed.ServiceScope
import unnamed.TestPushBinder
import unnamed.TimeState

@RunWith(RobolectricTestRunner::class)
class PushServicesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The scope's context must hold a Job; the !! fails the test if it does not.
     */
    private fun job(scope: ServiceScope) = scope.context[Job]!!

    /**
     * Joins only the children present at the time of the call, so work launched later is not
     * waited for.
     */
    private fun awaitTasks(scope: ServiceScope) = runBlocking { job(scope).children.forEach { it.join() } }

    @Test
    fun authServiceConnectsCallersOnlyOnceTheSdkIsSetUpAndReleasesThemOnDestroy() {
        // The program's start has set the SDK up.
        val set = Robolectric.buildService(AuthService::class.java).create().bind()
        assertTrue((set.get().onBind(Intent()) as AuthBinder).connect())
        val controller = set.get().providerLazy.value as AuthProviderController
        assertEquals(setOf(app.packageName), controller.clients)
        set.destroy()
        assertTrue(controller.clients.isEmpty())

        // Clears the SDK so that a fresh service instance sees it as not set up. connect must then
        // refuse, and a warning is logged under the SDK's tag.
        AuthSdk.instance = null
        AuthSdk.holder.state = AuthSdkHolder.State(false)
        val unset = Robolectric.buildService(AuthService::class.java).create().bind()
        assertFalse((unset.get().onBind(Intent()) as AuthBinder).connect())
        unset.destroy()
        assertTrue(ShadowLog.getLogsForTag("VkpnsAuthSdk").any { it.type == Log.WARN })
    }

    @Test
    fun pushServiceBindsTheBaseBinderUnderItsName() {
        val controller = Robolectric.buildService(PushService::class.java).create().bind()
        val binder = controller.get().onBind(Intent())
        assertEquals("BackgroundPushService", binder.interfaceDescriptor)
        assertTrue(binder.pingBinder())
        controller.destroy()
    }

    @Test
    fun masterSelectionOffersThisAppOnStartAndAnswersOffersWithTheHighestVersion() {
        // Passes start id 7, which the service is expected to hand to stopSelf once its start work
        // has been joined.
        val controller = Robolectric.buildService(MasterSelectionService::class.java).create().startCommand(0, 7)
        val service = controller.get()
        awaitTasks(service.scope)
        assertEquals(7, shadowOf(service).stopSelfId)
        val binder = service.onBind(Intent()) as MasterSelectionBinder
        // An offer at version -1 loses, so this app's own package is returned. An offer at
        // Long.MAX_VALUE wins and its host is returned.
        assertEquals(app.packageName, binder.offer("older.host", -1))
        assertEquals("newer.host", binder.offer("newer.host", Long.MAX_VALUE))
        controller.destroy()
        assertTrue(job(service.scope).isCancelled)
    }

    @Test
    fun testPushServiceNumbersPushesAndHandsThemToThePushReceiver() {
        val controller = Robolectric.buildService(TestPushService::class.java).create().bind()
        val service = controller.get()
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent(), 0, 1))
        val binder = service.onBind(Intent()) as TestPushBinder
        assertEquals(1, binder.send("first"))
        assertEquals(2, binder.send("second"))
        // Takes the last broadcast sent, so it carries the second push.
        val delivered = shadowOf(app).broadcastIntents.last()
        assertEquals(VkpnsReceiver::class.java.name, delivered.component!!.className)
        assertEquals("second", delivered.getStringExtra("text"))
        controller.destroy()
        assertTrue(job(service.scope).isCancelled)
    }

    @Test
    fun timeChangedReceiverTakesTheTimeStateAnewOnTimeSetOnly() {
        val timeSet = Intent(Intent.ACTION_TIME_CHANGED)
        val receiver = shadowOf(app).getReceiversForIntent(timeSet).single() as TimeChangedReceiver
        // TimeState is a process-wide object, so the baseline is read here rather than assumed.
        val before = TimeState.wallClockOffset
        // Moves elapsed time on by an hour. The final assertion expects the offset to fall by that
        // hour, with 1000 ms of slack for real time passing during the test.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))

        // DATE_CHANGED goes straight to the receiver, and the offset must stay the same, so only
        // TIME_CHANGED leads to an update.
        receiver.onReceive(app, Intent(Intent.ACTION_DATE_CHANGED))
        awaitTasks(receiver.scope)
        assertEquals(before, TimeState.wallClockOffset)

        // Goes through the real broadcast path this time. The main looper must be idled before the
        // receiver runs.
        app.sendBroadcast(timeSet)
        shadowOf(Looper.getMainLooper()).idle()
        awaitTasks(receiver.scope)
        assertEquals((before - Duration.ofHours(1).toMillis()).toDouble(), TimeState.wallClockOffset.toDouble(), 1000.0)
    }
}
