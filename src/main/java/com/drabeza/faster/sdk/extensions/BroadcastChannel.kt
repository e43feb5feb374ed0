/*
 * Lets a caller consume a broadcast channel through a callback: a coroutine feeds each item of a
 * new subscription to the block, and closing the returned handle ends that subscription.
 */
package com.drabeza.faster.sdk.extensions

import java.io.Closeable

import kotlin.coroutines.experimental.CoroutineContext

import kotlinx.coroutines.experimental.DefaultDispatcher
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.channels.BroadcastChannel

fun <T> BroadcastChannel<T>.subscribe(block: (T) -> Unit, coroutineContext: CoroutineContext = DefaultDispatcher): Closeable {
    val channel = openSubscription()

    launch(coroutineContext) {
        try {
            for (x in channel) {
                block(x)
            }
        } finally {
            // Runs even when the block throws, so the subscription is released and not left open.
            channel.cancel()
        }
    }

    return channel
}
