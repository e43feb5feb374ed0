/*
 * Carries the fields that open a new session on a known device and flattens them for the JSON
 * writer. Unlike the device creation body, it has no platform, system, manufacturer, model, vendor
 * id, advertising id or install flag.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.analytics.model.GeoPoint
import java.util.Date
import java.util.UUID

class CreateSessionRequestBody(
    val id: UUID,
    val deviceId: UUID,
    val userId: String?,
    val geoPoint: GeoPoint?,
    val systemVersion: String,
    val appVersion: String,
    val sdkVersion: String?,
    val pushToken: String?,
    val cloudId: String?,
    val carrierId: String?,
    val timezone: String,
    val language: String,
    val deviceProperties: Map<String, Any>,
    val sessionProperties: Map<String, Any>,
    val localTimestamp: Date,
    val ntpLocalTimestamp: Date?,
    val createdInBackground: Boolean
) : RequestBody {

    /**
     * Both ids become UUID strings and geoPoint becomes a nested map or null; dates and both
     * property maps go in unchanged, and null fields keep their keys.
     */
    override fun toMap(): Map<String, Any?> =
        mapOf(
            "id" to id.toString(),
            "deviceId" to deviceId.toString(),
            "userId" to userId,
            "geoPoint" to geoPoint?.toMap(),
            "systemVersion" to systemVersion,
            "appVersion" to appVersion,
            "sdkVersion" to sdkVersion,
            "pushToken" to pushToken,
            "cloudId" to cloudId,
            "carrierId" to carrierId,
            "timezone" to timezone,
            "language" to language,
            "deviceProperties" to deviceProperties,
            "sessionProperties" to sessionProperties,
            "localTimestamp" to localTimestamp,
            "ntpLocalTimestamp" to ntpLocalTimestamp,
            "createdInBackground" to createdInBackground
        )
}
