/*
 * Keeps one process-wide holder of the SDK's settings. The first getInstance call builds it and
 * reads the base URL from the manifest once; later calls only replace the preset when they pass
 * one. session() and feature() read the preset each time they are called, so a new preset takes
 * effect on the next call. http() always uses 30-second timeouts with that base URL.
 */
package com.drabeza.faster.sdk.services.configuration

import android.content.Context
import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.configuration.FeatureConfiguration
import com.drabeza.faster.sdk.configuration.HttpConfiguration
import com.drabeza.faster.sdk.configuration.SessionConfiguration
import com.drabeza.faster.sdk.extensions.metadata
import com.drabeza.faster.sdk.util.Log

/**
 * The SDK's settings: the preset given to Faster.configure, else defaults; the server's base URL
 * comes from the manifest's meta-data com.drabeza.faster.sdk.baseUrl.
 */
class ConfigurationService private constructor(context: Context) {

    private var preset: FasterConfiguration? = null

    /**
     * Read once at construction; a missing entry becomes an empty string.
     */
    private val baseUrl = metadata(context, "baseUrl").orEmpty()

    init {
        Log.config("Service loaded: Configuration")
    }

    fun session(): SessionConfiguration = preset?.session ?: SessionConfiguration()

    fun feature(): FeatureConfiguration = preset?.feature ?: FeatureConfiguration()

    fun http(): HttpConfiguration = HttpConfiguration(
            connectTimeout = TIMEOUT_SECONDS,
            readTimeout = TIMEOUT_SECONDS,
            writeTimeout = TIMEOUT_SECONDS,
            baseUrl = baseUrl
    )

    companion object {
        private const val TIMEOUT_SECONDS = 30L

        private var instance: ConfigurationService? = null

        /**
         * A preset replaces the one kept; without one, the kept preset stays.
         */
        @Synchronized fun getInstance(context: Context, preset: FasterConfiguration? = null): ConfigurationService {
            instance = (instance ?: ConfigurationService(context)).apply {
                // A null preset leaves the kept one in place, so callers may omit it after
                // configuring.
                preset?.let { this.preset = it }
            }
            return instance!!
        }
    }
}
