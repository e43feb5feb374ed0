package com.drabeza.faster.sdk.analytics

import com.drabeza.faster.sdk.analytics.model.Event
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.analytics.service.EventService
import com.drabeza.faster.sdk.analytics.service.SessionService

/**
 * Public analytics API of a started SDK, split by what it tracks
 */
class FasterAnalytics(analyticsService: AnalyticsService) {

    @JvmField
    val session = SessionAnalytics(analyticsService.getSessionService())

    @JvmField
    val event = EventAnalytics(analyticsService.getEventService())

    class SessionAnalytics internal constructor(private val sessionService: SessionService) {
        /**
         * Puts the user id on the current session; the server hears of it once the session is there.
         */
        fun updateUserId(userId: String) {
            sessionService.get()?.let { sessionService.update(it.copy(userId = userId)) }
        }
    }

    class EventAnalytics internal constructor(private val eventService: EventService) {
        fun register(event: Event) = eventService.register(event)
    }
}
