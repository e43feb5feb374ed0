/*
 * Writes a named JSON member where a null value becomes an explicit JSON null, so the name is
 * never dropped; UUIDs are written as their string form.
 */
package com.drabeza.faster.sdk.extensions

import com.squareup.moshi.JsonWriter

import java.util.UUID

internal fun JsonWriter.field(name: String, value: Boolean?) {
    name(name)
    value?.let { value(it) } ?: nullValue()
}

internal fun JsonWriter.field(name: String, value: Number?) {
    name(name)
    value?.let { value(it) } ?: nullValue()
}

internal fun JsonWriter.field(name: String, value: String?) {
    name(name)
    value?.let { value(it) } ?: nullValue()
}

internal fun JsonWriter.field(name: String, value: UUID?) {
    name(name)
    value?.toString()?.let { value(it) } ?: nullValue()
}
