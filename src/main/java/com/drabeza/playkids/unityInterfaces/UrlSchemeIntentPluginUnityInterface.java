/*
 * Returns the URL scheme intent string from the shared UrlSchemeIntentPlugin singleton without
 * changing it.
 */
package com.drabeza.playkids.unityInterfaces;

import com.drabeza.playkids.voxel.plugins.UrlSchemeIntentPlugin;

public class UrlSchemeIntentPluginUnityInterface {

    @SuppressWarnings("unused")
    public static String getUrlSchemeIntent()
    {
        return UrlSchemeIntentPlugin.INSTANCE.getUrlSchemeIntent();
    }
}
