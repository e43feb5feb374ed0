package com.drabeza.faster.sdk.analytics.builders.event

import com.drabeza.faster.sdk.analytics.model.Event
import java.util.UUID

/**
 * Builds an [Event] of the given type and revision; a dimension set twice keeps the last value.
 */
open class EventBuilder(private val type: String, private val revision: Int) {

    private val dimensions = mutableMapOf<String, Any?>()

    fun dimension(key: String, value: String) = apply { dimensions[key] = value }

    fun dimension(key: String, value: Boolean) = apply { dimensions[key] = value }

    fun dimension(key: String, value: Number) = apply { dimensions[key] = value }

    /**
     * Every build gives an event with a new id.
     */
    fun build(): Event = Event(UUID.randomUUID(), null, type, revision, dimensions.toMap())
}
