package com.drabeza.faster.sdk.util

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

/**
 * Keeps the elements put in it and hands them on to [dispatch] in order: at once when
 * [batchSize] are waiting, else [waitMillis] after the first of a batch was put.
 */
class DispatchBuffer<T>(
    private val dispatch: Dispatch<T>,
    private val batchSize: Int = 50,
    private val waitMillis: Long = 1000L
) {
    private val elements = mutableListOf<T>()

    private var pending: Job? = null

    @Synchronized fun put(element: T) {
        elements.add(element)
        when {
            elements.size >= batchSize -> flush()
            pending == null -> pending = launch {
                delay(waitMillis)
                flush()
            }
        }
    }

    @Synchronized private fun flush() {
        pending?.cancel()
        pending = null
        if (elements.isEmpty()) return

        val batch = elements.toList()
        elements.clear()
        dispatch.handle(batch)
    }
}
