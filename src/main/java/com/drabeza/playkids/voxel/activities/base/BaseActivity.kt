package com.drabeza.playkids.voxel.activities.base

import android.app.Activity
import com.drabeza.playkids.ActivityLifecycleHandler

/**
 * Base of the app's activities: tells [ActivityLifecycleHandler] of each resume and stop.
 */
open class BaseActivity : Activity() {

    override fun onResume() {
        super.onResume()
        ActivityLifecycleHandler.onActivityResumed()
    }

    override fun onStop() {
        super.onStop()
        ActivityLifecycleHandler.onActivityStopped()
    }
}
