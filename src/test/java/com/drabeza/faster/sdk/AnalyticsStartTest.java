package com.drabeza.faster.sdk;

import static com.drabeza.playkids.start.ServerRequests.all;
import static com.drabeza.playkids.start.ServerRequests.await;
import static com.drabeza.playkids.start.ServerRequests.to;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.drabeza.faster.sdk.services.storage.StorageService;
import com.drabeza.faster.sdk.services.storage.StorageType;
import com.drabeza.playkids.start.GameHost;
import com.drabeza.playkids.voxel.plugins.faster.FasterPlugin;
import com.drabeza.stubs.AnalyticsServer.Received;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsStartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void firstRunCreatesTheDeviceThenTracksEventsAndThePlayer() throws Exception {
        GameHost host = new GameHost();
        host.launch();

        // the device, with the data collected, and its first session
        Map<String, Object> device = await(host, "POST", "/v1/device").body;
        assertEquals(StorageService.Companion.getInstance(host.app).take(StorageType.EXTERNAL).get("faster_device_id"), device.get("id"));
        assertEquals("ANDROID", device.get("platform"));
        assertEquals(Build.VERSION.RELEASE, device.get("systemVersion"));
        assertEquals("1.0", device.get("appVersion"));
        assertEquals(true, device.get("trackInstall"));
        assertNull("the game turns the cloud id off", device.get("cloudId"));

        // one track request, each dimension typed as the game encoded it
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("level", "{\"type\":\"Number\",\"data\":\"3\"}");
        parameters.put("ratio", "{\"type\":\"Number\",\"data\":\"2.5\"}");
        parameters.put("hero", "{\"type\":\"String\",\"data\":\"knight\"}");
        parameters.put("won", "{\"type\":\"Bool\",\"data\":\"TRUE\"}");
        parameters.put("mood", "{\"type\":\"Color\",\"data\":\"red\"}");
        FasterPlugin.INSTANCE.logEvent("level_complete", parameters, 2);
        HashMap<String, String> malformed = new HashMap<>();
        malformed.put("level", "{\"type\":\"Number\",");
        assertThrows(JsonParseException.class, () -> FasterPlugin.INSTANCE.logEvent("broken", malformed, 1));

        Received track = await(host, "POST", "/v1/event");
        String firstSession = (String) device.get("sessionId");
        assertTrue("events go to the first session unless it was reset for starting in background",
                firstSession.equals(track.body.get("sessionId")) || !all(host, to("POST", "/v1/session/" + firstSession + "/close")).isEmpty());
        List<Map<String, Object>> events = (List<Map<String, Object>>) track.body.get("events");
        assertEquals(1, events.size());
        assertEquals("level_complete", events.get(0).get("eventType"));
        assertEquals(2.0, events.get(0).get("eventTypeRevision"));
        Map<String, Object> dimensions = (Map<String, Object>) events.get(0).get("dimensions");
        assertEquals(3.0, dimensions.get("level"));
        assertEquals(2.5, dimensions.get("ratio"));
        assertEquals("knight", dimensions.get("hero"));
        assertEquals(true, dimensions.get("won"));
        assertEquals(parameters.get("mood"), dimensions.get("mood"));

        // the player's id on the session that the events went to
        FasterPlugin.INSTANCE.setUserId("player-7");
        Received update = await(host, "PUT", "/v1/session/" + track.body.get("sessionId"));
        assertEquals("player-7", update.body.get("userId"));
        assertEquals(200, update.status);

        host.waitFor(2000);
        assertEquals(1, all(host, to("POST", "/v1/event")).size());
        host.stop();
    }
}
