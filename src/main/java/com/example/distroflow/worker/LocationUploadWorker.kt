/*
 * Runs as a WorkManager job that uploads stored location fixes and maps the outcome onto a
 * WorkManager result.
 */
package com.example.distroflow.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.distroflow.AppGraph
import com.example.distroflow.data.repo.RemoteLocationRepository

/**
 * Sends the fixes stored in Room to the backend; a failed upload is retried by WorkManager.
 */
class LocationUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Initializes the graph here, since WorkManager may start this job in a process where no
        // activity has run.
        AppGraph.initialize(applicationContext)
        // With any other repository kind, there is nothing to upload, so success ends the job
        // without rescheduling.
        val repository = AppGraph.locationRepository as? RemoteLocationRepository ?: return Result.success()
        // A failed upload returns retry, so WorkManager runs the job again after its backoff.
        return if (repository.uploadPendingLocations().isSuccess) Result.success() else Result.retry()
    }
}
