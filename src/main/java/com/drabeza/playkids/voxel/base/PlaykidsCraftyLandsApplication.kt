/*
 * Application subclass that starts AppsFlyer tracking at launch and registers itself for activity
 * lifecycle callbacks. Those callbacks keep the companion fields pointing at the most recently
 * created, started or resumed activity and at the current UnityPlayerActivity. Other code can read
 * these static fields without holding an activity reference.
 */
package com.drabeza.playkids.voxel.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.pmads.App

class PlaykidsCraftyLandsApplication : App(), Application.ActivityLifecycleCallbacks {

    companion object {
        private const val AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"
        private const val SENDER_ID = "YOUR_SENDER_ID"

        /**
         * Set when a UnityPlayerActivity is created, started or resumed, and set to null when any
         * UnityPlayerActivity is destroyed.
         */
        var unityActivity: UnityPlayerActivity? = null
        var currentActivity: Activity? = null
    }

    override fun onCreate() {
        super.onCreate()

        // Registering first means activities created after this point update the companion fields.
        registerActivityLifecycleCallbacks(this)

        val conversionDataListener = CustomAppsFlyerConversionListener()

        // Init hands the SDK the dev key and the conversion listener, then uninstall tracking and
        // tracking start on the same singleton, so conversion results arrive later through the
        // listener.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, applicationContext)
        AppsFlyerLib.getInstance().enableUninstallTracking(SENDER_ID)
        AppsFlyerLib.getInstance().startTracking(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
        if(activity is UnityPlayerActivity){
            unityActivity = activity
        }
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
        if(activity is UnityPlayerActivity){
            unityActivity = activity
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        if(activity is UnityPlayerActivity){
            unityActivity = activity
        }
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if(activity is UnityPlayerActivity){
            unityActivity = null
        }
    }

}
