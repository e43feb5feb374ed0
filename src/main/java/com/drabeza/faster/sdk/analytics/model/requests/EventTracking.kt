/*
 * One event as sent to the server, with a local timestamp and an optional NTP timestamp.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import java.util.Date
import java.util.UUID

/**
 * One event as the server tracks it
 */
class EventTracking(
    val eventId: UUID,
    val externalId: String?,
    val eventType: String,
    val eventTypeRevision: Int,
    val localTimestamp: Date,
    val ntpLocalTimestamp: Date?,
    val dimensions: Map<String, Any?>
) : RequestBody {

    /**
     * Only the event id is converted, to its string form; dimensions go in as given, so their
     * values must be ones the JSON writer can handle.
     */
    override fun toMap(): Map<String, Any?> =
        mapOf(
            "eventId" to eventId.toString(),
            "externalId" to externalId,
            "eventType" to eventType,
            "eventTypeRevision" to eventTypeRevision,
            "localTimestamp" to localTimestamp,
            "ntpLocalTimestamp" to ntpLocalTimestamp,
            "dimensions" to dimensions
        )
}
