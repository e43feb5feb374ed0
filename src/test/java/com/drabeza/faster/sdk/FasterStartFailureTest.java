package com.drabeza.faster.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.drabeza.faster.sdk.extensions.PackageKt;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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

        // an installed package that declares no meta-data has no settings
        PackageInfo bare = new PackageInfo();
        bare.packageName = "com.drabeza.bare";
        bare.applicationInfo = new ApplicationInfo();
        bare.applicationInfo.packageName = bare.packageName;
        Shadows.shadowOf(app.getPackageManager()).installPackage(bare);
        Context withoutSettings = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return bare.packageName;
            }
        };
        assertNull(PackageKt.metadata(withoutSettings, "baseUrl"));
    }
}
