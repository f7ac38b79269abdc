/*
 * Stand-in for the PubNub network (subscribe, publish, history, presence leave, time). A JDK
 * HttpServer on 127.0.0.1 that the real pubnub-gson 4.29.2 client reaches when its origin is set to
 * getOrigin() with secure off (MessagingCredentials.origin). Messages are kept per channel as
 * published; nothing is canned.
 */
package com.pelnenix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Paths as the client's retrofit services name them:
 * - GET  /v2/subscribe/{subKey}/{channels}/0?tt=&uuid=: tt 0 answers the current timetoken at
 *   once; else waits (up to the long-poll time) for messages on those channels newer than tt:
 *   {"t":{"t":"tt","r":1},"m":[{"a","f","i","p":{"t","r"},"k","c","b","d"}]}.
 * - GET  /publish/{pubKey}/{subKey}/0/{channel}/0/{message json} (or POST with the message as
 *   body): kept with a new timetoken; [1,"Sent","tt"].
 * - GET  /v2/history/sub-key/{subKey}/channel/{channel}?count=&reverse=&start=&end=&include_token=:
 *   [[messages], firstTt, lastTt], oldest first; reverse=true takes the oldest `count` messages,
 *   else the newest; start (exclusive) and end (inclusive) bound the timetokens; with
 *   include_token each item is {"message","timetoken"}.
 * - GET  /v2/presence/... (leave, heartbeat): {"status":200,"message":"OK","service":"Presence"}.
 * - GET  /time/0: [tt].
 */
public class PubNubServer {

    private static final class Stored {
        final String channel;
        final long timetoken;
        final String publisher;
        final JsonElement payload;

        Stored(String channel, long timetoken, String publisher, JsonElement payload) {
            this.channel = channel;
            this.timetoken = timetoken;
            this.publisher = publisher;
            this.payload = payload;
        }
    }

    private final Object lock = new Object();
    private final List<Stored> messages = new ArrayList<>();
    private final Set<String> subscribed = new HashSet<>();
    private long lastTimetoken;
    /**
     * Subscribe long-polls are held for at most ten seconds here before answering with no
     * messages, far shorter than the few minutes a real PubNub server holds an idle subscribe.
     */
    private final long longPollMillis = 10_000;
    private boolean stopped;
    private HttpServer server;
    private ExecutorService executor;

