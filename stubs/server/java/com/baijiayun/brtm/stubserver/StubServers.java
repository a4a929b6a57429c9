// Stand-in for the room service's servers (web API, master, room and chat servers), which can't be had.
package com.baijiayun.brtm.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Starts the web API (HttpServer) and the master/room/chat WebSocket server; all state is guarded by this object. */
public final class StubServers {
    final String host;
    final Map<String, RoomService.Room> rooms = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger ids = new AtomicInteger(100000);
    private HttpServer http;
    private ExecutorService pool;
    private RoomService ws;
    final WebApi web = new WebApi(this);

    private StubServers(String host) {
        this.host = host;
    }

    public static StubServers start(String host, int httpPort, int wsPort) throws IOException {
        StubServers s = new StubServers(host);
        s.http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        s.http.createContext("/", s.web::handle);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        try {
            s.ws = RoomService.open(s, new InetSocketAddress(host, wsPort));
        } catch (IOException e) {
            s.http.stop(0);
            s.pool.shutdownNow();
            throw e;
        }
        s.http.start();
        return s;
    }

    public String webUrl() {
        return "http://" + host + ":" + http.getAddress().getPort();
    }

    String wsUrl(String path) {
        return "ws://" + host + ":" + ws.getPort() + path;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    String randomToken() {
        return new BigInteger(80, random).toString(36);
    }

    String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    /** The room with this id, created on first use. Callers hold the lock on this object. */
    RoomService.Room room(String id) {
        RoomService.Room r = rooms.get(id);
        if (r == null) {
            rooms.put(id, r = new RoomService.Room(id, randomToken(), webUrl() + "/files/whiteboard.png"));
            r.partnerId = String.valueOf(10000000 + random.nextInt(90000000));
        }
        return r;
    }

    public static void main(String[] args) throws Exception {
        StubServers s = start(System.getProperty("stub.host", "127.0.0.1"),
                Integer.getInteger("stub.httpPort", 8600), Integer.getInteger("stub.wsPort", 8601));
        System.out.println(s.webUrl());
        Thread.currentThread().join();
    }
}
