package com.drabeza.faster.sdk.analytics.model.requests

import java.util.Date
import java.util.UUID

/**
 * Class which represents the request body for updating devices. This class represents the device
 * data.
 *
 * @property deviceId The device ID.
 * @property systemVersion The system version.
 * @property appVersion The app version.
 * @property sdkVersion The SDK version.
 * @property pushToken The push token.
 * @property cloudId The cloud ID.
 * @property carrierId The carrier ID.
 * @property timezone The timezone.
 * @property language The language.
 * @property deviceProperties The device properties.
 * @property localTimestamp The local timestamp.
 * @property ntpLocalTimestamp The NTP local timestamp.
 */
class UpdateDeviceRequestBody(
    val deviceId: UUID,
    val systemVersion: String,
    val appVersion: String,
    val sdkVersion: String? = null,
    val pushToken: String? = null,
    val cloudId: String? = null,
    val carrierId: String? = null,
    val timezone: String,
    val language: String,
    val deviceProperties: Map<String, Any> = emptyMap(),
    val localTimestamp: Date,
    val ntpLocalTimestamp: Date?
) : RequestBody {

    /**
     * Method to get the map object.
     * @return The map.
     */
    override fun toMap(): Map<String, Any?> =
        mapOf(
            "deviceId" to deviceId.toString(),
            "systemVersion" to systemVersion,
            "appVersion" to appVersion,
            "sdkVersion" to sdkVersion,
            "pushToken" to pushToken,
            "cloudId" to cloudId,
            "carrierId" to carrierId,
            "timezone" to timezone,
            "language" to language,
            "deviceProperties" to deviceProperties,
            "localTimestamp" to localTimestamp,
            "ntpLocalTimestamp" to ntpLocalTimestamp
        )
}
