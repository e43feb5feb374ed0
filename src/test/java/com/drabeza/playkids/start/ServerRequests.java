package com.drabeza.playkids.start;

import com.drabeza.stubs.AnalyticsServer.Received;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Reads the requests that the analytics server stand-in received. */
public final class ServerRequests {
    private ServerRequests() {}

    /** The first request matching, waiting up to 20 seconds for it. */
    public static Received await(GameHost host, Predicate<Received> matching) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Received request : all(host, matching)) return request;
            host.waitFor(100);
        }
        throw new AssertionError("No such request in " + host.server.received);
    }

    public static Received await(GameHost host, String method, String path) throws InterruptedException {
        return await(host, to(method, path));
    }

    public static List<Received> all(GameHost host, Predicate<Received> matching) {
        synchronized (host.server.received) {
            List<Received> found = new ArrayList<>();
            for (Received request : host.server.received) if (matching.test(request)) found.add(request);
            return found;
        }
    }

    public static Predicate<Received> to(String method, String path) {
        return request -> request.method.equals(method) && request.path.equals(path);
    }
}
