package com.drabeza.faster.sdk.analytics.model.serialization

import com.drabeza.faster.sdk.analytics.model.requests.HttpMethod
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.extensions.field
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

/**
 * Class which represents the request JSON adapter.
 */
class RequestJsonAdapter(moshi: Moshi) : JsonAdapter<Request>() {
    /**
     * The map adapter.
     */
    private val mapAdapter = moshi.adapter(Map::class.java) as JsonAdapter<Map<String, Any?>>

    /**
     * Method used to write request data into a JSON object.
     * @param writer The JSON writer.
     * @param value The request data.
     */
    override fun toJson(writer: JsonWriter, value: Request?) {
        if (value == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        writer.field("method", value.method.name)
        writer.field("path", value.path)

        // The body key is written only when a body exists. When reading, an absent key casts to
        // null.
        value.body?.let {
            writer.name("body")
            mapAdapter.toJson(writer, it)
        }

        writer.field("priority", value.priority.name)
        // createdAt is stored as epoch milliseconds, a plain number, not through DateJsonAdapter.
        writer.field("createdAt", value.createdAt.time)
        writer.endObject()
    }

    /**
     * Method to translate the JSON info into the request data.
     * @param reader The JSON reader.
     * @return The request data.
     */
    override fun fromJson(reader: JsonReader): Request? {
        var request: Request? = null
        // Unlike the other adapters, a JSON null gives a null Request instead of throwing.
        val map = mapAdapter.fromJson(reader)

        if (map != null) {
            // valueOf throws for any name not in the enum. Writing uses .name, so values written
            // here read back unchanged.
            val httpMethod = HttpMethod.valueOf(map["method"] as String)
            val path = map["path"] as String
            val body = map["body"] as Map<String, Any>?
            val priority = RequestPriority.valueOf(map["priority"] as String)
            // The number comes back as Double, so it is turned back into milliseconds. For
            // example, 1234.0 gives Date(1234).
            val createdAt = Date((map["createdAt"] as Number).toLong())

            request = Request(
                method = httpMethod,
                path = path,
                body = body,
                priority = priority,
                createdAt = createdAt
            )
        }

        return request
    }
}
