package com.drabeza.faster.sdk.analytics.model.requests

import java.util.UUID

/**
 * Events of one device and session, in the order they were registered
 */
class EventTrackRequestBody(
    val deviceId: UUID,
    val sessionId: UUID,
    val events: List<EventTracking>
) : RequestBody {

    override fun toMap(): Map<String, Any?> =
        mapOf(
            "deviceId" to deviceId.toString(),
            "sessionId" to sessionId.toString(),
            "events" to events.map { it.toMap() }
        )
}
