/*
 * Runs one drain of the shared request queue off the main thread. doInBackground launches a
 * coroutine on the SDK's coroutine context that looks up the singleton RequestWorker. It calls
 * execute only when the worker's own loop job is not active, then hands the result to the callback
 * registered through onFinish; stop cancels that coroutine.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.content.Context
import android.os.AsyncTask
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.util.Log
import java.lang.ref.WeakReference
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch

class RequestAsyncTask(context: Context) : AsyncTask<Unit, Unit, Boolean>() {

    /**
     * If the context has been garbage-collected by the time the coroutine runs, no worker is
     * fetched and only an error is logged.
     */
    private val applicationContext = WeakReference<Context>(context)

    /**
     * Defaults to a no-op and is never called on the skip path, so callers get no state when
     * execution is skipped.
     */
    private var postExecute: ((ExecutionState) -> Unit) = {}

    private var job: Job? = null

    override fun doInBackground(vararg params: Unit): Boolean {
        job = launch(AnalyticsService.fasterCoroutineContext) {
            applicationContext.get()?.let { RequestWorker.getInstance(it) }?.let { worker ->
                Log.info("Request Async Task: started")
                // Skip while the worker's own job is still running
                if (worker.job != null && worker.job?.isActive != false) {
                    Log.info("Request Async Task: skipping execution")
                } else {
                    postExecute(worker.execute())
                }
                Log.info("Request Async Task: finished")
            } ?: Log.error("Request worker is not available to perform the task")
        }
        return job?.start() ?: false
    }

    fun onFinish(block: (ExecutionState) -> Unit) {
        // Must be set before the launched coroutine reaches execute, or the result goes to the
        // previous callback.
        postExecute = block
    }

    fun stop() {
        job?.cancel()
    }

}
