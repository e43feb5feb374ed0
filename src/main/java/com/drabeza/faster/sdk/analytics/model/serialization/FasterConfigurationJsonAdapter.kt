package com.drabeza.faster.sdk.analytics.model.serialization

import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.configuration.SessionConfiguration
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Class which represents the SDK configuration adapter.
 */
class FasterConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<FasterConfiguration>() {

    /**
     * The JSON adapter for session data.
     */
    private val sessionConfigurationJsonAdapter: JsonAdapter<SessionConfiguration> =
        moshi.adapter(SessionConfiguration::class.java)

    /**
     * Method to translate the SDK configuration into JSON.
     * @param writer The JSON object writer.
     * @param value The SDK configuration.
     */
    override fun toJson(writer: JsonWriter, value: FasterConfiguration?) {
        if (value == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        writer.name("session")
        sessionConfigurationJsonAdapter.toJson(writer, value.session)
        writer.endObject()
    }

    /**
     * Method to translate from JSON into SDK configuration.
     * @param reader The JSON object reader.
     * @return The SDK configuration.
     */
    override fun fromJson(reader: JsonReader): FasterConfiguration {
        var sessionConfiguration: SessionConfiguration? = null

        // The object is read as a stream so the session adapter can read its own value straight
        // from the reader.
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown names are skipped, so extra keys in stored or remote JSON do not break
            // parsing.
            when (reader.nextName()) {
                "session" -> sessionConfiguration = sessionConfigurationJsonAdapter.fromJson(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // If the session key is missing or null, the default SessionConfiguration is used instead
        // of failing.
        return FasterConfiguration(
            session = sessionConfiguration ?: SessionConfiguration()
        )
    }
}
