/*
 * Sends the persisted request queue over HTTP through a process-wide singleton. start runs a loop
 * that checks connectivity, drains the queue with execute and waits longer after each failure;
 * stop cancels the loop and sets the shutdown flag. execute is synchronized, so this loop and
 * RequestAsyncTask never drain the queue at the same time. It drops expired rows, stamps the body
 * with send times and removes a row only on a final status code. On any other code or an exception
 * it keeps the row and returns FAILURE. RequestAsyncTask reads job to avoid running beside the
 * loop.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.content.Context
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.extensions.hasNetworkConnectivity
import com.drabeza.faster.sdk.extensions.systemCurrentDate
import com.drabeza.faster.sdk.extensions.systemCurrentTime
import com.drabeza.faster.sdk.services.http.HttpClient
import com.drabeza.faster.sdk.services.http.OkHttpClient
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.ntp.TrueTimeNtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.services.queue.RequestQueueDbService
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.Moshi
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class RequestWorker private constructor(
    private val httpClient: HttpClient,
    private val ntpService: NtpService,
    requestQueueDbService: RequestQueueDbService,
    storage: StorageService,
    moshi: Moshi
) {

    var job: Job? = null

    val queue = PersistentRequestQueue(
      storage,
      moshi,
      requestQueueDbService
  )

    private val shutdown = AtomicBoolean(false)

    /**
     * Backoff state: doubles after each failure from 10000 through 20000, 40000, 80000 and 160000,
     * then 320000 is capped to 300000; a SUCCESS resets it to 10000.
     */
    private var currentDelay = REQUEST_FALLBACK_DELAY_MILLIS

    init {
        Log.config("Worker loaded: Request")
    }

    fun start(context: Context) {
        job = launch(AnalyticsService.fasterCoroutineContext) {
            while (true) {
                if (shutdown.get()) return@launch
                // Any state other than SUCCESS or FAILURE leaves the delay unchanged.
                if (connectivity(context)) when (execute()) {
                    ExecutionState.SUCCESS -> currentDelay = REQUEST_FALLBACK_DELAY_MILLIS
                    ExecutionState.FAILURE -> {
                        delay(currentDelay)
                        currentDelay = (REQUEST_FALLBACK_DELAY_FACTOR * currentDelay).toLong().coerceAtMost(MAX_REQUEST_FALLBACK_DELAY_MILLIS)
                    }
                    else -> {}
                } else delay(AWAIT_CONNECTIVITY_MILLIS)
                // Applied on every pass, so an empty queue is polled about once a second.
                delay(REQUEST_LOOP_DELAY_MILLIS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        // The flag is never cleared, so a later start exits at its first check.
        shutdown.set(true)
    }

    /**
     * The loop keeps taking the head row until the queue is empty; each row is either sent,
     * removed as expired, or left in place when the method returns early.
     */
    @Synchronized fun execute(): ExecutionState {
        while (queue.size() > 0) queue.get()?.let { row ->

            val request = row.request

            // Example: createdAt 1000 with a ttl of 5000 expires once the current time passes
            // 6000; return@let only skips to the next row.
            if (request.createdAt.time + request.priority.ttlInMillis < systemCurrentTime()) {
                Log.warn("Request has expired: $request")
                queue.remove(row)
                return@let
            }

            try {

                Log.debug("Trying to send request: $request")
                // Later map entries override earlier ones, so an existing sentAt key is replaced;
                // ntpSentAt is added only when the NTP service has a time, and a null body is sent
                // unchanged.
                val requestToSend = request.copy(body = request.body?.let {
                    it + mapOf("sentAt" to systemCurrentDate()) + (ntpService.now()?.let { mapOf("ntpSentAt" to it) } ?: emptyMap())
                })
                // Example: 404 and 201 remove the row, while 403, 302 and 503 return FAILURE with
                // the row still queued.
                val response = httpClient.send(requestToSend)
                Log.debug("Request returned with status code ${response.code}")
                response.body?.let { if (it.isNotEmpty()) Log.debug("Response body: $it") }

                // Codes outside these ranges keep the request queued for a later retry
                when (response.code) {
                    in 200..299, in 400..402, in 404..499 -> queue.remove(row)
                    else -> return ExecutionState.FAILURE
                }

            } catch (e: Exception) {
                Log.warn("Failed to send request: ${e.message}", e)
                // Returning here leaves this row and all rows behind it for the next run.
                return ExecutionState.FAILURE
            }
        }
        return ExecutionState.SUCCESS
    }

    private fun connectivity(context: Context): Boolean {
        // An unknown connectivity result counts as connected.
        return hasNetworkConnectivity(context) ?: true
    }

    companion object {

        private var instance: RequestWorker? = null

        @Synchronized fun getInstance(context: Context): RequestWorker {
            // Only the first caller's context builds the dependencies; contexts passed later are
            // ignored.
            instance = instance ?: RequestWorker(OkHttpClient.getInstance(context), TrueTimeNtpService.getInstance(context), RequestQueueDbService.getInstance(context, AnalyticsService.moshi), StorageService.getInstance(context), AnalyticsService.moshi)
            return instance!!
        }

        private const val REQUEST_FALLBACK_DELAY_FACTOR = 2.0
        private const val REQUEST_FALLBACK_DELAY_MILLIS = 10000L
        /**
         * 300000 ms, the ceiling for currentDelay.
         */
        private const val MAX_REQUEST_FALLBACK_DELAY_MILLIS = REQUEST_FALLBACK_DELAY_MILLIS * 30

        private const val AWAIT_CONNECTIVITY_MILLIS = 45000L

        private const val REQUEST_LOOP_DELAY_MILLIS = 1000L
    }

}
