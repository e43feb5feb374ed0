/*
 * Lets Unity check and request the camera permission. askCameraPermission stores the Unity
 * callback and asks PermissionsPlugin for the permission, passing this object as the listener.
 * onPermission later reports the outcome to that stored callback. Because this is a singleton,
 * only the most recent callback is kept.
 */
package com.drabeza.playkids.voxel.permissions

import android.Manifest
import android.os.Build
import android.util.Log

import com.drabeza.playkids.voxel.interfaces.IPermissionCallback
import com.drabeza.playkids.voxel.interfaces.UnityCallback
import com.drabeza.playkids.voxel.plugins.UnityPlugin
import com.drabeza.playkids.voxel.plugins.permission.PermissionsPlugin

object CameraPermission : UnityPlugin(), IPermissionCallback {


    val REQUEST_CODE = 1
    internal var unityCallbacks: UnityCallback? = null

    override fun onPermission(granted: Boolean) {
        unityCallbacks?.also {
            if (granted) {
                it.InvokeSucces("User Authorized")
            } else {
                it.InvokeSucces("User not authorized")
            }
        } ?: Log.e("CameraPermission", "Unitycallback must not be null!")
    }


    fun isCameraPermissionAlreadyAsked(): Boolean {
        return PermissionsPlugin.shouldShowRationaleDialog(Manifest.permission.CAMERA)
    }

    fun hasCameraPermission(): Boolean {
        // Before Android M there are no runtime permissions, so camera access is treated as
        // already granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionsPlugin.checkPermission(Manifest.permission.CAMERA)
        } else {
            true
        }
    }

    fun askCameraPermission(callbacks: UnityCallback) {
        // Stored before the request is made, so that onPermission can find it when the result
        // arrives.
        unityCallbacks = callbacks

        PermissionsPlugin.requestPermission(Manifest.permission.CAMERA, REQUEST_CODE, this)
    }
}
