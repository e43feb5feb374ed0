/*
 * Wraps Google Play Services calls so that none of them fails the caller. The advertising ID and
 * the security provider update are tried only when Play Services reports SUCCESS. Any exception is
 * logged and swallowed, which gives null or leaves things unchanged.
 */
package com.drabeza.faster.sdk.extensions

import android.content.Context
import android.os.Build

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.drabeza.faster.sdk.util.Log

fun advertisingId(context: Context): String? {
    return try {
        if (isGooglePlayServicesAvailable(context)) {
            AdvertisingIdClient.getAdvertisingIdInfo(context)?.id
        } else {
            null
        }
    } catch (e: Exception) {
        Log.error("Error while trying to get device advertising id")
        null
    }
}

fun installMissingTlsIfNeeded(context: Context) {
    // Only devices below API 22 are touched; newer ones return at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
        try {
            if (isGooglePlayServicesAvailable(context)) {
                // Updates the platform security provider through Play Services so older devices
                // gain newer TLS support.
                ProviderInstaller.installIfNeeded(context)
            }
        } catch (e: Exception) {
            Log.error("Error while trying to install tls support via Google Play Services.")
        }
    }
}

/**
 * Any status other than SUCCESS counts as unavailable, including one that asks for an update.
 */
fun isGooglePlayServicesAvailable(context: Context): Boolean {
    return GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}
