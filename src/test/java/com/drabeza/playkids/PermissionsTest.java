package com.drabeza.playkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.drabeza.playkids.start.GameHost;
import com.drabeza.playkids.unityInterfaces.PermissionPluginUnityInterface;
import com.drabeza.playkids.unityInterfaces.UrlSchemeIntentPluginUnityInterface;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private static String lastMessage() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void gameAsksForPermissionsAndReadsTheUrl() throws Exception {
        GameHost host = new GameHost();
        host.launch();

        // the answer reaches the game object's success method; once refused, it counts as asked
        assertFalse(PermissionPluginUnityInterface.HasCameraPermission());
        assertFalse(PermissionPluginUnityInterface.IsCameraPermissionAlreadyAsked());
        PermissionPluginUnityInterface.AskCameraPermission("Camera", "OnAnswer", "OnError");
        host.call("grant");
        assertEquals("Camera.OnAnswer(User Authorized)", lastMessage());
        assertTrue(PermissionPluginUnityInterface.HasCameraPermission());
        PermissionPluginUnityInterface.AskCameraPermission("Camera", "OnAgain", "OnError");
        host.call("deny");
        assertEquals("Camera.OnAgain(User not authorized)", lastMessage());
        assertTrue(PermissionPluginUnityInterface.IsCameraPermissionAlreadyAsked());

        // the type names the media permission asked for
        PermissionPluginUnityInterface.AskMediaPermission("Gallery", "OnAnswer", "OnError", 1);
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO,
                shadowOf(host.game.get()).getLastRequestedPermission().requestedPermissions[0]);
        host.call("grant");
        assertEquals("Gallery.OnAnswer(User Authorized)", lastMessage());
        assertTrue(PermissionPluginUnityInterface.HasMediaPermission(1));
        assertFalse(PermissionPluginUnityInterface.HasMediaPermission(2));
        PermissionPluginUnityInterface.AskMediaPermission("Music", "OnAnswer", "OnError", 2);
        host.call("deny");
        assertTrue(PermissionPluginUnityInterface.IsMediaPermissionAlreadyAsked(2));
        assertFalse(PermissionPluginUnityInterface.IsMediaPermissionAlreadyAsked(1));

        // the URL the app was opened with, once
        host.call("open-url", "playkids://world/7");
        assertEquals("playkids://world/7", UrlSchemeIntentPluginUnityInterface.getUrlSchemeIntent());
        assertEquals("", UrlSchemeIntentPluginUnityInterface.getUrlSchemeIntent());
        host.stop();
    }
}
