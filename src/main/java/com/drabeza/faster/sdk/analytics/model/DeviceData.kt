/*
 * Holds a device's fields without its id; pushToken defaults to null and properties to an empty
 * map.
 */
package com.drabeza.faster.sdk.analytics.model

/**
 * What is stored and sent of a device, without its id
 */
data class DeviceData(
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
    val pushToken: String? = null,
    val properties: Map<String, Any> = emptyMap()
) {
    /**
     * Keeps every field of device except its id, the reverse of Device's (id, data) constructor.
     */
    constructor(device: Device) : this(
        device.platform, device.system, device.systemVersion, device.manufacturer, device.deviceModel,
        device.appVersion, device.sdkVersion, device.vendorId, device.advertisingId, device.cloudId,
        device.carrierId, device.timezone, device.language, device.pushToken, device.properties
    )
}
