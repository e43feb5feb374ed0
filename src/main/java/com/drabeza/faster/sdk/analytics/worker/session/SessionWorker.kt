package com.drabeza.faster.sdk.analytics.worker.session

import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.configuration.SessionConfiguration
import com.drabeza.faster.sdk.util.Log
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

/**
 * Refreshes the current session twice per inactivity period, so a session in the foreground is
 * checkpointed before it can expire.
 */
class SessionWorker(
    private val analyticsService: AnalyticsService,
    private val configuration: SessionConfiguration
) {

    private var job: Job? = null

    init {
        Log.config("Worker loaded: Session")
    }

    fun start() {
        job = launch(AnalyticsService.fasterCoroutineContext) {
            while (true) {
                analyticsService.getSessionService().refresh()
                delay(configuration.sessionInactivity / 2)
            }
        }
    }
}
