package com.dratalix.union.stub;

import com.dratalix.union.d.SdkConfig;
import com.dratalix.union.g.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A STAND-IN for the union back end, which can't be had here: its config host, its API and its
 * WebSocket, on localhost. The config is served at the last of SQ_CONFIG_URLS from the library's
 * sdk_config.properties, the API on the same port, the WebSocket on the next port. Replies are
 * worked out from what came in; "sign" is checked as the library makes it.
 */
public class StandInBackend {
    public final List<JSONObject> socketMessages = new CopyOnWriteArrayList<>();
    private final Map<String, String> userIds = new ConcurrentHashMap<>();
    private final AtomicInteger orders = new AtomicInteger(100000);
    private final HttpServer http;
    private final WebSocketServer socket;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in back end up at " + configUrl());
    }

    private static URI configUrl() {
        List<String> urls = SdkConfig.getConfigUrls();
        return URI.create(urls.get(urls.size() - 1));
    }

    public static StandInBackend start() throws Exception {
        return new StandInBackend(configUrl());
    }

    private StandInBackend(URI config) throws Exception {
        final int port = config.getPort();
        final CountDownLatch started = new CountDownLatch(1);
        socket = new WebSocketServer(new InetSocketAddress("localhost", port + 1)) {
            @Override
            public void onMessage(WebSocket conn, String message) {
                try {
                    JSONObject role = new JSONObject(message);
                    socketMessages.add(role);
                    System.out.println("stand-in socket got role: " + role);
                    conn.send(ok(new JSONObject().put("received", socketMessages.size())
                            .put("roleId", role.optString("roleId"))));
                } catch (JSONException e) {
                    conn.send(error(3, "bad role message"));
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                System.out.println("stand-in socket error: " + e);
            }
        };
        socket.setReuseAddr(true);
        socket.start();
        started.await(10, TimeUnit.SECONDS);
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        final String hosts = new JSONObject().put("unionApiUrl", "http://localhost:" + port + "/api/")
                .put("unionApiWsUrl", "ws://localhost:" + (port + 1) + "/").toString();
        http.createContext(config.getPath(), exchange -> reply(exchange, hosts));
        http.createContext("/api/", this::api);
        http.start();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop();
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new TreeMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        try {
            reply(exchange, answer(path, form));
        } catch (JSONException e) {
            reply(exchange, error(3, e.getMessage()));
        }
    }

    private String answer(String path, Map<String, String> form) throws JSONException {
        Map<String, String> signed = new TreeMap<>(form);
        if (path.endsWith("/getToken.do")) {
            // roleId and zoneId come after signing here
            signed.remove("roleId");
            signed.remove("zoneId");
        }
        if (!isSigned(signed)) {
            return error(2, "sign error");
        }
        JSONObject data = new JSONObject();
        switch (path) {
            case "/api/user/sdkInit.do":
                required(form, "appId", "channelId");
                return ok(data.put("appId", form.get("appId")).put("channelId", form.get("channelId"))
                        .put("serverTime", System.currentTimeMillis() / 1000));
            case "/api/user/getToken.do":
                required(form, "token");
                String token = form.get("token");
                return ok(data.put("userId", userIds.computeIfAbsent(token, t -> String.valueOf(10001 + userIds.size())))
                        .put("channelUserId", token).put("extension", form.get("extension"))
                        .put("roleId", form.get("roleId")));
            case "/api/order/placeOrder.do":
                required(form, "userId", "cpOrderId", "money", "productId");
                JSONObject order = new JSONObject(form);
                order.remove("sign");
                return ok(order.put("orderId", "SO" + orders.incrementAndGet()).put("status", "unpaid"));
            case "/api/user/roleReport.do":
                required(form, "opType", "roleId");
                JSONObject role = new JSONObject(form);
                role.remove("sign");
                System.out.println("stand-in took role report: " + role);
                return ok(role);
            default:
                return error(404, "no such api: " + path);
        }
    }

    private static void required(Map<String, String> form, String... keys) throws JSONException {
        for (String key : keys) {
            if (form.get(key) == null) {
                throw new JSONException("missing " + key);
            }
        }
    }

    private static boolean isSigned(Map<String, String> form) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (!e.getKey().equals("sign") && !e.getValue().isEmpty()) {
                text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        String sign = form.get("sign");
        return SignUtil.sign(text + SdkConfig.getValue("SQ_APP_KEY")).equals(sign)
                || SignUtil.sign(text + SdkConfig.getValue("SQ_INNER_CHANNEL_APP_KEY")).equals(sign);
    }

    private static String ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 1).put("data", data).toString();
    }

    private static String error(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
