/*
 * Builds a Faster event from Unity parameters. Each parameter value is a JSON object with type and
 * data fields, which is decoded and added as a dimension of the matching type.
 */
package com.drabeza.playkids.voxel.plugins.faster

import com.google.gson.Gson
import com.drabeza.faster.sdk.analytics.builders.event.EventBuilder
import com.drabeza.playkids.voxel.plugins.faster.UnityEncodedPrimitiveData.PrimitiveType

class UnityGenericEventBuilder(
    eventName: String,
    parameters: HashMap<String, String>,
    eventRevision: Int
) : EventBuilder(eventName, eventRevision) {

    init {
        parameters.forEach { (key, value) ->
            val encodedPrimitiveData = Gson().fromJson(value, UnityEncodedPrimitiveData::class.java)

            when (encodedPrimitiveData.getPrimitiveType()) {
                PrimitiveType.String -> dimension(key, encodedPrimitiveData.getDataAsString())
                PrimitiveType.Bool -> dimension(key, encodedPrimitiveData.getDataAsBoolean())
                PrimitiveType.Number -> dimension(key, encodedPrimitiveData.getDataAsNumber())
                // A type name that is not recognised falls back to the raw JSON string as the
                // dimension value.
                PrimitiveType.Unknown -> dimension(key, value)
            }
        }
    }
}
