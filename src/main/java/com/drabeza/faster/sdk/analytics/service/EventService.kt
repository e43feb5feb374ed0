/*
 * Collects analytics events and turns them into batched server requests. register stamps each
 * event with local and NTP time. It attaches the current device id and the session id returned by
 * SessionService.push, then puts the result into a DispatchBuffer. When the buffer hands over a
 * list, its handler groups the entries by device and session. It then queues one low-priority
 * request per group on the PersistentRequestQueue. Because push runs before the event is buffered,
 * any create request for the session is queued first, with high priority.
 */
package com.drabeza.faster.sdk.analytics.service

import com.drabeza.faster.sdk.analytics.model.Event
import com.drabeza.faster.sdk.analytics.model.requests.EventTrackRequestBody
import com.drabeza.faster.sdk.analytics.model.requests.EventTracking
import com.drabeza.faster.sdk.analytics.model.requests.EventTrackingWrapper
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.extensions.systemCurrentDate
import com.drabeza.faster.sdk.services.http.FasterServerAPI
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue
import com.drabeza.faster.sdk.util.Dispatch
import com.drabeza.faster.sdk.util.DispatchBuffer
import java.util.UUID

internal class EventService(
        private val deviceStore: DeviceStore,
        private val sessionService: SessionService,
        private val ntpService: NtpService,
        private val queue: PersistentRequestQueue
) {

    private val buffer = DispatchBuffer(
            dispatch = object : Dispatch<EventTrackingWrapper> {
                override fun handle(elements: List<EventTrackingWrapper>) {
                    // groupBy keeps the order in which keys first appear and the order inside each
                    // group. For entries (D1,S1), (D1,S2), (D1,S1) this yields two requests: S1
                    // with two events, then S2 with one.
                    val batches = elements.groupBy { Pair(it.deviceId, it.sessionId) }

                    for ((ids, wrappers) in batches) {
                        // Build one request per device and session
                        val requestBody = EventTrackRequestBody(
                                deviceId = ids.first,
                                sessionId = ids.second,
                                events = wrappers.map { it.event }
                        )

                        send(
                            Request(
                                method = FasterServerAPI.TRACK_EVENTS_METHOD,
                                path = "v1/event",
                                priority = RequestPriority.LOW,
                                body = requestBody.toMap()
                            )
                        )
                    }
                }
            }
    )

    /**
     * An event registered after a session reset carries the new session id, so it lands in a
     * separate request from older events still in the buffer.
     */
    fun register(event: Event) {
        // Without a stored device the event is dropped and no request is made.
        deviceStore.device?.also { device ->
            val session = sessionService.push(device)

            wrap(device.id, session.id, buildTrackEvent(event)).apply {
                buffer.put(this)
            }

        }
    }

    /**
     * Both timestamps are taken here, when the event is registered, not when its batch is later
     * sent; the NTP value comes from ntpService.now() as is.
     */
    private fun buildTrackEvent(
            eventId: UUID,
            externalId: String? = null,
            eventType: String,
            eventTypeRevision: Int,
            dimensions: Map<String, Any?>
    ): EventTracking =
            EventTracking(
                    eventId = eventId,
                    externalId = externalId,
                    eventType = eventType,
                    eventTypeRevision = eventTypeRevision,
                    localTimestamp = systemCurrentDate(),
                    ntpLocalTimestamp = ntpService.now(),
                    dimensions = dimensions
            )

    private fun buildTrackEvent(event: Event) = buildTrackEvent(
            eventId = event.id,
            externalId = event.externalId,
            eventType = event.type,
            eventTypeRevision = event.revision,
            dimensions = event.dimensions
    )

    private fun wrap(deviceId: UUID,
                     sessionId: UUID,
                     eventTracking: EventTracking): EventTrackingWrapper =
            EventTrackingWrapper(
                    deviceId = deviceId,
                    sessionId = sessionId,
                    event = eventTracking
            )

    /*
        Enqueue tasks
     */
    private fun send(request: Request) {
        queue.add(request)
    }
}
