package com.drabeza.playkids.voxel.activities.base

import android.app.Activity
import android.support.v4.app.ActivityCompat
import com.drabeza.playkids.ActivityLifecycleHandler

/**
 * Base of the app's activities: tells [ActivityLifecycleHandler] of each start, resume and stop, and takes
 * permission results from the support library too.
 */
open class BaseActivity : Activity(), ActivityCompat.OnRequestPermissionsResultCallback {

    override fun onStart() {
        super.onStart()
        ActivityLifecycleHandler.onActivityStarted()
    }

    override fun onResume() {
        super.onResume()
        ActivityLifecycleHandler.onActivityResumed()
    }

    override fun onStop() {
        super.onStop()
        ActivityLifecycleHandler.onActivityStopped()
    }
}
