package com.drabeza.faster.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drabeza.faster.sdk.analytics.model.requests.HttpMethod;
import com.drabeza.faster.sdk.analytics.model.serialization.FasterJsonAdapterFactory;
import com.drabeza.faster.sdk.analytics.model.requests.Request;
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority;
import com.drabeza.faster.sdk.analytics.worker.request.ExecutionState;
import com.drabeza.faster.sdk.analytics.worker.request.RequestWorker;
import com.drabeza.faster.sdk.services.http.HttpResponse;
import com.drabeza.faster.sdk.services.http.OkHttpClient;
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue;
import com.drabeza.stubs.AnalyticsServer;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestDeliveryTest {
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private int status;

    private static Request request(String path, RequestPriority priority, long createdAt) {
        return new Request(HttpMethod.POST, path, Collections.singletonMap("n", 1), priority, new Date(createdAt));
    }

    @Test
    public void workerSendsByPriorityAndKeepsWhatTheServerDidNotTake() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle settings = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        int port = URI.create(settings.getString("com.drabeza.faster.sdk.baseUrl")).getPort();
        RequestWorker worker = RequestWorker.Companion.getInstance(app);
        PersistentRequestQueue queue = worker.getQueue();
        long now = System.currentTimeMillis();

        // a refused connection keeps the request
        queue.add(request("v1/low", RequestPriority.LOW, now - 1000));
        assertEquals(ExecutionState.FAILURE, worker.execute());
        assertEquals(1, queue.size());

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes()).contains("sentAt"));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        for (int kept : new int[]{403, 500}) {
            status = kept;
            assertEquals(ExecutionState.FAILURE, worker.execute());
            assertEquals(1, queue.size());
        }

        // the most urgent first, the expired dropped unsent, 404 and 2xx removed
        received.clear();
        queue.add(request("v1/expired", RequestPriority.NORMAL, now - RequestPriority.NORMAL.getTtlInMillis() - 1000));
        queue.add(request("v1/essential", RequestPriority.ESSENTIAL, now));
        queue.add(request("v1/older-low", RequestPriority.LOW, now - 2000));
        status = 404;
        assertEquals(ExecutionState.SUCCESS, worker.execute());
        status = 201;
        queue.add(request("v1/new", RequestPriority.HIGH, now));
        assertEquals(ExecutionState.SUCCESS, worker.execute());
        assertEquals(0, queue.size());
        assertEquals(Arrays.asList("/v1/essential true", "/v1/older-low true", "/v1/low true", "/v1/new true"), received);
        server.stop(0);

        // the server checks the key and signature
        AnalyticsServer analytics = new AnalyticsServer(port, settings.getString("com.drabeza.faster.sdk.applicationKey"), settings.getString("com.drabeza.faster.sdk.secret"));
        assertEquals(200, ((HttpResponse) OkHttpClient.Companion.getInstance(app).health()).getCode());
        analytics.stop();
        analytics = new AnalyticsServer(port, settings.getString("com.drabeza.faster.sdk.applicationKey"), "another secret");
        assertEquals(401, ((HttpResponse) OkHttpClient.Companion.getInstance(app).health()).getCode());
        analytics.stop();
    }

    @Test
    public void timestampsStayRightWhenWrittenOnSeveralThreadsAtOnce() throws Exception {
        JsonAdapter<Date> adapter = new Moshi.Builder().add(new FasterJsonAdapterFactory()).build().adapter(Date.class);
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            long first = t * 86_400_000_123L;
            results.add(threads.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    Date date = new Date(first + i * 3_601_001L);
                    if (!date.equals(adapter.fromJson(adapter.toJson(date)))) return false;
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) assertTrue(result.get());
        threads.shutdown();
    }
}
