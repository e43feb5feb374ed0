/*
 * Sets up the analytics side of the SDK and starts its background work. The constructor builds the
 * configuration, storage, cloud, device, session, event and request-queue services in dependency
 * order, giving them one shared queue and JSON adapter. After construction, the suspending init
 * either registers a new device or refreshes the known one, then refreshes the session and starts
 * the request and session workers. The companion holds the JSON adapter and two single-thread
 * dispatchers.
 */
package com.drabeza.faster.sdk.analytics.service

import android.content.Context
import com.drabeza.faster.sdk.analytics.model.serialization.FasterJsonAdapterFactory
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.analytics.persistence.SessionStore
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker
import com.drabeza.faster.sdk.analytics.worker.session.SessionWorker
import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.services.cloud.CloudService
import com.drabeza.faster.sdk.services.configuration.ConfigurationService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleState
import com.drabeza.faster.sdk.services.ntp.TrueTimeNtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.services.request.RequestJobScheduler
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.Moshi
import kotlinx.coroutines.experimental.ThreadPoolDispatcher
import kotlinx.coroutines.experimental.newSingleThreadContext

class AnalyticsService internal constructor(
        private val context: Context,
        private val lifecycleService: LifecycleService,
        presetConfiguration: FasterConfiguration? = null
) {
    private val ntpService: TrueTimeNtpService
    private val storageService: StorageService
    private val configurationService: ConfigurationService
    private val cloudService: CloudService
    private val deviceStore: DeviceStore
    private val sessionStore: SessionStore
    /**
     * Read once from the session store during construction, before any session refresh.
     */
    private val lastCheckpoint: Long?

    private val requestWorker: RequestWorker

    private val persistentQueueService: PersistentRequestQueue

    private val sessionService: SessionService

    private val deviceService: DeviceService

    private val eventService: EventService

    private val sessionWorker: SessionWorker

    init {
        Log.info("Faster SDK [Analytics] started...")

        this.ntpService = TrueTimeNtpService.getInstance(context)
        this.storageService = StorageService.getInstance(context)
        // Every later component takes its settings from this configuration, so it must be built
        // first.
        configurationService = ConfigurationService.getInstance(context, presetConfiguration)

        val featureConfiguration = configurationService.feature()
        this.cloudService = CloudService(context, featureConfiguration, storageService)
        // Both stores use the companion's Moshi instance, which is built when the class loads, so
        // it already exists here.
        this.deviceStore = DeviceStore(storageService, moshi)
        this.sessionStore = SessionStore(storageService, moshi)
        this.lastCheckpoint = sessionStore.checkpoint

        this.requestWorker = RequestWorker.getInstance(context)
        // Session, device and event services are given this queue, so anything they enqueue goes
        // to the queue the request worker owns.
        this.persistentQueueService = requestWorker.queue

        val sessionConfiguration = configurationService.session()
        // Built before the device and event services because both take it as a constructor
        // argument.
        this.sessionService = SessionService(lifecycleService, sessionStore, ntpService, persistentQueueService, sessionConfiguration)
        this.deviceService = DeviceService(lifecycleService, context, deviceStore, sessionService, cloudService, ntpService, persistentQueueService)
        this.eventService = EventService(deviceStore, sessionService, ntpService, persistentQueueService)
        this.sessionWorker = SessionWorker(this, configurationService.session())

        // Runs on every construction, so scheduling happens even if init is never called.
        RequestJobScheduler.schedule(context)
    }

    fun getDeviceService(): DeviceService {
        return deviceService
    }

    internal fun getSessionService(): SessionService {
        return sessionService
    }

    internal fun getEventService(): EventService {
        return eventService
    }

    /**
     * Missing device data is treated as a first run. In that case only, the device is created with
     * the install-tracking flag, and the refresh and reset steps below are skipped. Both paths end
     * with a session refresh and then start the request and session workers, in that order.
     */
    suspend fun init(trackInstall: Boolean) {
        // Captured before any suspending call, so the foreground check below uses the lifecycle
        // state at entry.
        val state = lifecycleService.state

        if (deviceStore.data == null) {
            val device = deviceService.create(trackInstall)
            Log.debug("New device: " + device.id)
            sessionService.refresh()
            requestWorker.start(context)
            sessionWorker.start()
            return
        }

        // An updated device while in the foreground starts a new session
        val update = deviceService.refresh()
        // A null result from refresh counts as no update, the same as false.
        if (update == true && state == LifecycleState.FOREGROUND) {
            sessionService.reset()
        }

        sessionService.refresh()
        requestWorker.start(context)
        sessionWorker.start()
    }

    companion object {
        /**
         * Each context runs its work on one dedicated thread. These are vars, so they can be
         * replaced.
         */
        internal var fasterCoroutineContext: ThreadPoolDispatcher = newSingleThreadContext("faster_thread_pool")
        internal var subscriberCoroutineContext: ThreadPoolDispatcher = newSingleThreadContext("faster_subscriber_thread_pool")

        internal val moshi = Moshi.Builder()
                .add(FasterJsonAdapterFactory())
                .build()
    }
}
