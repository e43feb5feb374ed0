package com.drabeza.faster.sdk.analytics.model.requests

import java.util.UUID

/**
 * An event waiting in the buffer, with the device and session it belongs to
 */
class EventTrackingWrapper(
    val deviceId: UUID,
    val sessionId: UUID,
    val event: EventTracking
)
