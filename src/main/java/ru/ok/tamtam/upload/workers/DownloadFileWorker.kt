/*
 * Runs one file download as a WorkManager job, promoted to foreground with a progress notification
 * when allowed. doWork resolves the target file on the IO dispatcher, hands it to the Downloader
 * with the progress listener, and then maps the last recorded DownloadState to a WorkManager
 * Result. dispatchState stores each state and fans it out to the injected listeners.
 * getForegroundInfo reads the same shared state to draw progress. onStopWork and the failure path
 * both post TaskStopped, set Idle and release the downloader, so doWork reports a cancellation.
 */
package ru.ok.tamtam.upload.workers

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import unnamed.AppDispatchers
import unnamed.ConnectionInfo
import unnamed.Done
import unnamed.Downloading
import unnamed.DownloadListener
import unnamed.DownloadProgressListener
import unnamed.DownloadState
import unnamed.DownloadStatus
import unnamed.Downloader
import unnamed.FeatureFlags
import unnamed.FileDownloadedNotifier
import unnamed.FileSystem
import unnamed.ForegroundNotifications
import unnamed.ForegroundServiceVisibility
import unnamed.Idle
import unnamed.Log
import unnamed.LogLevel
import unnamed.NeedUpdateWorkerProgressNotifUseCase
import unnamed.NotificationIntents
import unnamed.Pending
import unnamed.ResultErrors
import unnamed.Stopped
import unnamed.TaskInfo
import unnamed.TaskStopped
import unnamed.UiBus

