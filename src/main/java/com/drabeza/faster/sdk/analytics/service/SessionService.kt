/*
 * Manages the lifetime of the single analytics session kept in SessionStore and mirrors it to the
 * server through the PersistentRequestQueue. A session starts locally and is sent in a
 * high-priority create request the first time push is called for a device. After that it can also
 * get update and close requests, but only once it is marked remotely persisted. Expiry is measured
 * from the last checkpoint plus configuration.sessionInactivity, and refresh combines it with the
 * lifecycle state to reset, extend or close the session. Store access is guarded by a lock on
 * sessionStore, and create, update and close are published on conflated broadcast channels.
 */
package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.analytics.model.requests.CloseSessionRequestBody
import com.drabeza.faster.sdk.analytics.model.requests.CreateSessionRequestBody
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.analytics.model.requests.UpdateSessionRequestBody
import com.drabeza.faster.sdk.analytics.persistence.SessionStore
import com.drabeza.faster.sdk.configuration.SessionConfiguration
import com.drabeza.faster.sdk.extensions.subscribe
import com.drabeza.faster.sdk.extensions.systemCurrentDate
import com.drabeza.faster.sdk.extensions.systemCurrentTime
import com.drabeza.faster.sdk.services.http.FasterServerAPI
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleState.BACKGROUND
import com.drabeza.faster.sdk.services.lifecycle.LifecycleState.FOREGROUND
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.util.Log
import java.io.Closeable
import java.util.Date
import java.util.UUID
import java.util.UUID.randomUUID
import kotlinx.coroutines.experimental.channels.BroadcastChannel
import kotlinx.coroutines.experimental.channels.Channel.Factory.CONFLATED

