/*
 * Groups session and feature settings, each built with its own defaults.
 */
package com.drabeza.faster.sdk.configuration

data class FasterConfiguration(
    val session: SessionConfiguration = SessionConfiguration(),
    val feature: FeatureConfiguration = FeatureConfiguration()
)
