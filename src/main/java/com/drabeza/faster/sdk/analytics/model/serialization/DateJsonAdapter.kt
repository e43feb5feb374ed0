package com.drabeza.faster.sdk.analytics.model.serialization

import android.annotation.SuppressLint
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Class used to format dates.
 */
class DateJsonAdapter : JsonAdapter<Date>() {

    /**
     * Method used to write a date in JSON format.
     * @param writer the writer instance.
     * @param value The date object.
     */
    override fun toJson(writer: JsonWriter, value: Date?) {
        if (value == null) {
            writer.nullValue()
        } else {
            // Dates are always written as text, for example "2020-01-31T12:00:00.000Z".
            // Milliseconds are kept, so parsing gives back the same instant.
            writer.value(synchronized(FORMATTER) { FORMATTER.format(value) })
        }
    }

    /**
     * method used to get the JSON format date string.
     * @param reader The format string from JSON.
     * @return The Date object.
     */
    override fun fromJson(reader: JsonReader): Date =
        synchronized(FORMATTER) { FORMATTER.parse(reader.nextString()) }

    /**
     * Class which holds the data formats.
     */
    companion object {
        /**
         * The fixed formatter. SimpleDateFormat is not thread-safe: use it while holding its lock.
         */
        @SuppressLint("SimpleDateFormat")
        val FORMATTER = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // The pattern ends in a literal 'Z', so the formatter must run in UTC. Without this,
            // the device's local time would be written while still labelled as UTC.
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
