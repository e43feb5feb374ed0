package com.drabeza.faster.sdk.configuration

/**
 * @property sessionInactivity milliseconds without a checkpoint after which a session expires
 */
data class SessionConfiguration(val sessionInactivity: Long = 30 * 60 * 1000L)
