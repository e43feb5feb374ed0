package com.drabeza.faster.sdk;

import static com.drabeza.playkids.start.ServerRequests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.drabeza.faster.sdk.analytics.model.serialization.DateJsonAdapter;
import com.drabeza.faster.sdk.configuration.FeatureConfiguration;
import com.drabeza.faster.sdk.configuration.SessionConfiguration;
import com.drabeza.faster.sdk.services.storage.StorageService;
import com.drabeza.faster.sdk.services.storage.StorageType;
import com.drabeza.playkids.start.GameHost;
import com.drabeza.playkids.voxel.plugins.faster.FasterPlugin;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionLifecycleTest {

    @Test
    public void sessionsFollowTheAppBetweenForegroundAndBackground() throws Exception {
        GameHost host = new GameHost();
        host.startServers();
        CountDownLatch started = new CountDownLatch(1);
        Faster.configure(new SessionConfiguration(3000), new FeatureConfiguration(false))
                .start(host.app, true, Level.OFF, new FasterListener() {
                    @Override
                    public void onStart(Faster faster) {
                        started.countDown();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {}
                });
        started.await(20, TimeUnit.SECONDS);

        // the session created in background is reset once the app comes to the foreground
        String first = (String) await(host, "POST", "/v1/device").body.get("sessionId");
        host.startGame();
        await(host, "POST", "/v1/session/" + first + "/close");
        FasterPlugin.INSTANCE.logEvent("tap", new HashMap<>(), 1);
        String second = (String) await(host, "POST", "/v1/session").body.get("id");
        assertNotEquals(first, second);

        // expired in background, it is closed at the time of its last checkpoint
        host.call("background");
        Object closedAt = await(host, "POST", "/v1/session/" + second + "/close").body.get("localTimestamp");
        Long checkpoint = StorageService.Companion.getInstance(host.app).take(StorageType.INTERNAL).get("faster_session_checkpoint");
        assertEquals(new DateJsonAdapter().toJsonValue(new Date(checkpoint)), closedAt);

        // back in the foreground after expiry, a new session
        host.call("foreground");
        host.waitFor(2000);
        FasterPlugin.INSTANCE.logEvent("tap", new HashMap<>(), 1);
        String third = (String) await(host, request -> request.path.equals("/v1/session")
                && !request.body.get("id").equals(second)).body.get("id");
        assertNotEquals(first, third);
        host.stop();
    }
}
