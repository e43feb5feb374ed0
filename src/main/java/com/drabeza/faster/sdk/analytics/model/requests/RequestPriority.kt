package com.drabeza.faster.sdk.analytics.model.requests

/**
 * Declared from the most urgent to the least; a request older than its TTL is dropped unsent.
 */
enum class RequestPriority(val ttlInMillis: Long) {
    ESSENTIAL(30 * DAY),
    HIGH(7 * DAY),
    NORMAL(3 * DAY),
    LOW(DAY)
}

private const val DAY = 24 * 60 * 60 * 1000L