    public PubNubServer start() throws IOException {
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException | InterruptedException e) {
                send(exchange, 400, "{\"error\":\"" + e + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** host:port for PNConfiguration.setOrigin (after start). */
    public String getOrigin() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Waits until a client has started subscribing to the channel (messages published from then on
     * reach it); false on timeout.
     */
    public boolean awaitSubscribed(String channel, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (!subscribed.contains(channel)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                lock.wait(left);
            }
            return true;
        }
    }

    private void handle(HttpExchange exchange) throws IOException, InterruptedException {
        String[] segments = exchange.getRequestURI().getRawPath().replaceFirst("^/", "").split("/");
        for (int i = 0; i < segments.length; i++) segments[i] = decode(segments[i]);
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        String path = String.join("/", segments);
        if (path.startsWith("v2/subscribe/") && segments.length >= 4) {
            subscribe(exchange, segments[2], Arrays.asList(segments[3].split(",")), query);
        } else if (segments[0].equals("publish") && segments.length >= 6) {
            String message = segments.length >= 7 ? segments[6] : readBody(exchange.getRequestBody());
            // Neither the publish key nor the subscribe key is checked, so any key is accepted
            // where PubNub rejects an unknown one. Query flags such as store=0 are also ignored,
            // so every message is kept and later shows up in history.
            publish(exchange, segments[4], query.get("uuid"), message);
        } else if (path.startsWith("v2/history/sub-key/") && segments.length == 6) {
            history(exchange, segments[5], query);
        } else if (path.startsWith("v2/presence/")) {
            // Every presence path gets this same OK body, whatever channels or action it names. No
            // presence state is kept, so a here-now request receives no occupancy data, unlike
            // PubNub.
            send(exchange, 200, "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}");
        } else if (path.equals("time/0")) {
            send(exchange, 200, "[" + nextTimetoken() + "]");
        } else {
            send(exchange, 404, "{\"status\":404,\"error\":true}");
        }
    }

    private void subscribe(HttpExchange exchange, String subscribeKey, List<String> channels,
                           Map<String, String> query) throws IOException, InterruptedException {
        long since = Long.parseLong(query.getOrDefault("tt", "0"));
        List<Stored> found = new ArrayList<>();
        long timetoken;
        synchronized (lock) {
            if (since == 0) {
                timetoken = nextTimetoken();
                subscribed.addAll(channels);
                lock.notifyAll();
            } else {
                long deadline = System.currentTimeMillis() + longPollMillis;
                while (true) {
                    for (Stored stored : messages) {
                        if (stored.timetoken > since && channels.contains(stored.channel)) found.add(stored);
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (!found.isEmpty() || stopped || left <= 0) break;
                    lock.wait(left);
                }
                timetoken = found.isEmpty() ? since : found.get(found.size() - 1).timetoken;
            }
        }
        JsonArray m = new JsonArray();
        for (Stored stored : found) {
            JsonObject item = new JsonObject();
            item.addProperty("a", "1");
            item.addProperty("f", 0);
            item.addProperty("i", stored.publisher);
            item.add("p", timetokenObject(stored.timetoken));
            item.addProperty("k", subscribeKey);
            item.addProperty("c", stored.channel);
            item.addProperty("b", stored.channel);
            item.add("d", stored.payload);
            m.add(item);
        }
        JsonObject envelope = new JsonObject();
        envelope.add("t", timetokenObject(timetoken));
        envelope.add("m", m);
        send(exchange, 200, envelope.toString());
    }

    private void publish(HttpExchange exchange, String channel, String publisher,
                         String message) throws IOException {
        JsonElement payload = JsonParser.parseString(message);
        long timetoken;
        synchronized (lock) {
            timetoken = nextTimetoken();
            messages.add(new Stored(channel, timetoken, publisher, payload));
            lock.notifyAll();
        }
        send(exchange, 200, "[1,\"Sent\",\"" + timetoken + "\"]");
    }

    private void history(HttpExchange exchange, String channel, Map<String, String> query) throws IOException {
        int count = Integer.parseInt(query.getOrDefault("count", "100"));
        boolean reverse = Boolean.parseBoolean(query.get("reverse"));
        boolean includeToken = Boolean.parseBoolean(query.get("include_token"));
        Long start = query.containsKey("start") ? Long.valueOf(query.get("start")) : null;
        Long end = query.containsKey("end") ? Long.valueOf(query.get("end")) : null;
        List<Stored> inRange = new ArrayList<>();
        synchronized (lock) {
            for (Stored stored : messages) {
                if (stored.channel.equals(channel)
                        && (start == null || stored.timetoken < start)
                        && (end == null || stored.timetoken >= end)) {
                    inRange.add(stored);
                }
            }
        }
        // The page is not capped. A count above 100 returns that many messages here, while
        // PubNub's v2 history returns at most 100 per call.
        int size = Math.min(count, inRange.size());
        List<Stored> page = reverse ? inRange.subList(0, size) : inRange.subList(inRange.size() - size, inRange.size());
        JsonArray items = new JsonArray();
        for (Stored stored : page) {
            if (includeToken) {
                JsonObject item = new JsonObject();
                item.add("message", stored.payload);
                item.addProperty("timetoken", stored.timetoken);
                items.add(item);
            } else {
                items.add(stored.payload);
            }
        }
        long first = page.isEmpty() ? 0 : page.get(0).timetoken;
        long last = page.isEmpty() ? 0 : page.get(page.size() - 1).timetoken;
        send(exchange, 200, "[" + items + "," + first + "," + last + "]");
    }

    /** PubNub timetokens: 1/10,000 ms since the epoch, strictly increasing here. */
    private long nextTimetoken() {
        synchronized (lock) {
            lastTimetoken = Math.max(System.currentTimeMillis() * 10_000, lastTimetoken + 1);
            return lastTimetoken;
        }
    }

    private static JsonObject timetokenObject(long timetoken) {
        JsonObject t = new JsonObject();
        t.addProperty("t", Long.toString(timetoken));
        t.addProperty("r", 1);
        return t;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
