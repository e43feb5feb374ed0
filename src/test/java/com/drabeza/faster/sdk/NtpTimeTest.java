package com.drabeza.faster.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;

import com.drabeza.faster.sdk.services.ntp.TrueTimeNtpService;
import com.drabeza.stubs.NtpServer;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NtpTimeTest {

    @Test
    public void nowIsTheServersClockOnceSynced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String setting = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.drabeza.faster.sdk.ntpServer");

        // unknown until the server answered
        TrueTimeNtpService ntp = TrueTimeNtpService.Companion.getInstance(app);
        assertNull(ntp.now());

        NtpServer server = new NtpServer(Integer.parseInt(setting.substring(setting.lastIndexOf(':') + 1)), 3_600_000L);
        for (int i = 0; i < 100 && ntp.now() == null; i++) Thread.sleep(100);
        Date now = ntp.now();
        assertTrue("NTP time " + now + " is the server's", Math.abs(now.getTime() - server.now()) < 1000);
        server.stop();
    }
}
