package com.drabeza.faster.sdk.extensions

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.drabeza.faster.sdk.util.Log

/**
 * The network operator's MCC+MNC, or null without one
 */
fun getCarrier(context: Context): String? =
    (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
        ?.networkOperator?.takeIf { it.isNotEmpty() }

/**
 * Whether a network is connected; null when that can't be told
 */
@Suppress("DEPRECATION")
fun hasNetworkConnectivity(context: Context): Boolean? = try {
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
        ?.let { it.activeNetworkInfo?.isConnected ?: false }
} catch (e: SecurityException) {
    Log.warn("Network state is not readable: ${e.message}")
    null
}