internal class SessionService(
        private val lifecycleService: LifecycleService,
        private val sessionStore: SessionStore,
        private val ntpService: NtpService,
        private val queue: PersistentRequestQueue,
        private val configuration: SessionConfiguration
) {

    /**
     * Conflated channels keep only the latest session, so a slow subscriber may skip intermediate
     * values, and offer does not fail for lack of room.
     */
    private val onCreateChannel = BroadcastChannel<Session>(CONFLATED)

    private val onUpdateChannel = BroadcastChannel<Session>(CONFLATED)

    private val onCloseChannel = BroadcastChannel<Session>(CONFLATED)

    fun create(remotelyPersisted: Boolean = false): Session {
        val session = newSession().copy(remotelyPersisted = remotelyPersisted)
        synchronized(sessionStore) {
            sessionStore.session = session
        }
        // Setting the checkpoint starts a fresh inactivity window; without it isExpired would
        // still see the old or missing checkpoint and report the new session as expired.
        checkpoint()
        onCreateChannel.offer(session)
        return session
    }

    fun get(
        block: ((Session) -> Session?)? = null
    ): Session? {
        var session = synchronized(sessionStore) { sessionStore.session }
        // A missing checkpoint also counts as expired, so in that case this goes through reset,
        // closing any stored session and creating a new one.
        if (isExpired()) {
            session = reset()
        }
        session ?: return null
        // When block returns null, the unchanged session is returned instead.
        return block?.invoke(session) ?: session
    }

    fun update(session: Session) {
        synchronized(sessionStore) {
            // A session equal to the stored one is ignored, so it produces no timestamp,
            // notification or request.
            if (session == sessionStore.session) return

            val currentSession = session.copy(
                updatedAt = systemCurrentDate(),
                ntpUpdatedAt = ntpService.now()
            )
            // The flag is read from the stored session before it is replaced. A session not yet
            // sent gets no update request, and its fields go out later in the create request built
            // by push.
            val remotelyPersisted = sessionStore.session?.remotelyPersisted ?: false
            sessionStore.session = currentSession

            onUpdateChannel.offer(currentSession)

            if (remotelyPersisted) {
                send(buildUpdateSessionRequest(currentSession))
            }
        }
    }

    /**
     * Resets, checkpoints or closes the current session depending on the lifecycle state
     * and on whether the session expired
     *
     * @return always false
     */
    fun refresh(): Boolean {
        val state = lifecycleService.state

        synchronized<Unit>(sessionStore) {
            val session = sessionStore.session ?: return false

            val isExpired = isExpired()

            // Example: checkpoint 1000, inactivity 300, foreground at 1200 gives a checkpoint at
            // 1200 and a window ending at 1500. In background with an unexpired session nothing
            // happens.
            when {
                state == FOREGROUND && (isExpired || session.createdInBackground) -> {
                    if (session.createdInBackground) {
                        Log.info("Resetting session because it was created in background")

                    } else if (isExpired) {
                        Log.info("Resetting session because it expired")

                    }
                    // reset takes the same lock again, which does not block because JVM monitors
                    // are reentrant.
                    reset()
                }
                !isExpired && state == FOREGROUND -> {
                    checkpoint()
                }
                isExpired && state == BACKGROUND && !session.closed -> {
                    close(session)
                }
            }
        }

        return false
    }

    /**
     * Reset current session and create a new one
     *
     * @return newly created session
     */
    fun reset(): Session? {
        synchronized(sessionStore) {
            // close takes the end time from the stored checkpoint, so it must run before create
            // overwrites that checkpoint.
            sessionStore.session?.also { close(it) }
        }
        // create always returns a new session, which becomes the stored one.
        return create()
    }

    fun push(device: Device): Session {
        return synchronized(sessionStore) {
            val session = sessionStore.session ?: create()

            if (!session.remotelyPersisted) {
                // The create request carries the device and session fields as they are now.
                // Marking the stored copy as persisted keeps later calls from queuing a second
                // create.
                send(buildCreateSessionRequest(session, device))

                sessionStore.session = session.copy(remotelyPersisted = true)
            }

            session
        }
    }

    /*
        Private methods
     */
    private fun newSession(): Session {
        val id = randomUUID()
        // A session started in background is replaced by refresh on the next foreground refresh.
        val isCreatedInBackground = lifecycleService.state == BACKGROUND
        return Session(
            id = id,
            geoPoint = null,
            createdInBackground = isCreatedInBackground,
            startedAt = systemCurrentDate(),
            ntpStartedAt = ntpService.now()
        )
    }

    private fun close(session: Session) {
        synchronized(sessionStore) {
            if (!session.closed) {
                // Subscribers are told of the close even when nothing is sent to the server.
                onCloseChannel.offer(session)

                // A session never pushed gets no close request, and its stored copy is not marked
                // closed here.
                if (!session.remotelyPersisted) return

                val sessionId = session.id
                // The end time is the last checkpoint, meaning the last recorded activity, falling
                // back to now when there is none. The NTP time stays null without an NTP
                // checkpoint.
                val localTimestamp = Date(sessionStore.checkpoint ?: systemCurrentTime())
                val ntpLocalTimestamp =  sessionStore.ntpCheckpoint?.let(::Date)

                send(buildCloseSessionRequest(sessionId, localTimestamp, ntpLocalTimestamp))

                sessionStore.session = session.copy(closed = true)
            }
        }
    }

    /**
     * Listeners run in AnalyticsService.subscriberCoroutineContext; onUpdate and onClose work the
     * same way on their channels.
     */
    fun onCreate(block: (Session) -> Unit): Closeable =
            onCreateChannel.subscribe(block, AnalyticsService.subscriberCoroutineContext)

    fun onUpdate(block: (Session) -> Unit): Closeable =
            onUpdateChannel.subscribe(block, AnalyticsService.subscriberCoroutineContext)

    fun onClose(block: (Session) -> Unit): Closeable =
            onCloseChannel.subscribe(block, AnalyticsService.subscriberCoroutineContext)

    private fun isExpired(): Boolean =
            synchronized(sessionStore) {
                sessionStore.checkpoint?.let { checkpoint ->
                    val currentTime = systemCurrentTime()
                    // Example: checkpoint 1000 and sessionInactivity 300 keep the session alive
                    // while the current time is at most 1300. At 1301 it counts as expired.
                    val expirationTime = checkpoint + configuration.sessionInactivity
                    if (currentTime <= expirationTime)
                        return false
                }
                true
            }

    private fun checkpoint() {
        synchronized(sessionStore) {
            sessionStore.checkpoint = systemCurrentTime()
            // When NTP time is unavailable the previous NTP checkpoint is kept, so it can be older
            // than the local checkpoint.
            ntpService.now()?.also {
                sessionStore.ntpCheckpoint =  it.time
            }
        }
    }

    /*
        Enqueue tasks
     */
    private fun send(request: Request) {
        queue.add(request)
    }

    private fun buildCreateSessionRequest(session: Session, device: Device): Request {
        return Request(
            method = FasterServerAPI.CREATE_SESSION_METHOD,
            path = FasterServerAPI.CREATE_SESSION_PATH,
            priority = RequestPriority.HIGH,
            body = CreateSessionRequestBody(
                id = session.id,
                deviceId = device.id,
                userId = session.userId,
                geoPoint = session.geoPoint,
                systemVersion = device.systemVersion,
                appVersion = device.appVersion,
                sdkVersion = device.sdkVersion,
                pushToken = device.pushToken,
                cloudId = device.cloudId,
                carrierId = device.carrierId,
                timezone = device.timezone,
                language = device.language,
                deviceProperties = device.properties,
                sessionProperties = session.properties,
                localTimestamp = session.startedAt,
                ntpLocalTimestamp = session.ntpStartedAt,
                createdInBackground = session.createdInBackground
            ).toMap()
        )
    }

    private fun buildUpdateSessionRequest(session: Session): Request =
            Request(
                method = FasterServerAPI.UPDATE_SESSION_METHOD,
                path = FasterServerAPI.UPDATE_SESSION_PATH.replace("{id}", session.id.toString()),
                priority = RequestPriority.NORMAL,
                body = UpdateSessionRequestBody(
                    id = session.id,
                    userId = session.userId,
                    geoPoint = session.geoPoint,
                    properties = session.properties,
                    localTimestamp = session.updatedAt ?: systemCurrentDate(),
                    ntpLocalTimestamp = session.ntpUpdatedAt
                ).toMap()
            )

    private fun buildCloseSessionRequest(
            sessionId: UUID,
            localTimestamp: Date,
            ntpLocalTimestamp: Date?
    ): Request =
            Request(
                    method = FasterServerAPI.CLOSE_SESSION_METHOD,
                    path = "v1/session/{id}/close".replace("{id}", sessionId.toString()),
                    priority = RequestPriority.NORMAL,
                    body = CloseSessionRequestBody(
                            sessionId = sessionId,
                            localTimestamp = localTimestamp,
                            ntpLocalTimestamp = ntpLocalTimestamp
                    ).toMap()
            )

}
