package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.SystemClock
import android.text.format.Formatter
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import one.me.net.ssl.common.internal.MaxExtendedTrustManager
import ru.ok.tamtam.upload.workers.DownloadFileWorker

typealias Log = AppLog

/** The download a worker runs, as its input data describes it. */
class TaskInfo(private val data: Data) {
    fun id(): Long = data.getLong(KEY_ID, 0)

    fun name(): String? = data.getString(DownloadFileWorker.KEY_TASK_NAME)

    fun url(): String? = data.getString(KEY_URL)

    fun path(): String? = data.getString(KEY_PATH)

    fun fileName(): String = checkNotNull(data.getString(KEY_FILE_NAME)) { "no file name" }

    override fun toString(): String = "TaskInfo(id=${id()}, name=${name()})"

    companion object {
        const val KEY_ID = "id"
        const val KEY_URL = "url"
        const val KEY_PATH = "path"
        const val KEY_FILE_NAME = "fileName"
    }
}

sealed interface DownloadState

data object Idle : DownloadState

data object Pending : DownloadState

data object Stopped : DownloadState

/** Progress: the percent done (-1 while the size is unknown) and the bytes loaded. */
class Downloading(private val percent: Int, private val bytes: Long) : DownloadState {
    fun percent(): Int = percent

    fun bytes(): Long = bytes
}

class Done(private val successful: Boolean) : DownloadState {
    fun isSuccessful(): Boolean = successful
}

enum class DownloadStatus { FINISHED, ALREADY_DOWNLOADING_BY_OTHER }

/** Why a download job failed, as its output data gives it under "error". */
@Suppress("EnumEntryName")
enum class ResultErrors {
    already_downloading, canceled, failure, stopped;

    fun toData(): Data = workDataOf("error" to name)
}

data class TaskStopped(val taskId: Long)

data class FileDownloaded(val taskId: Long)

/** The app's bus of events for its screens. */
class UiBus {
    private val flow = MutableSharedFlow<Any>(extraBufferCapacity = 64)

    val events: SharedFlow<Any> = flow

    fun post(event: Any) {
        flow.tryEmit(event)
    }
}

fun interface DownloadListener {
    fun onStateChanged(state: DownloadState, info: TaskInfo)
}

/** Tells the screens, through the bus, of each file that has downloaded. */
class FileDownloadedNotifier(private val uiBus: UiBus) : DownloadListener {
    override fun onStateChanged(state: DownloadState, info: TaskInfo) {
        if (state is Done && state.isSuccessful()) uiBus.post(FileDownloaded(info.id()))
    }
}

/** Hands the downloader's states to its worker, and brings the progress notification up to date. */
internal class DownloadProgressListener(private val worker: DownloadFileWorker) {
    suspend fun onStateChanged(state: DownloadState) {
        worker.dispatchState(state)
        if (state is Downloading && worker.isForegroundAllowed(worker.lastProgressTime)) {
            worker.lastProgressTime = SystemClock.elapsedRealtime()
            worker.startForegroundWork()
        }
    }
}

/**
 * Downloads a task's URL into its file over HTTP or HTTPS (servers checked by the app's trust
 * manager), one download per file at a time. stop ends a download with Stopped and keeps what has
 * loaded; cancel ends it with no state of its own and deletes the file. A network error leaves the
 * last state as it was. The connection is disconnected once, by whichever of the end and the
 * download takes it first; on the JVM a disconnect from another thread breaks the transfer with
 * any exception, or an early end of the stream, or waits for the pending read's next bytes.
 */
class Downloader(private val trustManager: MaxExtendedTrustManager) {
    private class Run {
        val connection = AtomicReference<HttpURLConnection>()

        @Volatile
        var end: DownloadState? = null
    }

    private val runs = ConcurrentHashMap<String, Run>()

