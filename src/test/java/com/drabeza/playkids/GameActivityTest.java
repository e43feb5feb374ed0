package com.drabeza.playkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.drabeza.playkids.start.GameHost;
import com.drabeza.playkids.voxel.base.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void gameActivityHostsTheUnityPlayerAndDrivesIt() throws Exception {
        GameHost host = new GameHost();
        host.launch();
        UnityPlayerActivity activity = host.game.get();

        // the player is the content of a full-screen window
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(player.calls.indexOf("start") < player.calls.indexOf("resume"));
        // the handler that the Unity player wrapped is the default again
        assertSame(host.crashHandler, Thread.getDefaultUncaughtExceptionHandler());

        // key and touch events are injected into the player
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        activity.dispatchKeyEvent(key);
        activity.dispatchTouchEvent(touch);
        assertEquals(Arrays.asList(key, touch), player.events);

        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(1, player.calls.stream().filter("lowMemory"::equals).count());

        // nulls reach the game as empty strings
        UnityPlayerActivity.Companion.sendMessageToUnity(null, "OnNotice", null);
        assertEquals(".OnNotice()", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));

        // a finishing activity quits the player on pause; its stop is the app's last
        int before = player.calls.size();
        activity.finish();
        host.game.pause().stop();
        assertEquals(Arrays.asList("pause", "quit", "stop"), player.calls.subList(before, player.calls.size()));
        ActivityLifecycleHandler.INSTANCE.onActivityStopped();
        assertEquals(1, ShadowLog.getLogsForTag("Lifecycle").stream()
                .filter(log -> log.msg.equals("Application gone to background!")).count());
        host.stop();
    }
}
