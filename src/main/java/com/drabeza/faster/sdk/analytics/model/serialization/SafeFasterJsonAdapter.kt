package com.drabeza.faster.sdk.analytics.model.serialization

import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * Wraps a [JsonAdapter] and returns null upon any [Throwable] thrown during
 * deserialization, logging the failure.
 */
class SafeFasterJsonAdapter<T>(
    private val delegate: JsonAdapter<T>
) : JsonAdapter<T>() {

    /**
     * Only reading is guarded; anything the delegate throws while writing still reaches the
     * caller.
     */
    override fun toJson(writer: JsonWriter, value: T?) {
        delegate.toJson(writer, value)
    }

    override fun fromJson(reader: JsonReader): T? {
        return try {
            delegate.fromJson(reader)
        } catch (throwable: Throwable) {
            // Every Throwable, not only JSON format errors, is logged and turned into a null
            // result.
            Log.warn("Failed to deserialize object, returning null: ${throwable.message}", throwable)
            null
        }
    }
}
