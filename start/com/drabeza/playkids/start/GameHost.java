package com.drabeza.playkids.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.drabeza.playkids.unityInterfaces.PermissionPluginUnityInterface;
import com.drabeza.playkids.unityInterfaces.UrlSchemeIntentPluginUnityInterface;
import com.drabeza.playkids.voxel.base.UnityPlayerActivity;
import com.drabeza.playkids.voxel.plugins.UrlSchemeIntentPlugin;
import com.drabeza.playkids.voxel.plugins.faster.FasterPlugin;
import com.drabeza.stubs.AnalyticsServer;
import com.drabeza.stubs.NtpServer;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The start: the app run as Android runs it (here under Robolectric), beside the analytics server
 * and NTP stand-ins, with the game's part played from the calls file that -Dcalls names. Each line
 * of that file is a call the game makes (a static method of unityInterfaces/ with its arguments,
 * FasterPlugin.setUserId, FasterPlugin.logEvent, sendMessageToUnity) or a host step (grant, deny,
 * open-url, background, foreground, wait).
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    private static final String SETTING = "com.drabeza.faster.sdk.";

    public final Application app = RuntimeEnvironment.getApplication();
    public AnalyticsServer server;
    public NtpServer ntp;
    public ActivityController<UnityPlayerActivity> game;
    /** The default uncaught-exception handler that Android's runtime gives every process: it logs the crash. */
    public final Thread.UncaughtExceptionHandler crashHandler =
            (thread, error) -> Log.e("AndroidRuntime", "FATAL EXCEPTION: " + thread.getName(), error);

    @Test
    public void play() throws Exception {
        launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "start/calls.txt")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            Object result = call(line.trim().split("\\s+"));
            if (result != null) System.out.println("= " + result);
        }
        stop();
    }

    /**
     * Starts the stand-in servers, then the app as Android does: its providers, then the
     * launcher activity.
     */
    public void launch() throws Exception {
        startServers();
        startGame();
    }

    /** The stand-in servers, where the manifest's settings point, and the app's providers. */
    public void startServers() throws Exception {
        Bundle settings = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        URI baseUrl = URI.create(settings.getString(SETTING + "baseUrl"));
        server = new AnalyticsServer(baseUrl.getPort(), settings.getString(SETTING + "applicationKey"), settings.getString(SETTING + "secret"));
        String ntpServer = settings.getString(SETTING + "ntpServer");
        ntp = new NtpServer(Integer.parseInt(ntpServer.substring(ntpServer.lastIndexOf(':') + 1)), 0);

        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-trojan");
    }

    /** The launcher activity through create, start and resume; returns once the analytics SDK has started. */
    public void startGame() throws InterruptedException {
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        for (int i = 0; i < 100 && FasterPlugin.INSTANCE.getFaster() == null; i++) waitFor(100);
    }

    public void stop() {
        server.stop();
        ntp.stop();
    }

    /** One line of a calls file, split into words; gives the call's return value. */
    public Object call(String... words) throws Exception {
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0]) {
            case "grant":
            case "deny":
                PermissionsRequest request = shadowOf(game.get()).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, words[0].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (words[0].equals("grant")) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                } else {
                    // Once refused, the system shows a rationale for each permission.
                    for (String permission : request.requestedPermissions) {
                        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
                    }
                }
                // The answer takes the framework's way back to the activity.
                Intent answer = new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
                shadowOf(game.get()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
                return null;
            case "open-url":
                game.newIntent(new Intent(app, UnityPlayerActivity.class).putExtra(UrlSchemeIntentPlugin.URL_SCHEME_KEY, args[0]));
                return null;
            case "background":
                game.pause().stop();
                waitFor(1000);
                return null;
            case "foreground":
                game.restart().resume();
                waitFor(1000);
                return null;
            case "wait":
                waitFor((long) (Double.parseDouble(args[0]) * 1000));
                return null;
            case "FasterPlugin.setUserId":
                FasterPlugin.INSTANCE.setUserId(args[0]);
                return null;
            case "FasterPlugin.logEvent":
                HashMap<String, String> parameters = new HashMap<>();
                for (String parameter : Arrays.copyOfRange(args, 2, args.length)) {
                    String[] pair = parameter.split("=", 2);
                    parameters.put(pair[0], pair[1]);
                }
                FasterPlugin.INSTANCE.logEvent(args[0], parameters, Integer.parseInt(args[1]));
                return null;
            case "sendMessageToUnity":
                UnityPlayerActivity.Companion.sendMessageToUnity(args[0], args[1], args[2]);
                return null;
            default:
                return unityInterface(words[0], args);
        }
    }

    /** Calls the static method of unityInterfaces/ of that name, its int arguments parsed. */
    private static Object unityInterface(String name, String[] args) throws Exception {
        for (Class<?> type : new Class<?>[]{PermissionPluginUnityInterface.class, UrlSchemeIntentPluginUnityInterface.class}) {
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(name)) continue;
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(args[i]) : args[i];
                }
                return method.invoke(null, values);
            }
        }
        throw new IllegalArgumentException("Unknown call: " + name);
    }

    /** Lets that much real time pass while the main looper runs what is posted to it. */
    public void waitFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
