package com.drabeza.faster.sdk.util

/**
 * Receives the batches of a [DispatchBuffer]
 */
interface Dispatch<T> {
    fun handle(elements: List<T>)
}
