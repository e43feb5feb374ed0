/*
 * Returns the URL scheme string carried in the activity's intent and then removes it from the
 * intent, so a repeated call gets an empty string.
 */
package com.drabeza.playkids.voxel.plugins

import android.util.Log

object UrlSchemeIntentPlugin : UnityPlugin() {

    const val URL_SCHEME_KEY = "URL_SCHEME_KEY"
    const val TAG = "UrlSchemeIntentPlugin"

    fun getUrlSchemeIntent(): String {
        val urlSchemeString: String? =  activity?.intent?.getStringExtra(URL_SCHEME_KEY)

        activity?.intent?.removeExtra(URL_SCHEME_KEY)

        Log.d(TAG, urlSchemeString ?: "")
        return urlSchemeString ?: ""
    }
}
