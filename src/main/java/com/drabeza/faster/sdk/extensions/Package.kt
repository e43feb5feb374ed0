/*
 * Reads the host app's own package and manifest data from PackageManager. A failed lookup is
 * logged with the package name and then rethrown, so callers still receive the original exception.
 */
package com.drabeza.faster.sdk.extensions

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import com.drabeza.faster.sdk.util.Log

internal fun packageInfo(context: Context): PackageInfo {
    val packageName = context.packageName
    try {
        return context.packageManager.getPackageInfo(packageName, 0)
    } catch (e: Exception) {
        Log.error("Could not recovery package info using package name $packageName")
        throw e
    }
}

internal fun applicationInfo(context: Context): ApplicationInfo {
    val packageName = context.packageName
    try {
        // GET_META_DATA is needed for metaData to be filled in; without it metadata() would find
        // nothing and return null.
        return context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    } catch (e: Exception) {
        Log.error("Could not recovery application info using package name $packageName")
        throw e
    }
}

/**
 * Each call repeats the PackageManager lookup, and a failed lookup throws instead of returning
 * null.
 */
internal fun metadata(context: Context, key: String): String? {
    // Key "x" is read as "com.drabeza.faster.sdk.x"; returns null when that entry is absent.
    return applicationInfo(context).metaData?.getString("com.drabeza.faster.sdk.$key", null)
}
