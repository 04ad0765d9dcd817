package ru.ok.tamtam.upload.workers

import android.content.Context
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.await
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import unnamed.AppLog
import unnamed.ForegroundServiceVisibility
import unnamed.NeedUpdateWorkerProgressNotifUseCase

/**
 * A worker whose doWork runs as a coroutine on its work dispatcher and that may run in the
 * foreground with a progress notification. A stop goes to onStopWork; doWork goes on and its
 * result stands.
 */
abstract class ForegroundWorker(
    context: Context,
    workerParams: WorkerParameters,
    private val workCoroutineDispatcher: CoroutineDispatcher,
    private val needUpdateWorkerProgressNotifUseCase: NeedUpdateWorkerProgressNotifUseCase,
    private val foregroundServiceVisibility: ForegroundServiceVisibility,
) : ListenableWorker(context, workerParams) {

    private val scope by lazy { CoroutineScope(SupervisorJob() + getWorkCoroutineDispatcher()) }

    open fun getWorkCoroutineDispatcher(): CoroutineDispatcher = workCoroutineDispatcher

    abstract suspend fun doWork(): Result

    abstract suspend fun getForegroundInfo(): ForegroundInfo

    abstract fun getTaskName(): String

    open suspend fun onStopWork(stopReason: Int) {}

    override fun startWork(): ListenableFuture<Result> {
        val result = SettableFuture.create<Result>()
        scope.launch { runCatching { doWork() }.fold({ result.set(it) }, { result.setException(it) }) }
        return result
    }

    // WorkManager 2.8 tells no reason for a stop.
    override fun onStopped() {
        scope.launch { onStopWork(STOP_REASON_UNKNOWN) }
    }

    /**
     * Whether the progress notification may be shown or updated now: notifications are on, and the
     * last update, at lastUpdateTime on the elapsed clock (-1 for none), is old enough.
     */
    fun isForegroundAllowed(lastUpdateTime: Long): Boolean =
        foregroundServiceVisibility.isVisible() && needUpdateWorkerProgressNotifUseCase(lastUpdateTime)

    /** Shows or updates the foreground notification; a platform that refuses it leaves the work in the background. */
    suspend fun startForegroundWork() {
        try {
            setForegroundAsync(getForegroundInfo()).await()
        } catch (e: IllegalStateException) {
            AppLog.warn(getTaskName(), "foreground refused: $e")
        }
    }

    private companion object {
        const val STOP_REASON_UNKNOWN = -512
    }
}
