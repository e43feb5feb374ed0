/*
 * Carries every field needed to create a device and its first session in one request, and flattens
 * them into a map for the JSON writer. Both ids go out as UUID strings, the geo point as a nested
 * latitude/longitude map or null, and the device and session property maps as given. Dates stay
 * Date objects, so their JSON form depends on the adapter that writes the map.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.analytics.model.GeoPoint
import java.util.Date
import java.util.UUID

/**
 * Creates the device on the server together with its first session.
 */
class CreateDeviceRequestBody(
    val id: UUID,
    val sessionId: UUID,
    val userId: String?,
    val trackInstall: Boolean,
    val platform: String,
    val system: String,
    val systemVersion: String,
    val manufacturer: String?,
    val deviceModel: String?,
    val appVersion: String,
    val sdkVersion: String?,
    val vendorId: String?,
    val cloudId: String?,
    val carrierId: String?,
    val timezone: String,
    val language: String,
    val advertisingId: String?,
    val geoPoint: GeoPoint?,
    val pushToken: String?,
    val deviceProperties: Map<String, Any>,
    val sessionProperties: Map<String, Any>,
    val createdInBackground: Boolean,
    val localTimestamp: Date,
    val ntpLocalTimestamp: Date?
) : RequestBody {

    /**
     * Each constructor parameter appears once under its own name. Nullable values such as userId
     * or advertisingId keep their keys with null values rather than being left out, so renaming a
     * key here changes what the server receives.
     */
    override fun toMap(): Map<String, Any?> =
        mapOf(
            "id" to id.toString(),
            "sessionId" to sessionId.toString(),
            "userId" to userId,
            "trackInstall" to trackInstall,
            "platform" to platform,
            "system" to system,
            "systemVersion" to systemVersion,
            "manufacturer" to manufacturer,
            "deviceModel" to deviceModel,
            "appVersion" to appVersion,
            "sdkVersion" to sdkVersion,
            "vendorId" to vendorId,
            "cloudId" to cloudId,
            "carrierId" to carrierId,
            "timezone" to timezone,
            "language" to language,
            "advertisingId" to advertisingId,
            "geoPoint" to geoPoint?.toMap(),
            "pushToken" to pushToken,
            "deviceProperties" to deviceProperties,
            "sessionProperties" to sessionProperties,
            "createdInBackground" to createdInBackground,
            "localTimestamp" to localTimestamp,
            "ntpLocalTimestamp" to ntpLocalTimestamp
        )
}
