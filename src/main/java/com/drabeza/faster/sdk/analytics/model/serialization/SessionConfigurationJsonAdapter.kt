/*
 * Converts a SessionConfiguration to and from a one-field JSON object: writing emits
 * sessionInactivity directly, while reading parses the whole object into a map and takes the value
 * from it.
 */
package com.drabeza.faster.sdk.analytics.model.serialization

import com.drabeza.faster.sdk.configuration.SessionConfiguration
import com.drabeza.faster.sdk.extensions.field
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SessionConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<SessionConfiguration>() {
    private val mapAdapter = moshi.adapter<Map<String, Any>>(Map::class.java)

    override fun toJson(writer: JsonWriter, value: SessionConfiguration?) {
        if (value == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        writer.field("sessionInactivity", value.sessionInactivity)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): SessionConfiguration {
        val json = mapAdapter.fromJson(reader)!!
        // Cast to Number rather than Long, since the map parser does not keep integer types; a
        // missing key makes the cast throw.
        val sessionInactivity = (json["sessionInactivity"] as Number).toLong()
        return SessionConfiguration(sessionInactivity)
    }
}
