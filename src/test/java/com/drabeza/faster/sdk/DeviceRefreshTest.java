package com.drabeza.faster.sdk;

import static com.drabeza.playkids.start.ServerRequests.all;
import static com.drabeza.playkids.start.ServerRequests.await;
import static com.drabeza.playkids.start.ServerRequests.to;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabeza.faster.sdk.analytics.service.AnalyticsService;
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService;
import com.drabeza.faster.sdk.services.storage.StorageService;
import com.drabeza.faster.sdk.services.storage.StorageType;
import com.drabeza.playkids.start.GameHost;

import java.util.Map;
import java.util.UUID;

import kotlin.coroutines.experimental.EmptyCoroutineContext;
import kotlinx.coroutines.experimental.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceRefreshTest {

    @Test
    @SuppressWarnings("unchecked")
    public void aStoredDeviceIsUpdatedOnlyWhenItsDataChanged() throws Exception {
        GameHost host = new GameHost();
        String id = UUID.randomUUID().toString();
        StorageService storage = StorageService.Companion.getInstance(host.app);
        storage.take(StorageType.SHARED).put("faster_device_id", id);
        storage.take(StorageType.INTERNAL).put("faster_device_data", "{\"platform\":\"ANDROID\",\"system\":\"ANDROID_OS\","
                + "\"systemVersion\":\"1\",\"appVersion\":\"0.9\",\"timezone\":\"Etc/UTC\",\"language\":\"en\",\"properties\":{\"tier\":\"gold\"}}");

        // on a later run, the changed data goes to the server, the properties kept
        host.launch();
        Map<String, Object> update = await(host, "PUT", "/v1/device/" + id).body;
        assertEquals("1.0", update.get("appVersion"));
        assertEquals("gold", ((Map<String, Object>) update.get("deviceProperties")).get("tier"));
        assertTrue(all(host, to("POST", "/v1/device")).isEmpty());

        // the run after it finds the same data: nothing to update
        AnalyticsService again = new AnalyticsService(host.app, new LifecycleService(), null);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> again.init(false, continuation));
        host.waitFor(3000);
        assertEquals(1, all(host, to("PUT", "/v1/device/" + id)).size());
        host.stop();
    }
}
