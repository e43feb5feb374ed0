package com.drabeza.faster.sdk.analytics.model.serialization

import com.drabeza.faster.sdk.configuration.HttpConfiguration
import com.drabeza.faster.sdk.extensions.field
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Class which represents the HTTP JSON adapter.
 */
class HttpConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<HttpConfiguration>() {
    /**
     * The JSON adapter for the map.
     */
    private val mapAdapter = moshi.adapter(Map::class.java) as JsonAdapter<Map<String, Any>>

    /**
     * Method to write the HTTP configuration data into JSON.
     * @param writer The JSON writer.
     * @param value The HTTP configuration object.
     */
    override fun toJson(writer: JsonWriter, value: HttpConfiguration?) {
        if (value == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        writer.field("connectTimeout", value.connectTimeout)
        writer.field("readTimeout", value.readTimeout)
        writer.field("writeTimeout", value.writeTimeout)
        writer.endObject()
    }

    /**
     * Method to parse the JSON and return the HTTP configuration.
     * @param reader The JSON reader.
     * @return The HTTP configuration.
     */
    override fun fromJson(reader: JsonReader): HttpConfiguration {
        // A JSON null here throws rather than returning null.
        val map = mapAdapter.fromJson(reader)!!

        // Moshi's map adapter reads JSON numbers as Double, so they are taken as Number and
        // truncated. For example, 30000.0 becomes 30000 and 1500.9 becomes 1500. A missing or null
        // key throws.
        val connectTimeout = (map["connectTimeout"] as Number).toLong()
        val readTimeout = (map["readTimeout"] as Number).toLong()
        val writeTimeout = (map["writeTimeout"] as Number).toLong()

        return HttpConfiguration(
            connectTimeout = connectTimeout,
            readTimeout = readTimeout,
            writeTimeout = writeTimeout
        )
    }
}
