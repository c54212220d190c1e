/*
 * Stand-in for the two servers the SDK talks to, which cannot be had here:
 * - the uuid service, https://uuidservice.example/sendTo/getuuid: takes the posted XNUuidParams JSON,
 *   gives each device a uuid and a local device id and keeps them (the same device asking again gets
 *   the same answer), and gives the limit reply to a device that asks more than LIMIT_REQUESTS times
 *   within LIMIT_WINDOW_MILLIS;
 * - the stats collector, https://stats.example (release) and http://test.stats.example (debug):
 *   decrypts the body that util.EncryptUtils made, reads "common" and "events", keeps and prints each
 *   event and answers success; a body it cannot decrypt or read gets a failure reply.
 * Replies are in bean.XNResponse form. It listens on 127.0.0.1, port 443 (HTTPS, with the key store
 * named by -Dstandin.keystore) and port 80 (HTTP); a hosts file maps the three names there.
 * Run alone: see README.
 */
package com.example.stats;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatatec.plus.statistic.bean.XNResponse;
import com.quatatec.plus.statistic.util.EncryptUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    public static final int LIMIT_REQUESTS = 5;
    public static final long LIMIT_WINDOW_MILLIS = 60_000L;

    private static StandInServer running;

    /** One received event with the common block of its upload and the host it was sent to. */
    public static final class Received {
        public final String host;
        public final JsonObject common;
        public final JsonObject event;

        Received(String host, JsonObject common, JsonObject event) {
            this.host = host;
            this.common = common;
            this.event = event;
        }
    }

    /** A device's answer, kept under its fingerprint and its local device id. */
    private static final class Device {
        final String uuid;
        final String localDeviceId;
        final Deque<Long> askedAt = new ArrayDeque<>();

        Device(String uuid, String localDeviceId) {
            this.uuid = uuid;
            this.localDeviceId = localDeviceId;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Device> devices = new HashMap<>();
    private final List<JsonObject> uuidRequests = new ArrayList<>();
    private final List<Received> received = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    private HttpsServer https;
    private HttpServer http;

    /** Starts the server once in this process and gives it; later calls give the same one. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer server = new StandInServer();
            server.listen();
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in uuid service and stats collector listening on 127.0.0.1:443 and :80");
        Thread.currentThread().join();
    }

    private void listen() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpHandler handler = this::handle;
        https.createContext("/", handler);
        http.createContext("/", handler);
        https.start();
        http.start();
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("standin.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stand-in/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String reply;
        if (host.equals("uuidservice.example") && exchange.getRequestURI().getPath().equals("/sendTo/getuuid")) {
            reply = uuid(new String(body, StandardCharsets.UTF_8));
        } else if (host.equals("stats.example") || host.equals("test.stats.example")) {
            reply = collect(host, body);
        } else {
            reply = unknown(host + exchange.getRequestURI());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String uuid(String json) {
        JsonObject params;
        try {
            params = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return response(400, "unreadable uuid params", null);
        }
        uuidRequests.add(params);
        String localDeviceId = text(params, "local_device_id");
        String fingerprint = "fp:" + text(params, "android_id") + "|" + text(params, "serial_number") + "|"
                + text(params, "mac") + "|" + text(params, "manufacturer") + "|" + text(params, "phone_model")
                + "|" + text(params, "gaid");
        Device device = localDeviceId.isEmpty() ? null : devices.get("id:" + localDeviceId);
        if (device == null) {
            device = devices.get(fingerprint);
        }
        if (device == null) {
            device = new Device(newId(), localDeviceId.isEmpty() ? newId() : localDeviceId);
        }
        devices.put(fingerprint, device);
        devices.put("id:" + device.localDeviceId, device);

        long now = System.currentTimeMillis();
        while (!device.askedAt.isEmpty() && now - device.askedAt.peekFirst() > LIMIT_WINDOW_MILLIS) {
            device.askedAt.removeFirst();
        }
        device.askedAt.addLast(now);
        if (device.askedAt.size() > LIMIT_REQUESTS) {
            System.out.println("[uuid service] limit for device " + device.localDeviceId);
            return response(XNResponse.CODE_LIMIT, "too many requests", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("uuid", device.uuid);
        data.addProperty("local_device_id", device.localDeviceId);
        System.out.println("[uuid service] uuid " + device.uuid + " local device id " + device.localDeviceId);
        return response(XNResponse.CODE_SUCCESS, "success", data);
    }

    private synchronized String collect(String host, byte[] body) {
        JsonObject common;
        JsonArray events;
        try {
            byte[] all = Base64.getDecoder().decode(body);
            Cipher cipher = Cipher.getInstance(EncryptUtils.TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, EncryptUtils.KEY,
                    new GCMParameterSpec(128, all, 0, EncryptUtils.IV_LENGTH));
            byte[] plain = cipher.doFinal(all, EncryptUtils.IV_LENGTH, all.length - EncryptUtils.IV_LENGTH);
            JsonObject upload = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
            common = upload.getAsJsonObject("common");
            events = upload.getAsJsonArray("events");
            if (common == null || events == null) {
                throw new IllegalArgumentException("no common or no events");
            }
        } catch (Exception e) {
            failures.add(host + ": " + e);
            System.out.println("[collector " + host + "] unreadable upload: " + e);
            return response(400, "unreadable upload", null);
        }
        for (JsonElement element : events) {
            JsonObject event = element.getAsJsonObject();
            received.add(new Received(host, common, event));
            System.out.println("[collector " + host + "] " + event);
        }
        return response(XNResponse.CODE_SUCCESS, "success", null);
    }

    private synchronized String unknown(String address) {
        failures.add(address);
        System.out.println("[stand-in] unknown address " + address);
        return response(404, "unknown address " + address, null);
    }

    private String response(int code, String msg, JsonObject data) {
        JsonObject response = new JsonObject();
        response.addProperty("code", code);
        response.addProperty("msg", msg);
        if (data != null) {
            response.add("data", data);
        }
        return gson.toJson(response);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Copies of what has come in so far. */
    public synchronized List<JsonObject> uuidRequests() {
        return new ArrayList<>(uuidRequests);
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    public synchronized List<String> failures() {
        return new ArrayList<>(failures);
    }

    /** The uuid the service keeps for a local device id, or null. */
    public synchronized String uuidOf(String localDeviceId) {
        Device device = devices.get("id:" + localDeviceId);
        return device == null ? null : device.uuid;
    }
}
