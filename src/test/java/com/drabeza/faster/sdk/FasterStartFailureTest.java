package com.drabeza.faster.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FasterStartFailureTest {

    @Test
    public void aFailingStartReachesTheListenersFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-trojan");
        // a context of a package that isn't installed: its settings can't be read
        Context unknown = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public String getPackageName() {
                return "com.drabeza.missing";
            }
        };
        CountDownLatch failed = new CountDownLatch(1);
        boolean[] started = {false};
        Faster.start(unknown, true, Level.OFF, new FasterListener() {
            @Override
            public void onStart(Faster faster) {
                started[0] = true;
            }

            @Override
            public void onFailure(Throwable throwable) {
                failed.countDown();
            }
        });
        assertTrue(failed.await(20, TimeUnit.SECONDS));
        assertFalse(started[0]);
    }
}
