package com.drabeza.faster.sdk.configuration

/**
 * Timeouts are in seconds. baseUrl ends with a slash; request paths are appended to it.
 */
data class HttpConfiguration(
    val connectTimeout: Long,
    val readTimeout: Long,
    val writeTimeout: Long,
    val baseUrl: String = ""
)
