/*
 * Converts DeviceData to and from a JSON object for Moshi. Writing emits each scalar field by name
 * in a fixed order and hands the nested properties map to a map adapter obtained once from the
 * Moshi instance. Reading first parses the whole object into a generic map with that same adapter.
 * It then casts each key to its expected type and passes the results to the DeviceData
 * constructor, so key order in the input does not matter.
 */
package com.drabeza.faster.sdk.analytics.model.serialization

import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.drabeza.faster.sdk.extensions.field
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Class which represents the device data JSON adapter.
 */
class DeviceDataJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceData>() {
    /**
     * The JSON adapter for the map.
     */
    private val mapAdapter = moshi.adapter(Map::class.java) as JsonAdapter<Map<String, Any>>

    /**
     * Conversion to JSON object.
     * @param writer The JSON writer.
     * @param value The device data.
     */
    override fun toJson(writer: JsonWriter, value: DeviceData?) {
        // A null device is written as JSON null, and no object is opened.
        if (value == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        writer.field("platform", value.platform)
        writer.field("system", value.system)
        writer.field("systemVersion", value.systemVersion)
        writer.field("manufacturer", value.manufacturer)
        writer.field("deviceModel", value.deviceModel)
        writer.field("appVersion", value.appVersion)
        writer.field("sdkVersion", value.sdkVersion)
        writer.field("vendorId", value.vendorId)
        writer.field("advertisingId", value.advertisingId)
        writer.field("cloudId", value.cloudId)
        writer.field("carrierId", value.carrierId)
        writer.field("timezone", value.timezone)

        writer.field("language", value.language)
        writer.field("pushToken", value.pushToken)
        // The name must be written before delegating, so the map adapter's output becomes the
        // value of "properties" nested inside this object.
        writer.name("properties")
        mapAdapter.toJson(writer, value.properties)
        writer.endObject()
    }

    /**
     * Conversion from JSON object.
     * @param reader The JSON reader.
     * @return The device data.
     */
    override fun fromJson(reader: JsonReader): DeviceData {
        // The next value must be a JSON object; a JSON null fails the non-null assertion.
        val map = mapAdapter.fromJson(reader)!!

        // Required keys use non-null casts, which throw if the key is missing, null or not a
        // string.
        val platform = map["platform"] as String
        val system = map["system"] as String
        val systemVersion = map["systemVersion"] as String
        // Nullable casts turn an absent key or a JSON null into null, but still throw on a
        // non-string value.
        val manufacturer = map["manufacturer"] as String?
        val deviceModel = map["deviceModel"] as String?
        val appVersion = map["appVersion"] as String
        val sdkVersion = map["sdkVersion"] as String?
        val vendorId = map["vendorId"] as String?
        val advertisingId = map["advertisingId"] as String?
        val cloudId = map["cloudId"] as String?
        val carrierId = map["carrierId"] as String?
        val timezone = map["timezone"] as String
        val language = map["language"] as String
        val pushToken = map["pushToken"] as String?
        val properties = map["properties"] as Map<String, Any>

        // Named arguments keep construction correct even though fields are written in a different
        // order.
        return DeviceData(
            platform = platform,
            system = system,
            systemVersion = systemVersion,
            manufacturer = manufacturer,
            deviceModel = deviceModel,
            appVersion = appVersion,
            sdkVersion = sdkVersion,
            vendorId = vendorId,
            advertisingId = advertisingId,
            pushToken = pushToken,
            cloudId = cloudId,
            carrierId = carrierId,
            timezone = timezone,
            language = language,
            properties = properties
        )
    }
}
