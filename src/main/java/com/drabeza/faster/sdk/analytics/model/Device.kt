/*
 * Models a device as the analytics code holds it: its id plus the same fields that DeviceData
 * carries, in the same order.
 */
package com.drabeza.faster.sdk.analytics.model

import java.util.UUID

/**
 * A device: its id with the fields of [DeviceData]
 */
data class Device(
    val id: UUID,
    val platform: String,
    val system: String,
    val systemVersion: String,
    val manufacturer: String?,
    val deviceModel: String?,
    val appVersion: String,
    val sdkVersion: String?,
    val vendorId: String?,
    val advertisingId: String?,
    val cloudId: String?,
    val carrierId: String?,
    val timezone: String,
    val language: String,
    val pushToken: String?,
    val properties: Map<String, Any>
) {
    /**
     * Copies every field of data in declaration order, so a Device can be rebuilt from a
     * DeviceData plus an id; a field added to one class must be added to both constructors.
     */
    constructor(id: UUID, data: DeviceData) : this(
        id, data.platform, data.system, data.systemVersion, data.manufacturer, data.deviceModel,
        data.appVersion, data.sdkVersion, data.vendorId, data.advertisingId, data.cloudId,
        data.carrierId, data.timezone, data.language, data.pushToken, data.properties
    )
}
