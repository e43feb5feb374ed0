package com.drabeza.faster.sdk.util

import java.util.logging.Level

/**
 * The SDK's log, under one tag: a message is written when its level is at least
 * [Configuration.level]; OFF writes nothing.
 */
object Log {
    private const val TAG = "Faster"

    class Configuration(var level: Level = Level.OFF)

    @JvmField
    val configuration = Configuration()

    fun error(message: String, throwable: Throwable? = null) = log(Level.SEVERE, message, throwable)

    fun warn(message: String, throwable: Throwable? = null) = log(Level.WARNING, message, throwable)

    fun info(message: String) = log(Level.INFO, message)

    fun config(message: String) = log(Level.CONFIG, message)

    fun debug(message: String) = log(Level.FINE, message)

    private fun log(level: Level, message: String, throwable: Throwable? = null) {
        val threshold = configuration.level
        if (threshold == Level.OFF || level.intValue() < threshold.intValue()) return

        when (level) {
            Level.SEVERE -> android.util.Log.e(TAG, message, throwable)
            Level.WARNING -> android.util.Log.w(TAG, message, throwable)
            Level.INFO -> android.util.Log.i(TAG, message)
            else -> android.util.Log.d(TAG, message)
        }
    }
}
