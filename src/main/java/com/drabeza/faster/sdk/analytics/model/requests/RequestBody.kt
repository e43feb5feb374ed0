package com.drabeza.faster.sdk.analytics.model.requests

/**
 * A request body, given as a map that the SDK's Moshi can write
 */
interface RequestBody {
    fun toMap(): Map<String, Any?>
}
