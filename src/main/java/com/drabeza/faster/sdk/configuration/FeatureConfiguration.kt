package com.drabeza.faster.sdk.configuration

/**
 * @property cloudIdEnabled whether the device gets a cloud id
 */
data class FeatureConfiguration(val cloudIdEnabled: Boolean = true)