    private val socketFactory by lazy {
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }.socketFactory
    }

    internal suspend fun download(file: File?, info: TaskInfo, listener: DownloadProgressListener): DownloadStatus {
        val target = checkNotNull(file)
        val run = Run()
        if (runs.putIfAbsent(target.path, run) != null) return DownloadStatus.ALREADY_DOWNLOADING_BY_OTHER
        try {
            listener.onStateChanged(Pending)
            val connection = URL(info.url()).openConnection() as HttpURLConnection
            (connection as? HttpsURLConnection)?.sslSocketFactory = socketFactory
            run.connection.set(connection)
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                listener.onStateChanged(Done(false))
                return DownloadStatus.FINISHED
            }
            val total = connection.contentLengthLong
            var bytes = 0L
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        if (run.end != null) throw InterruptedIOException()
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        bytes += count
                        listener.onStateChanged(Downloading(if (total > 0) (bytes * 100 / total).toInt() else -1, bytes))
                    }
                }
            }
            if (run.end != null) throw InterruptedIOException()
            listener.onStateChanged(Done(total < 0 || bytes == total))
        } catch (e: Exception) {
            when (run.end) {
                Stopped -> listener.onStateChanged(Stopped)
                Idle -> target.delete()
                else -> if (e is IOException) Log.e(TAG, "Download failed", e) else throw e
            }
        } finally {
            runs.remove(target.path)
            run.connection.getAndSet(null)?.disconnect()
        }
        return DownloadStatus.FINISHED
    }

    fun stop(downloadFile: File?, reason: Throwable?) = end(downloadFile, Stopped, reason)

    fun cancel(downloadFile: File?, reason: Throwable?) = end(downloadFile, Idle, reason)

    private fun end(file: File?, state: DownloadState, reason: Throwable?) {
        val run = file?.let { runs[it.path] } ?: return
        Log.d(TAG, "End download with %s, reason %s", state, reason)
        run.end = state
        run.connection.getAndSet(null)?.disconnect()
    }

    private companion object {
        const val TAG = "Downloader"
    }
}

/** The app's storage for downloads. */
class FileSystem(private val context: Context) {
    fun getDefaultFile(fileName: String): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir, fileName)
}

/** The progress notifications of file loading, on their own quiet channel. */
class ForegroundNotifications(private val context: Context) {
    fun build(taskName: String?, size: Long, progressLabel: String, progressValue: Int, pendingIntent: PendingIntent): Notification {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.fileUtils_fileLoading)).build()
        )
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(taskName)
            .setContentText(progressLabel)
            .setSubText(if (size > 0) Formatter.formatShortFileSize(context, size) else null)
            .setProgress(100, progressValue.coerceAtLeast(0), progressValue < 0)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    private companion object {
        const val CHANNEL = "file_loading"
    }
}

/** Intents that notifications open: the app, for a task. */
class NotificationIntents private constructor(private val context: Context) {
    fun openTask(taskId: UUID): PendingIntent = PendingIntent.getActivity(
        context,
        taskId.hashCode(),
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    companion object {
        fun get(context: Context): NotificationIntents = NotificationIntents(context.applicationContext)
    }
}

object FeatureFlags {
    /** Whether a worker's foreground service may declare the data-sync type. */
    @JvmField
    val foregroundServiceAllow = true
}

/** Whether the app's notifications may show, which a foreground worker needs. */
class ForegroundServiceVisibility(private val context: Context) {
    fun isVisible(): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()
}

/** A progress notification is updated at most once a second; -1 stands for no update yet. */
class NeedUpdateWorkerProgressNotifUseCase {
    operator fun invoke(lastUpdateTime: Long): Boolean =
        lastUpdateTime < 0 || SystemClock.elapsedRealtime() - lastUpdateTime >= 1000
}

/** The device's connection, which the download worker is handed and does not read. */
class ConnectionInfo

/** Makes the app's workers for WorkManager, with the objects they need. */
class AppWorkerFactory : WorkerFactory() {
    private val dispatchers = lazy { AppDispatchers() }
    private val uiBus = UiBus()
    private val downloader = lazy { Downloader(MaxExtendedTrustManager(false, false, false)) }

    override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? {
        if (workerClassName != DownloadFileWorker::class.java.name) return null
        val notifier = FileDownloadedNotifier(uiBus)
        return DownloadFileWorker(
            appContext,
            workerParameters,
            dispatchers.value.background(),
            NeedUpdateWorkerProgressNotifUseCase(),
            ForegroundServiceVisibility(appContext),
            dispatchers,
            lazy { FileSystem(appContext) },
            downloader,
            uiBus,
            notifier,
            lazy { ConnectionInfo() },
            lazy { ForegroundNotifications(appContext) },
            lazy { listOf(notifier) },
        )
    }
}
