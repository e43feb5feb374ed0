/*
 * Forwards a result string to Unity by sending a message to the named game object, choosing the
 * success or error method.
 */
package com.drabeza.playkids.voxel.interfaces

import com.unity3d.player.UnityPlayer

class UnityCallback(
    internal var objectCallbackName: String,
    internal var successMethodName: String,
    internal var errorMethodName: String
) {

    fun InvokeSucces(success: String) = UnityPlayer.UnitySendMessage(objectCallbackName, successMethodName, success)

    fun InvokeError(error: String) = UnityPlayer.UnitySendMessage(objectCallbackName, errorMethodName, error)

}
