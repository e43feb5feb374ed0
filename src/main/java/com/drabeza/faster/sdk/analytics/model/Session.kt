package com.drabeza.faster.sdk.analytics.model

import java.util.Date
import java.util.UUID

/**
 * @property remotelyPersisted true once the create request of this session was queued
 */
data class Session(
    val id: UUID,
    val userId: String? = null,
    val geoPoint: GeoPoint?,
    val properties: Map<String, Any> = emptyMap(),
    val createdInBackground: Boolean,
    val startedAt: Date,
    val ntpStartedAt: Date?,
    val updatedAt: Date? = null,
    val ntpUpdatedAt: Date? = null,
    val closed: Boolean = false,
    val remotelyPersisted: Boolean = false
)
