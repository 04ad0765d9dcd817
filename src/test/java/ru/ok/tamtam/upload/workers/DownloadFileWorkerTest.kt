package ru.ok.tamtam.upload.workers

import android.app.Notification
import android.content.ComponentName
import android.content.pm.ServiceInfo
import androidx.work.ListenableWorker.Result
import androidx.work.impl.foreground.SystemForegroundService
import androidx.work.workDataOf
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ResultErrors
import unnamed.TaskInfo

@RunWith(RobolectricTestRunner::class)
class DownloadFileWorkerTest {
    private val starter = WorkerStarter()
    private val body = Random(7).nextBytes(40_000)
    private val dir = File(starter.app.cacheDir, "downloads")

    private fun input(url: String, fileName: String? = "a.bin") = workDataOf(
        TaskInfo.KEY_ID to 5L, DownloadFileWorker.KEY_TASK_NAME to "report", TaskInfo.KEY_URL to url,
        TaskInfo.KEY_PATH to dir.path, TaskInfo.KEY_FILE_NAME to fileName,
    )

    private fun run(url: String, fileName: String? = "a.bin") = starter.create(input(url, fileName)).startWork().get(20, TimeUnit.SECONDS)

    @Test
    fun downloadsTheFileInTheForeground() = LocalFileServer(body).use { server ->
        assertEquals(Result.success(), run(server.url()))
        assertArrayEquals(body, File(dir, "a.bin").readBytes())
        val notification = starter.shown.first().notification
        assertEquals("report", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Loading file ", notification.extras.getString(Notification.EXTRA_TEXT))
        val service = starter.app.packageManager.getServiceInfo(ComponentName(starter.app, SystemForegroundService::class.java), 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.foregroundServiceType)
    }

    @Test
    fun mapsFailuresToResults() = LocalFileServer(body).use { server ->
        assertEquals(Result.failure(ResultErrors.failure.toData()), run(server.url("/missing")))
        // Nothing listens on a port just closed: the download ends with no final state.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(Result.retry(), run("http://127.0.0.1:$closedPort/file"))
        assertEquals(Result.failure(ResultErrors.canceled.toData()), run(server.url(), fileName = null))
    }

    @Test
    fun stopEndsTheDownloadAsStopped() = LocalFileServer(body).use { server ->
        server.hold = true
        val worker = starter.create(input(server.url()))
        val result = worker.startWork()
        assertTrue(server.halfSent.await(20, TimeUnit.SECONDS))
        worker.stop()
        assertEquals(Result.failure(ResultErrors.stopped.toData()), result.get(20, TimeUnit.SECONDS))
    }

    @Test
    fun aFileLoadingElsewhereIsNotLoadedTwice() = LocalFileServer(body).use { server ->
        server.hold = true
        val first = starter.create(input(server.url())).startWork()
        assertTrue(server.halfSent.await(20, TimeUnit.SECONDS))
        assertEquals(Result.failure(ResultErrors.already_downloading.toData()), run(server.url()))
        server.release()
        assertEquals(Result.success(), first.get(20, TimeUnit.SECONDS))
    }
}
