// Replacement for Cairn's REST server (runs on 127.0.0.1 for tests and the start command): lifecycle, HTTP plumbing, test hooks.
package com.cyvodor.cairnserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.DateTimeException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** In-memory Cairn server; every hook and accessor locks the same store the handlers use. */
public final class CairnServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api;

    private CairnServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "cairn-server"); t.setDaemon(true); return t; });
        api = new Api(baseUrl());
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    public static CairnServer start() throws IOException { return start(0); }

    public static CairnServer start(int port) throws IOException { return new CairnServer(port); }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Start command: optional port argument, prints the base URL for the ApiSettings pref. */
    public static void main(String[] args) throws IOException {
        CairnServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            synchronized (api) { reply = api.handle(req); }
        } catch (Bad b) {
            reply = b.reply;
        } catch (JsonParseException | IllegalStateException | ClassCastException | IllegalArgumentException
                 | UnsupportedOperationException | DateTimeException | IndexOutOfBoundsException e) {
            reply = Api.err(400, 4, "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Api.err(500, 0, "Server error");
        }
        Headers h = ex.getResponseHeaders();
        if (reply.type != null) h.set("Content-Type", reply.type);
        if (reply.status == 401) h.set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(reply.body); }
        ex.close();
    }

    // ---- test hooks ----

    public void setTokenLifetimeMillis(long millis) { synchronized (api) { api.tokenLifetime = millis; } }

    /** Makes every access token issued so far expired; refresh tokens stay usable. */
    public void expireAccessTokens() { synchronized (api) { api.byAccess.values().forEach(s -> s.expires = 0); } }

    public void setFreeUntil(String email, long millis) {
        synchronized (api) {
            Account a = api.find(email);
            if (a == null) throw new IllegalArgumentException("no account " + email);
            a.freeUntil = millis;
        }
    }

    /** Queues one server-note command (e.g. {"type":"alert",...}) for that user's next user/sn, or for anyone's next sn call when email is null. */
    public void queueNote(String emailOrNull, String noteJson) {
        synchronized (api) {
            api.notes.computeIfAbsent(emailOrNull == null ? "" : emailOrNull.toLowerCase(), k -> new ArrayList<>())
                     .add(JsonParser.parseString(noteJson));
        }
    }

    /** Replaces the data/get_carriers answer ({"version":..,"countries":[..]}); empty until set. */
    public void setCarriers(String json) { synchronized (api) { api.carriers = JsonParser.parseString(json).getAsJsonObject(); } }

    // ---- read accessors (copies of the lists; the records are live) ----

    public List<Account> users() { synchronized (api) { return new ArrayList<>(api.accounts); } }

    public Account user(String email) { synchronized (api) { return api.find(email); } }

    public List<Trip> trips() { synchronized (api) { return new ArrayList<>(api.trips.values()); } }

    public List<Trip> cairns() { synchronized (api) { List<Trip> l = trips(); l.removeIf(t -> !t.isCairn()); return l; } }

    public Trip trip(String id) { synchronized (api) { return api.trips.get(id); } }

    public List<double[]> points(String tripId) { synchronized (api) { Trip t = api.trips.get(tripId); return t == null ? List.of() : new ArrayList<>(t.points); } }

    public List<JsonObject> coveragePoints() { synchronized (api) { return new ArrayList<>(api.ccPoints); } }

    public List<String> testpBodies() { synchronized (api) { return new ArrayList<>(api.testp); } }

    public List<JsonObject> purchases() { synchronized (api) { return new ArrayList<>(api.purchases); } }

    public List<JsonObject> premiumReports() { synchronized (api) { return new ArrayList<>(api.premiumReports); } }

    public List<String> forgotRequests() { synchronized (api) { return new ArrayList<>(api.forgot); } }

    public List<JsonObject> noteRequests() { synchronized (api) { return new ArrayList<>(api.noteRequests); } }

    // ---- records ----

    public static final class Account {
        public String username, email, givenName, surname, deviceInfo;
        public List<String> groups = new ArrayList<>();
        public long freeUntil;
        public byte[] photo;
        String photoId;
        byte[] salt, hash;
    }

    /** A cairn (state active / checked_in / deactivated) or an uploaded track (state null). */
    public static final class Trip {
        public final String id, type;
        public final Account owner;
        public JsonObject data, legInfo;
        public String state, name, activity;
        public boolean deleted, delayedCheckIn;
        public long startedAt, updatedAt, dueAt;
        public Long checkedInAt;
        public Double checkInLat, checkInLng;
        public final List<double[]> points = new ArrayList<>();

        Trip(String id, String type, Account owner) { this.id = id; this.type = type; this.owner = owner; }

        public boolean isCairn() { return "cairn".equals(type); }
    }

    // ---- HTTP helpers ----

    static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    static final class Bad extends RuntimeException {
        final Reply reply;
        Bad(Reply reply) { super(null, null, false, false); this.reply = reply; }
    }

    static final class Req {
        final String method, path, rawQuery;
        final Headers headers;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            rawQuery = ex.getRequestURI().getRawQuery();
            headers = ex.getRequestHeaders();
            body = ex.getRequestBody().readAllBytes();
        }

        String header(String name) { return headers.getFirst(name); }

        Map<String, String> query() { return decode(rawQuery); }

        Map<String, String> form() {
            String ct = header("Content-Type");
            if (ct == null || !ct.startsWith("application/x-www-form-urlencoded")) throw new Bad(Api.err(400, 4, "Expected a form body"));
            return decode(new String(body, UTF_8));
        }

        JsonObject json() {
            if (body.length == 0) throw new Bad(Api.err(400, 4, "Expected a JSON body"));
            return JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
        }

        /** Bytes of the multipart part with that name, or null. */
        byte[] part(String name) {
            String ct = header("Content-Type");
            int bi = ct == null ? -1 : ct.indexOf("boundary=");
            if (bi < 0) throw new Bad(Api.err(400, 4, "Expected a multipart body"));
            String boundary = ct.substring(bi + 9).split(";")[0].replace("\"", "").trim();
            byte[] delim = ("\r\n--" + boundary).getBytes(ISO_8859_1);
            int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
            while (pos >= 0 && pos + delim.length < body.length && body[pos + delim.length - 2] != '-') {
                int hs = pos + delim.length, he = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), hs);
                int next = he < 0 ? -1 : indexOf(body, delim, he + 4);
                if (next < 0) break;
                if (new String(body, hs, he - hs, UTF_8).contains("name=\"" + name + "\"")) return Arrays.copyOfRange(body, he + 4, next);
                pos = next + 2;
            }
            return null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }

        static Map<String, String> decode(String s) {
            Map<String, String> m = new HashMap<>();
            if (s == null) return m;
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
            return m;
        }
    }
}
