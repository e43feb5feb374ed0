package com.drabeza.playkids.voxel.plugins

import android.app.Activity
import com.drabeza.playkids.voxel.base.PlaykidsCraftyLandsApplication

/**
 * Base of the plugins that the game's scripts call
 */
open class UnityPlugin {
    /**
     * The app's current activity, as the Application tracks it
     */
    val activity: Activity?
        get() = PlaykidsCraftyLandsApplication.currentActivity
}