internal class DownloadFileWorker(
    context: Context,
    workerParams: WorkerParameters,
    workCoroutineDispatcher: CoroutineDispatcher,
    needUpdateWorkerProgressNotifUseCase: NeedUpdateWorkerProgressNotifUseCase,
    foregroundServiceVisibility: ForegroundServiceVisibility,
    private val dispatchers: Lazy<AppDispatchers>,
    private val fileSystem: Lazy<FileSystem>,
    private val downloader: Lazy<Downloader>,
    private val uiBus: UiBus,
    private val fileDownloadedNotifier: FileDownloadedNotifier,
    private val connectionInfo: Lazy<ConnectionInfo>,
    private val fileLoadingNotifications: Lazy<ForegroundNotifications>,
    private val listeners: Lazy<List<DownloadListener>>,
) : ForegroundWorker(context, workerParams, workCoroutineDispatcher, needUpdateWorkerProgressNotifUseCase, foregroundServiceVisibility) {

    var lastProgressTime: Long = 0L

    /**
     * Volatile because it is written by dispatchState from stop or cancel paths and read by doWork
     * and getForegroundInfo on other dispatchers.
     */
    @Volatile
    var downloadState: DownloadState? = null

    /**
     * Stays null until resolveTargetFile finishes. A stop, cancel or notification that runs
     * earlier passes or shows no file.
     */
    var downloadFile: File? = null

    /**
     * Parsed from the worker's input data on first use, then shared by logging, events, listeners
     * and the notification.
     */
    val taskInfo: TaskInfo by lazy {
        TaskInfo(inputData)
    }

    /**
     * Derived from the work request id, so every getForegroundInfo call for this job reuses one
     * notification id and updates the same notification.
     */
    private val notificationId: Int by lazy {
        id.hashCode()
    }

    private val attemptCount = AtomicInteger()

    override fun getWorkCoroutineDispatcher(): CoroutineDispatcher {
        return dispatchers.value.background()
    }

    /**
     * Given this worker so the listener can reach it while the downloader reports progress.
     */
    val progressListener: DownloadProgressListener = DownloadProgressListener(this)

    /**
     * Idle is stored before the downloader is stopped. A download call that returns afterwards
     * finds Idle, and doWork maps it to a canceled failure unless a later state replaces it.
     */
    override suspend fun onStopWork(stopReason: Int) {
        val logWriter = Log.writer
        if (logWriter != null && logWriter.isEnabled(LogLevel.DEBUG)) {
            logWriter.log(LogLevel.DEBUG, "workers:DownloadFileWorker", "File download. onStopWork with reason $stopReason")
        }

        uiBus.post(TaskStopped(taskInfo.id()))

        dispatchState(state = Idle)

        downloader.value.stop(downloadFile = downloadFile, null)
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {

        val pendingIntent = NotificationIntents.get(context = applicationContext)
            .openTask(taskId = id)

        // Only a Downloading state yields real numbers. Any other state, or null, gives
        // progressValue -1 and size 0.
        val downloading = downloadState as? Downloading
        val progressValue = downloading?.percent() ?: -1
        val progressSize = downloading?.bytes() ?: 0

        // Before the file is resolved, this is the localized label followed by a trailing space
        // and no name.
        val progressLabel = "${applicationContext.getString(R.string.fileUtils_fileLoading)} ${downloadFile?.name ?: ""}"
        val notification = fileLoadingNotifications.value.build(
            taskName = taskInfo.name(),
            size = progressSize,
            progressLabel = progressLabel,
            progressValue = progressValue,
            pendingIntent = pendingIntent,
        )

        // The data-sync foreground type is requested only when the feature flag allows it;
        // otherwise the type is 0.
        return ForegroundInfo(
            notificationId,
            notification,
            if (FeatureFlags.foregroundServiceAllow) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else {
                0
            },
        )
    }

    override suspend fun doWork(): Result {
        // On Android 14 (API 34) and later, foreground start is attempted even when
        // isForegroundAllowed returns false.
        if (isForegroundAllowed(-1) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForegroundWork()
        }

        try {
            Log.d("workers:DownloadFileWorker", "File download. doWork %s", taskInfo)

            // resolveTargetFile is run on IO as a whole, so FileSystem.getDefaultFile also runs
            // off the worker dispatcher.
            downloadFile = withContext(dispatchers.value.io()) { resolveTargetFile() }

            val status = withContext(dispatchers.value.background()) {
                downloader.value.download(downloadFile, taskInfo, progressListener)
            }

            // When another process already owns this file, the job fails with already_downloading
            // without changing the state or notifying listeners.
            if (status == DownloadStatus.ALREADY_DOWNLOADING_BY_OTHER) {
                Log.d("workers:DownloadFileWorker", "File download. Process: already downloading file %s", taskInfo)
                return Result.failure(ResultErrors.already_downloading.toData())
            }

            // Idle comes from a stop or cancel, and Done splits on isSuccessful. Downloading,
            // Pending and null mean the download returned before reaching a final state, so
            // WorkManager is asked to retry.
            return when (val state = downloadState) {
                Idle -> {
                    Result.failure(ResultErrors.canceled.toData())
                }

                is Done -> {
                    if (state.isSuccessful()) {
                        Result.success()
                    } else {
                        Result.failure(ResultErrors.failure.toData())
                    }
                }

                Stopped -> {
                    Result.failure(ResultErrors.stopped.toData())
                }

                is Downloading -> {
                    Result.retry()
                }

                is Pending -> {
                    Result.retry()
                }

                null -> {
                    Result.retry()
                }
            }
        } catch (t: Throwable) {
            Log.e("workers:DownloadFileWorker", "File download. Cancelled!", t)

            cancelLoading()

            return Result.failure(ResultErrors.canceled.toData())
        }
    }

    override fun getTaskName(): String {
        // Falls back to the log tag when the input data has no task name.
        return inputData.getString(KEY_TASK_NAME) ?: "workers:DownloadFileWorker"
    }

    /**
     * Mirrors onStopWork but calls cancel instead of stop. The file path is logged only when
     * private logging is allowed; otherwise it is masked.
     */
    private suspend fun cancelLoading() {
        val logWriter = Log.writer
        if (logWriter != null && logWriter.isEnabled(LogLevel.DEBUG)) {
            logWriter.log(LogLevel.DEBUG, "workers:DownloadFileWorker", "File download. CancelLoading: ${if (Log.isPrivateLoggingAllowed) downloadFile else "*****"}")
        }

        uiBus.post(TaskStopped(taskInfo.id()))

        dispatchState(state = Idle)

        downloader.value.cancel(downloadFile, null)
    }

    /**
     * A null or blank path selects the FileSystem default file for the task's file name. Otherwise
     * the directory is created as needed and the name is placed inside it, e.g. path "/d/x" and
     * name "a.pdf" give /d/x/a.pdf.
     */
    private suspend fun resolveTargetFile(): File {
        val path = taskInfo.path()
        if (path.isNullOrBlank()) {
            return fileSystem.value.getDefaultFile(taskInfo.fileName())
        }

        val targetDir = File(path)
        withContext(dispatchers.value.io()) {
            targetDir.mkdirs()
        }

        return File(targetDir, taskInfo.fileName())
    }

    /**
     * The field is written before listeners run, so a listener that reads the worker already sees
     * the new state. Listeners are called in list order.
     */
    internal suspend fun dispatchState(state: DownloadState) {
        downloadState = state

        for (listener in listeners.value) {
            listener.onStateChanged(
                state = state,
                info = taskInfo,
            )
        }
    }

    internal companion object {
        const val KEY_TASK_NAME = "taskName"
    }
}
