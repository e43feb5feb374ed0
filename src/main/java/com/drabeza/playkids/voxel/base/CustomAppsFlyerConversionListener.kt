/*
 * Receives AppsFlyer attribution callbacks and only logs them: install conversion data is written
 * one key per line, failures log their message, and app-open attribution is ignored.
 */
package com.drabeza.playkids.voxel.base

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener

class CustomAppsFlyerConversionListener : AppsFlyerConversionListener {

    override fun onInstallConversionDataLoaded(conversionData: Map<String,String>?){
        // A null map ends the callback without logging anything.
        conversionData ?: return

        conversionData.keys?.forEach {
            Log.d("AppsFlyer_4.9.0", "key:  $it +  = ${conversionData[it]}")
        }
    }

    override fun onInstallConversionFailure(errorMessage: String?) {
        Log.d("AppsFlyer_4.9.0", "error getting conversion data: $errorMessage")
    }

    override fun onAppOpenAttribution(conversionData: Map<String, String>?) {

    }

    override fun onAttributionFailure(errorMessage: String?) {
        Log.d("AppsFlyer_4.9.0", "error onAttributionFailure : $errorMessage")
    }
}
