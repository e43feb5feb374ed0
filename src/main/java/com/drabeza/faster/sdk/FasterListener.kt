package com.drabeza.faster.sdk

/**
 * Receives the result of an asynchronous [Faster.start]
 */
interface FasterListener {
    fun onStart(faster: Faster)

    /**
     * Called instead of [onStart] when the startup failed; the failure is already logged.
     */
    fun onFailure(throwable: Throwable) {}
}
