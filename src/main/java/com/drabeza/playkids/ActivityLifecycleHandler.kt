/*
 * Tracks how many activities are started and marks the app as backgrounded once a stop brings that
 * count to zero or below after a resume cleared the flag.
 */
package com.drabeza.playkids

import android.util.Log

object ActivityLifecycleHandler {
    private var activitiesRunning = 0
    private var isAppInBackground = true
    private var isReopen = false

    fun onActivityStarted() {
        activitiesRunning++
    }

    fun onActivityResumed() {
        isAppInBackground = false
        isReopen = true
    }

    fun onActivityStopped(){
        activitiesRunning--
        if (activitiesRunning <= 0 && !isAppInBackground) {
            Log.d("Lifecycle", "Application gone to background!")
            isAppInBackground = true
        }
    }
}
