/*
 * Body of a session update: user id, location, properties and when the update happened.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.analytics.model.GeoPoint
import java.util.Date
import java.util.UUID

class UpdateSessionRequestBody(
    val id: UUID,
    val userId: String?,
    val geoPoint: GeoPoint?,
    val properties: Map<String, Any>,
    val localTimestamp: Date,
    val ntpLocalTimestamp: Date?
) : RequestBody {

    /**
     * The id becomes a string and geoPoint a nested map or null; a null NTP timestamp keeps its
     * key.
     */
    override fun toMap(): Map<String, Any?> =
        mapOf(
            "id" to id.toString(),
            "userId" to userId,
            "geoPoint" to geoPoint?.toMap(),
            "properties" to properties,
            "localTimestamp" to localTimestamp,
            "ntpLocalTimestamp" to ntpLocalTimestamp
        )
}
