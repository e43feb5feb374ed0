package com.drabeza.faster.sdk.services.cloud

import android.content.Context
import com.drabeza.faster.sdk.configuration.FeatureConfiguration
import com.drabeza.faster.sdk.services.storage.StorageService
import com.drabeza.faster.sdk.services.storage.StorageType
import java.util.UUID

/**
 * Gives the device's cloud id when the feature is on: made on first use and kept in EXTERNAL
 * storage, so it outlives the app's own data.
 */
class CloudService(
    @Suppress("UNUSED_PARAMETER") context: Context,
    private val feature: FeatureConfiguration,
    private val storage: StorageService
) {

    fun getCloudId(): String? {
        if (!feature.cloudIdEnabled) return null

        val external = storage.take(StorageType.EXTERNAL)
        return external.get<String>(CLOUD_ID_KEY)
            ?: UUID.randomUUID().toString().also { external.put(CLOUD_ID_KEY, it) }
    }

    companion object {
        const val CLOUD_ID_KEY = "faster_cloud_id"
    }
}
