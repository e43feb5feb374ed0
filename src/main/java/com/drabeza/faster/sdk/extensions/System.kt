package com.drabeza.faster.sdk.extensions

import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun systemCurrentTime(): Long = System.currentTimeMillis()

fun systemCurrentDate(): Date = Date(systemCurrentTime())

/**
 * The language as a BCP 47 tag, for example "en-US"
 */
fun systemLanguage(): String = Locale.getDefault().toLanguageTag()

/**
 * The time zone's id, for example "America/Sao_Paulo"
 */
fun systemTimezone(): String = TimeZone.getDefault().id
