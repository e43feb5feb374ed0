/*
 * Latitude and longitude that request bodies nest as a two-key map.
 */
package com.drabeza.faster.sdk.analytics.model

data class GeoPoint(val latitude: Double, val longitude: Double) {
    fun toMap(): Map<String, Any?> = mapOf("latitude" to latitude, "longitude" to longitude)
}
