/*
 * Keeps a stable device UUID and optional device data in storage. The id is resolved once at
 * construction from shared, internal or external storage, or newly generated, and then written
 * back to all three. Device data lives only in internal storage, is loaded in init, and is
 * persisted on every assignment. device combines the two only while data is set.
 */
package com.drabeza.faster.sdk.analytics.persistence

import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.Moshi
import java.util.UUID

/**
 * It's responsible for persisting device data on storage.
 */
class DeviceStore(
    private val storage: StorageService,
    moshi: Moshi
) {
    companion object {
        /**
         * Device id key
         */
        const val DEVICE_ID_KEY = "faster_device_id"

        /**
         * Device data key
         */
        const val DEVICE_DATA_KEY = "faster_device_data"
    }

    /**
     * Device data JSON adapter
     */
    private val deviceJsonAdapter = moshi.adapter(DeviceData::class.java)

    /**
     * The device id, written back to every storage type
     */
    val id: UUID = run {
        // The first storage that holds an id wins, checked in the order shared, internal,
        // external.
        val deviceId = storage.take(StorageType.SHARED).get<String>(DEVICE_ID_KEY)
            ?: storage.take(StorageType.INTERNAL).get(DEVICE_ID_KEY)
            ?: storage.take(StorageType.EXTERNAL).get<String>(DEVICE_ID_KEY)

        (deviceId?.let { UUID.fromString(it) } ?: UUID.randomUUID()).also {
            // Rewriting the id to every storage on each start restores it in any storage that lost
            // it.
            storage.take(StorageType.SHARED).put(DEVICE_ID_KEY, it.toString())
            storage.take(StorageType.INTERNAL).put(DEVICE_ID_KEY, it.toString())
            storage.take(StorageType.EXTERNAL).put(DEVICE_ID_KEY, it.toString())
        }
    }

    /**
     * Device data
     */
    var data: DeviceData? = null
        set(value) {
            field = value
            if (value != null) {
                storage.take(StorageType.INTERNAL).put(DEVICE_DATA_KEY, deviceJsonAdapter.toJson(value))
            } else {
                storage.take(StorageType.INTERNAL).remove(DEVICE_DATA_KEY)
            }
        }

    /**
     * Kotlin runs this after id and deviceJsonAdapter are set, in declaration order. Assigning
     * data here writes the loaded JSON back, or removes the key if fromJson yields null.
     */
    init {
        storage.take(StorageType.INTERNAL).get<String>(DEVICE_DATA_KEY)?.let { data = deviceJsonAdapter.fromJson(it) }
        Log.config("Service loaded: Device")
    }

    /**
     * Gets the current device
     * @return The [Device] or null
     */
    val device: Device? get() {
        return data?.let { Device(id, it) }
    }
}
