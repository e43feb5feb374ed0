/*
 * Wraps the Faster analytics SDK for Unity. start configures and launches the SDK, and the
 * listener stores the started instance, which setUserId and logEvent then use. Until onStart has
 * run, faster is null, so both calls are silently skipped.
 */
package com.drabeza.playkids.voxel.plugins.faster

import android.content.Context

import com.drabeza.faster.sdk.Faster
import com.drabeza.faster.sdk.FasterListener
import com.drabeza.faster.sdk.configuration.FeatureConfiguration
import com.drabeza.playkids.voxel.plugins.UnityPlugin

import java.util.logging.Level

object FasterPlugin : UnityPlugin() {

    var faster: Faster? = null

    fun start(context: Context) {
        Faster.configure(
            feature = FeatureConfiguration(false)
        ).start(
            context = context,
            level = Level.ALL,
            // The started instance is delivered asynchronously through the listener
            listener = object : FasterListener {
                override fun onStart(faster: Faster) {
                    FasterPlugin.faster = faster
                }
            }
        )
    }

    fun setUserId(accountId: String) {
        faster?.analytics?.session?.updateUserId(accountId)
    }

    /**
     * Each parameter value is a JSON string that UnityGenericEventBuilder decodes into a typed
     * dimension.
     */
    fun logEvent(eventName: String, parameters: HashMap<String, String>, eventRevision: Int) {
        val fasterEvent = UnityGenericEventBuilder(
            eventName = eventName,
            parameters = parameters,
            eventRevision = eventRevision
        ).build()

        faster?.analytics?.event?.register(fasterEvent)
    }
}
