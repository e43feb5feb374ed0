package com.drabeza.faster.sdk.configuration

import android.content.Context
import com.drabeza.faster.sdk.extensions.metadata

/**
 * The application's key and secret on the analytics server, read from the manifest's meta-data
 * com.drabeza.faster.sdk.applicationKey and com.drabeza.faster.sdk.secret
 */
class FasterCredentials private constructor(val applicationKey: String, val secret: String) {

    companion object {
        private var instance: FasterCredentials? = null

        @Synchronized fun getInstance(context: Context): FasterCredentials {
            instance = instance ?: FasterCredentials(
                    metadata(context, "applicationKey").orEmpty(),
                    metadata(context, "secret").orEmpty()
            )
            return instance!!
        }
    }
}
