package com.drabeza.faster.sdk

import android.content.Context
import com.drabeza.faster.sdk.analytics.FasterAnalytics
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.configuration.FasterConfiguration
import com.drabeza.faster.sdk.configuration.FeatureConfiguration
import com.drabeza.faster.sdk.configuration.SessionConfiguration
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.util.Log
import java.util.logging.Level
import kotlinx.coroutines.experimental.launch

/**
 * Entry point of the Faster SDK, holding the analytics created on start
 *
 * @property instance a instance of object creation after a successful start
 * @property presetConfiguration a temporary configuration of settings for use during startup
 */
@Suppress("MemberVisibilityCanBePrivate")
class Faster private constructor(
        @JvmField
        val analytics: FasterAnalytics
) {

    companion object {
        private var instance: Faster? = null
        private var presetConfiguration: FasterConfiguration? = null

        /**
         * This method is used to configure the session and feature behavior's
         *
         * @param session settings related to session dispatcher
         * @param feature feature behavior settings
         * @return instance companion object
         */
        @JvmStatic
        fun configure(
                session: SessionConfiguration = SessionConfiguration(),
                feature: FeatureConfiguration = FeatureConfiguration()
        ): Companion {
            // Only read when start creates the instance, so configure must be called before the
            // first successful start to take effect.
            presetConfiguration = FasterConfiguration(
                    session = session,
                    feature = feature
            )

            // Returning Companion lets the call chain into start.
            return this
        }

        /**
         * Used to start the Faster SDK and enable its tracking and configuration settings
         *
         * @param context a generic reference to this application component
         * @param trackInstall if true, enable track install dispatcher
         * @param level how detail the logs should be
         * @return always a non-null instance
         */
        @JvmStatic
        suspend fun start(
                context: Context,
                trackInstall: Boolean = true,
                level: Level = Level.OFF
        ): Faster {
            if (instance == null) {
                // instance is assigned only when startup succeeds; on failure it stays null, so a
                // later call retries the whole startup.
                instance = try {
                    // Sets the Faster SDK logging level
                    Log.configuration.level = level
                    Log.info("Starting Faster SDK...")

                    // The application context outlives any single component, so the service does
                    // not keep the caller's component alive.
                    val applicationContext = context.applicationContext
                    val lifecycleService = LifecycleService.getInstance()
                    val analyticsService = AnalyticsService(
                            context = applicationContext,
                            lifecycleService = lifecycleService,
                            presetConfiguration = presetConfiguration
                    )

                    // Start SDK services
                    analyticsService.init(trackInstall)

                    val analytics = FasterAnalytics(analyticsService)
                    val faster = Faster(analytics)

                    Log.info("Faster SDK started")
                    faster
                } catch (e: Exception) {
                    Log.error("Error while starting Faster SDK...", e)
                    null
                }
            }

            // Throws NullPointerException when the start above failed and left instance null, so
            // callers must expect an exception rather than a null result.
            return instance!!
        }

        /**
         * Used to asynchronously start the Faster SDK and enable it’s tracking and configuration features
         *
         * @param context a generic reference to this application component
         * @param trackInstall if true, enable track install dispatcher
         * @param level how detail the logs should be
         */
        @JvmStatic
        fun start(
                context: Context,
                trackInstall: Boolean = true,
                level: Level = Level.OFF,
                listener: FasterListener
        ) {
            // Returns immediately; the listener is invoked later from inside this coroutine
            // context, not on the caller's thread.
            launch(AnalyticsService.fasterCoroutineContext) {
                try {
                    val faster = start(
                            context = context,
                            trackInstall = trackInstall,
                            level = level
                    )
                    listener.onStart(faster)
                } catch (e: Throwable) {
                    // Catches Throwable, which also covers the NullPointerException thrown by the
                    // suspend start after a failed startup.
                    e.printStackTrace()
                    listener.onFailure(e)
                }
            }
        }
    }
}
