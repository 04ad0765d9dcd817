package ru.ok.tamtam.upload.workers

import android.app.Application
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ServerSocketFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment

/**
 * An HTTP(S) server on 127.0.0.1 for the tests: GET /file sends the body; when hold is set, its
 * second half goes a byte every 100 ms until release() sends the rest, so the download stays
 * running and a stop that waits for the next bytes (as the JVM's disconnect does) still lands;
 * any other path is 404.
 */
class LocalFileServer(private val body: ByteArray, private val tls: SSLContext? = null) : Closeable {
    private val socket: ServerSocket = (tls?.serverSocketFactory ?: ServerSocketFactory.getDefault())
        .createServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
    private val released = CountDownLatch(1)
    val halfSent = CountDownLatch(1)
    var hold = false

    fun url(path: String = "/file") = "${if (tls != null) "https" else "http"}://127.0.0.1:${socket.localPort}$path"

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { try { serve(client) } catch (e: IOException) { } }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        val reader = client.getInputStream().bufferedReader()
        val path = reader.readLine().split(" ")[1]
        while (!reader.readLine().isNullOrEmpty()) continue
        val out = client.getOutputStream()
        if (path != "/file") {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        out.write("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        var sent = body.size / 2
        out.write(body, 0, sent)
        out.flush()
        if (hold) halfSent.countDown()
        while (hold && sent < body.size - 1 && !released.await(100, TimeUnit.MILLISECONDS)) {
            out.write(body[sent++].toInt())
            out.flush()
        }
        out.write(body, sent, body.size - sent)
        out.flush()
    }

    fun release() = released.countDown()

    override fun close() {
        release()
        socket.close()
    }
}

/** Makes workers as WorkManager does: the app's configured factory, with parameters WorkManager would pass; foreground notifications are recorded. */
class WorkerStarter {
    val app: Application = RuntimeEnvironment.getApplication()
    val shown = CopyOnWriteArrayList<ForegroundInfo>()
    private val executor = Executors.newCachedThreadPool()
    private val factory = (app as Configuration.Provider).workManagerConfiguration.workerFactory
    private val foreground = ForegroundUpdater { _, _, info ->
        shown += info
        SettableFuture.create<Void>().apply { set(null) }
    }

    fun create(input: Data): ListenableWorker {
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), factory, { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } }, foreground,
        )
        return factory.createWorkerWithDefaultFallback(app, DownloadFileWorker::class.java.name, params)!!
    }
}
