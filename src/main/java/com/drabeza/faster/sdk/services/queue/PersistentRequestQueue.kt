package com.drabeza.faster.sdk.services.queue

import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.Moshi

/**
 * The requests waiting for the server; they survive app restarts in [RequestQueueDbService].
 */
class PersistentRequestQueue(
    @Suppress("UNUSED_PARAMETER") storage: StorageService,
    @Suppress("UNUSED_PARAMETER") moshi: Moshi,
    private val db: RequestQueueDbService
) {

    /**
     * A queued request with the row that holds it
     */
    class QueuedRequest(val id: Long, val request: Request)

    fun add(request: Request) = db.insert(request)

    fun size(): Long = db.count()

    /**
     * The next request to send, without taking it out; a row that can't be read is dropped.
     */
    fun get(): QueuedRequest? {
        while (true) {
            val row = db.first() ?: return null
            row.request?.let { return QueuedRequest(row.id, it) }
            Log.warn("Dropping unreadable queued request ${row.id}")
            db.delete(row.id)
        }
    }

    fun remove(row: QueuedRequest) = db.delete(row.id)
}
