package com.drabeza.faster.sdk.analytics.persistence

import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import com.squareup.moshi.Moshi

/**
 * Persists the current session and the times of its last checkpoint in INTERNAL storage.
 */
class SessionStore(
    storage: StorageService,
    moshi: Moshi
) {
    companion object {
        const val SESSION_KEY = "faster_session"
        const val CHECKPOINT_KEY = "faster_session_checkpoint"
        const val NTP_CHECKPOINT_KEY = "faster_session_ntp_checkpoint"
    }

    private val store = storage.take(StorageType.INTERNAL)

    private val sessionJsonAdapter = moshi.adapter(Session::class.java)

    var session: Session?
        get() = store.get<String>(SESSION_KEY)?.let { sessionJsonAdapter.fromJson(it) }
        set(value) = store.putOrRemove(SESSION_KEY, value?.let { sessionJsonAdapter.toJson(it) })

    /**
     * Local time of the last checkpoint, in epoch milliseconds
     */
    var checkpoint: Long?
        get() = store.get(CHECKPOINT_KEY)
        set(value) = store.putOrRemove(CHECKPOINT_KEY, value)

    /**
     * NTP time of the last checkpoint that had one, in epoch milliseconds
     */
    var ntpCheckpoint: Long?
        get() = store.get(NTP_CHECKPOINT_KEY)
        set(value) = store.putOrRemove(NTP_CHECKPOINT_KEY, value)

    private fun StorageService.Storage.putOrRemove(key: String, value: Any?) {
        if (value != null) put(key, value) else remove(key)
    }
}
