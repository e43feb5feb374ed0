package com.drabeza.faster.sdk.analytics.model.serialization

import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.configuration.HttpConfiguration
import com.drabeza.faster.sdk.configuration.SessionConfiguration
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type
import java.util.Date

/**
 * Class used as the JSON adapter factory.
 */
class FasterJsonAdapterFactory : JsonAdapter.Factory {

    /**
     * Method to create the JSON adapter based on native type.
     *
     * @param type The object request type.
     * @param annotations The annotations.
     * @param moshi The Moshi object.
     * @return The serialized JSON adapter.
     */
    override fun create(
        type: Type,
        annotations: Set<Annotation>,
        moshi: Moshi
    ): JsonAdapter<*>? {
        // Only unannotated requests are handled. Qualified types are left to other factories.
        if (annotations.isNotEmpty()) {
            return null
        }

        val rawType = Types.getRawType(type)
        // Enums are left to Moshi's built-in handling.
        if (rawType.isEnum) {
            return null
        }

        // Matching is on the exact raw class, so subclasses of these types are not picked up here.
        val adapter: JsonAdapter<*>? = when (rawType) {
            FasterConfiguration::class.java -> FasterConfigurationJsonAdapter(moshi)
            HttpConfiguration::class.java -> HttpConfigurationJsonAdapter(moshi)
            SessionConfiguration::class.java -> SessionConfigurationJsonAdapter(moshi)

            DeviceData::class.java -> DeviceDataJsonAdapter(moshi)
            Session::class.java -> SessionJsonAdapter(moshi)

            Request::class.java -> RequestJsonAdapter(moshi)
            Date::class.java -> DateJsonAdapter()

            else -> null
        }

        // Every adapter made here is wrapped in SafeFasterJsonAdapter. Returning null lets Moshi
        // try the next factory.
        return adapter?.let { SafeFasterJsonAdapter(it) }
    }
}
