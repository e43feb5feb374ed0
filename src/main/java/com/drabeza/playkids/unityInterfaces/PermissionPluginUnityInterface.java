/*
 * Static entry points that forward camera and media permission checks and requests to shared
 * singleton objects. Query methods return the singleton's boolean answer directly. Request methods
 * wrap three caller-supplied names in a UnityCallback and hand it over, so any outcome must come
 * back through that callback, since they return nothing.
 */
package com.drabeza.playkids.unityInterfaces;

import com.drabeza.playkids.voxel.interfaces.UnityCallback;
import com.drabeza.playkids.voxel.permissions.CameraPermission;
import com.drabeza.playkids.voxel.plugins.permission.PermissionsPlugin;

public class PermissionPluginUnityInterface {

    public static boolean IsCameraPermissionAlreadyAsked()
    {
        return CameraPermission.INSTANCE.isCameraPermissionAlreadyAsked();
    }

    public static boolean HasCameraPermission()
    {
        return CameraPermission.INSTANCE.hasCameraPermission();
    }

    @SuppressWarnings("unused")
    public static void AskCameraPermission(String gameObject, String buttonName, String functionName)
    {
        UnityCallback callback = new UnityCallback(gameObject, buttonName, functionName);
        CameraPermission.INSTANCE.askCameraPermission(callback);
    }

    /**
     * The int type is passed through unchanged; PermissionsPlugin alone decides which values it
     * accepts.
     */
    public static boolean IsMediaPermissionAlreadyAsked(int type)
    {
        return PermissionsPlugin.INSTANCE.isMediaPermissionAlreadyAsked(type);
    }

    public static boolean HasMediaPermission(int type){
        return PermissionsPlugin.INSTANCE.hasMediaPermission(type);
    }

    @SuppressWarnings("unused")
    public static void AskMediaPermission(String gameObject, String buttonName, String functionName, int type)
    {
        // The callback is built before the call so the singleton can report back once the request
        // finishes.
        UnityCallback callback = new UnityCallback(gameObject, buttonName, functionName);
        PermissionsPlugin.INSTANCE.askMediaPermission(type, callback);
    }

}
