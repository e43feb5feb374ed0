/*
 * Serializes a Session to a JSON object and rebuilds it from one, with dates stored as epoch
 * milliseconds and the optional geoPoint as a nested latitude/longitude object. Writing streams
 * fields in order and omits null timestamps and a null geoPoint. Reading parses the whole object
 * into a map, then casts each entry, defaulting a missing start time to the current date and
 * missing flags to false.
 */
package com.drabeza.faster.sdk.analytics.model.serialization

import com.drabeza.faster.sdk.analytics.model.GeoPoint
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.extensions.field
import com.drabeza.faster.sdk.extensions.systemCurrentDate
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date
import java.util.UUID

class SessionJsonAdapter(moshi: Moshi) : JsonAdapter<Session>() {
    private val mapAdapter = moshi.adapter<Map<String, Any>>(Map::class.java)

    override fun toJson(writer: JsonWriter, value: Session?) {
        if (value == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        writer.field("id", value.id)
        writer.field("userId", value.userId)
        writer.field("createdInBackground", value.createdInBackground)
        value.geoPoint?.let { geoPoint ->
            writer.name("geoPoint")
            writer.beginObject()
            writer.field("latitude", geoPoint.latitude)
            writer.field("longitude", geoPoint.longitude)
            writer.endObject()
        }
        writer.name("properties")
        // Properties go through the untyped map adapter, so their values must be types that
        // adapter can write.
        mapAdapter.toJson(writer, value.properties)
        writer.field("startedAt", value.startedAt.time)
        // Null timestamps are left out rather than written as JSON null; fromJson turns the
        // missing key back into null.
        value.ntpStartedAt?.let { writer.field("ntpStartedAt", it.time) }
        value.updatedAt?.let { writer.field("updatedAt", it.time) }
        value.ntpUpdatedAt?.let { writer.field("ntpUpdatedAt", it.time) }
        writer.field("closed", value.closed)
        writer.field("remotelyPersisted", value.remotelyPersisted)
        writer.endObject()
    }

    override fun fromJson(reader: JsonReader): Session {
        // The non-null assertion throws on a JSON null, as do the non-optional casts below on
        // missing or mistyped keys.
        val json = mapAdapter.fromJson(reader)!!
        val geoPointJson = json["geoPoint"] as Map<String, Any>?
        val startedAtJson = json["startedAt"] as Number?
        val ntpStartedAtJson = json["ntpStartedAt"] as Number?
        val updatedAtJson = json["updatedAt"] as Number?
        val ntpUpdatedAtJson = json["ntpUpdatedAt"] as Number?
        val closedJson = json["closed"] as Boolean?
        val remotelyPersistedJson = json["remotelyPersisted"] as Boolean?

        val id = UUID.fromString(json["id"] as String)
        val userId = json["userId"] as String?
        val createdInBackground = json["createdInBackground"] as Boolean
        val geoPoint = geoPointJson?.let { mapData ->
            val latitude = (mapData["latitude"] as Number).toDouble()
            val longitude = (mapData["longitude"] as Number).toDouble()
            GeoPoint(latitude, longitude)
        }
        val properties = json["properties"] as Map<String, Any>

        // Map numbers arrive as Double, so each is converted with toLong; for example, 1.5E12
        // becomes Date(1500000000000). A missing startedAt falls back to systemCurrentDate().
        val startedAt = startedAtJson?.let { Date(it.toLong()) } ?: systemCurrentDate()
        val ntpStartedAt = ntpStartedAtJson?.let { Date(it.toLong()) }
        val updatedAt = updatedAtJson?.let { Date(it.toLong()) }
        val ntpUpdatedAt = ntpUpdatedAtJson?.let { Date(it.toLong()) }
        // Missing flags default to false instead of failing, unlike createdInBackground, which
        // must be present.
        val closed = closedJson ?: false
        val remotelyPersisted = remotelyPersistedJson ?: false

        return Session(id, userId, geoPoint, properties, createdInBackground, startedAt, ntpStartedAt, updatedAt, ntpUpdatedAt, closed, remotelyPersisted)
    }
}
