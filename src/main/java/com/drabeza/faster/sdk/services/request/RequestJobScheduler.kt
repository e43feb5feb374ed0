package com.drabeza.faster.sdk.services.request

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.drabeza.faster.sdk.analytics.worker.request.ExecutionState
import com.drabeza.faster.sdk.analytics.worker.request.RequestAsyncTask
import com.drabeza.faster.sdk.util.Log

/**
 * Schedules the delivery of queued requests in the background, whenever a network is there
 */
object RequestJobScheduler {
    private const val JOB_ID = 0x0fa57e4

    fun schedule(context: Context) {
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, RequestJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            Log.warn("Request job could not be scheduled")
        }
    }
}

/**
 * Runs [RequestAsyncTask] for the scheduled job and finishes the job when the task reports,
 * asking for a retry on failure.
 */
class RequestJobService : JobService() {

    private var task: RequestAsyncTask? = null

    override fun onStartJob(params: JobParameters): Boolean {
        task = RequestAsyncTask(applicationContext).apply {
            onFinish { state -> jobFinished(params, state == ExecutionState.FAILURE) }
            execute()
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        task?.stop()
        return true
    }
}
