// Replacement for Cairn's REST server (runs on 127.0.0.1 for tests and the start command): the endpoints and their data.
package com.cyvodor.cairnserver;

import com.cyvodor.cairnserver.CairnServer.*;
import com.google.gson.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.util.*;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Api {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** The old API's HMAC key: the app's placeholder secret (api/CairnAuthInterceptor.kt). */
    static final String API_SECRET = "YOUR_API_SECRET";
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    static final class Session { Account account; String access, refresh; long expires; }

    final String base;
    final SecureRandom random = new SecureRandom();
    final List<Account> accounts = new ArrayList<>();
    final Map<String, Session> byAccess = new HashMap<>(), byRefresh = new HashMap<>();
    final Map<String, Trip> trips = new LinkedHashMap<>();
    final Map<String, List<JsonElement>> notes = new HashMap<>();
    final List<JsonObject> ccPoints = new ArrayList<>(), purchases = new ArrayList<>(), premiumReports = new ArrayList<>(), noteRequests = new ArrayList<>();
    final List<String> testp = new ArrayList<>(), forgot = new ArrayList<>();
    JsonObject carriers = JsonParser.parseString("{\"version\":\"0\",\"countries\":[]}").getAsJsonObject();
    long tokenLifetime = 3600_000;

    Api(String base) { this.base = base; }

    Reply handle(Req r) {
        String m = r.method, p = r.path;
        if (p.equals("api/cc") && m.equals("POST")) return signed(r) ? cc(r.json()) : err(403, 4, "Bad signature");
        if (p.equals("data/get_carriers") && m.equals("GET")) return signed(r) ? json(200, carriers) : err(403, 4, "Bad signature");
        if (p.startsWith("photos/") && m.equals("GET")) return photo(p.substring(7).replace(".jpg", ""));
        if (!p.startsWith("api2/")) return err(404, 0, "Not found");
        p = p.substring(5);
        switch (m + " " + p) {
            case "POST accounts/create": return create(r.form());
            case "POST oauth/token": return token(r.form());
            // This stub refuses every social sign-in with 403 and code 5, because, as its message
            // says, it cannot check the Facebook sign-in that the real service handles. r.form()
            // still runs first, so a body that isn't a form gets the 400 form error instead.
            case "POST accounts/login_social": r.form(); return err(403, 5, "Facebook sign-in can't be checked by this server.");
            case "POST accounts/forgot": return forgot(r.form().get("l"));
            case "POST sn": return notes(null, r.json());
            case "POST testp": return testp(new String(r.body, UTF_8));
            case "POST log_purchase": return logPurchase(bearer(r), r.json());
        }
        if (!p.startsWith("user")) return err(404, 0, "Not found");
        Account a = bearer(r);
        if (a == null) return err(401, 0, "Missing, unknown or expired access token");
        switch (m + " " + p) {
            case "POST user/sn": return notes(a, r.json());
            case "POST user/update_profile": return updateProfile(a, r.form());
            case "POST user/change_email": return changeEmail(a, r.form());
            case "POST user/change_password": return changePassword(a, r.form());
            case "POST user2/update_profile_photo": return uploadPhoto(a, r.part("profile_photo"));
            case "POST user/profile_photo": r.json(); return photoUrl(a);
            case "POST user/set_premium": return setPremium(a, r.json());
            case "POST user/cairn/start": return startCairn(a, r.json());
            case "POST user/cairn/checkin": return checkIn(a, r.json());
            case "GET user/trips": return getTrips(a, r.query());
            case "POST user/trips/update": return updateTrips(a, r.json());
        }
        String[] s = p.split("/");
        if (s.length == 4 && s[1].equals("cairn") && s[3].equals("deactivate") && m.equals("POST")) return deactivate(a, s[2]);
        if (s.length >= 3 && s.length <= 4 && s[0].equals("user") && s[1].equals("trips")) {
            if (s.length == 3 && m.equals("POST")) return insertTrip(a, s[2], r.json());
            Trip t = trips.get(s[2]);
            if (t == null || t.owner != a) return err(404, 0, "No such trip");
            if (s.length == 4 && s[3].equals("points") && m.equals("GET")) return json(200, pointsOf(t));
            if (s.length == 4 && s[3].equals("points") && m.equals("POST")) return addPoints(t, r.json());
        }
        return err(404, 0, "Not found");
    }

    // ---- accounts and tokens ----

    Account find(String login) {
        for (Account a : accounts) if (a.email.equalsIgnoreCase(login) || a.username.equalsIgnoreCase(login)) return a;
        return null;
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update(salt);
            return d.digest(password.getBytes(UTF_8));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void setPassword(Account a, String password) {
        a.salt = new byte[16];
        random.nextBytes(a.salt);
        a.hash = hash(a.salt, password);
    }

    private static boolean checks(Account a, String password) { return MessageDigest.isEqual(a.hash, hash(a.salt, password)); }

    private String newToken() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    Account bearer(Req r) {
        for (String h : r.headers.getOrDefault("Authorization", List.of())) {
            Session s = h.startsWith("Bearer ") ? byAccess.get(h.substring(7).trim()) : null;
            if (s != null && s.expires > System.currentTimeMillis()) return s.account;
        }
        return null;
    }

    private Reply tokens(Account a) {
        Session s = new Session();
        s.account = a; s.access = newToken(); s.refresh = newToken();
        s.expires = System.currentTimeMillis() + tokenLifetime;
        byAccess.put(s.access, s);
        byRefresh.put(s.refresh, s);
        return json(200, obj("access_token", s.access, "token_type", "bearer", "expires_in", (int) (tokenLifetime / 1000), "refresh_token", s.refresh,
                "user", obj("givenName", a.givenName, "surname", a.surname, "groupsArray", a.groups, "username", a.username, "email", a.email, "freeUntil", a.freeUntil)));
    }

    private Reply create(Map<String, String> f) {
        String email = need(f, "username").trim(), password = need(f, "password"), given = need(f, "givenName").trim();
        if (!EMAIL.matcher(email).matches()) return err(400, 4, "Please enter a valid email address.");
        if (password.length() < 4) return err(400, 4, "Your password needs at least 4 characters.");
        if (given.isEmpty()) return err(400, 4, "Please enter your first name.");
        if (find(email) != null) return err(409, 2, "An account with this email already exists.");
        Account a = new Account();
        a.username = email; a.email = email; a.givenName = given;
        a.surname = f.getOrDefault("surname", "").trim();
        a.deviceInfo = f.get("deviceInfo");
        setPassword(a, password);
        accounts.add(a);
        return tokens(a);
    }

    private Reply token(Map<String, String> f) {
        String grant = need(f, "grant_type");
        if (grant.equals("password")) {
            Account a = find(need(f, "username").trim());
            if (a == null || !checks(a, need(f, "password"))) return err(400, 1, "The email or password is incorrect.");
            a.deviceInfo = f.getOrDefault("deviceInfo", a.deviceInfo);
            return tokens(a);
        }
        if (grant.equals("refresh_token")) {
            Session old = byRefresh.remove(need(f, "refresh_token"));
            if (old == null) return err(400, 1, "Your session has ended; please sign in again.");
            byAccess.remove(old.access);
            return tokens(old.account);
        }
        return err(400, 4, "Unsupported grant_type " + grant);
    }

    private Reply forgot(String email) {
        if (email == null || email.isBlank()) return err(400, 2000, "Please enter your email address.");
        if (!EMAIL.matcher(email.trim()).matches()) return err(400, 2002, "That email address isn't valid.");
        Account a = find(email.trim());
        if (a == null) return err(404, 2016, "There is no account with that email address.");
        forgot.add(a.email);
        return ok();
    }

    private Reply updateProfile(Account a, Map<String, String> f) {
        String[] keys = need(f, "k").split(":"), values = need(f, "u").split(":", -1);
        if (keys.length != values.length) return err(400, 4, "k and u need the same number of ':'-separated items");
        for (int i = 0; i < keys.length; i++) {
            if (!keys[i].equals("firstName") && !keys[i].equals("lastName")) return err(400, 4, "Unknown profile key " + keys[i]);
            if (keys[i].equals("firstName") && values[i].isBlank()) return err(400, 4, "Please enter your first name.");
        }
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals("firstName")) a.givenName = values[i].trim(); else a.surname = values[i].trim();
        }
        return ok();
    }

    private Reply changeEmail(Account a, Map<String, String> f) {
        String email = need(f, "e").trim();
        if (!checks(a, need(f, "p"))) return err(400, 3, "The password is incorrect.");
        if (!EMAIL.matcher(email).matches()) return err(400, 1, "Please enter a valid email address.");
        Account other = find(email);
        if (other != null && other != a) return err(409, 1, "That email address is already in use.");
        if (a.username.equalsIgnoreCase(a.email)) a.username = email;
        a.email = email;
        return tokens(a);
    }

    private Reply changePassword(Account a, Map<String, String> f) {
        String np = need(f, "np");
        if (!checks(a, need(f, "op"))) return err(400, 3, "The current password is incorrect.");
        if (np.length() < 4) return err(400, 1, "Your new password needs at least 4 characters.");
        setPassword(a, np);
        return tokens(a);
    }

    private Reply uploadPhoto(Account a, byte[] bytes) {
        if (bytes == null || bytes.length == 0) return err(400, 4, "Missing profile_photo part");
        a.photo = bytes;
        a.photoId = newToken();
        return photoUrl(a);
    }

    private Reply photoUrl(Account a) {
        return json(200, obj("profilePhoto", a.photo == null ? "" : base + "photos/" + a.photoId + ".jpg"));
    }

    private Reply photo(String id) {
        for (Account a : accounts) if (a.photo != null && a.photoId.equals(id)) return new Reply(200, "image/jpeg", a.photo);
        return err(404, 0, "No such photo");
    }

    // ---- notes, logging, purchases ----

    private Reply notes(Account a, JsonObject req) {
        need(req, "did");
        JsonObject logged = req.deepCopy();
        if (a != null) logged.addProperty("account", a.email);
        noteRequests.add(logged);
        JsonArray commands = new JsonArray();
        if (a != null) notes.getOrDefault(a.email.toLowerCase(), new ArrayList<>()).forEach(commands::add);
        notes.getOrDefault("", new ArrayList<>()).forEach(commands::add);
        if (a != null) notes.remove(a.email.toLowerCase());
        notes.remove("");
        return json(200, obj("commands", commands));
    }

    private Reply testp(String body) {
        JsonElement e = JsonParser.parseString(body);
        testp.add(e.isJsonPrimitive() ? e.getAsString() : body);
        return ok();
    }

    private Reply logPurchase(Account a, JsonObject req) {
        need(req, "transactionId");
        need(req, "sku");
        JsonObject logged = req.deepCopy();
        if (a != null) logged.addProperty("account", a.email);
        purchases.add(logged);
        return ok();
    }

    /** Records what the app reports; grants nothing. */
    private Reply setPremium(Account a, JsonObject req) {
        int v = req.has("value") ? req.get("value").getAsInt() : -1;
        if (v != 0 && v != 1) return err(400, 4, "value must be 0 or 1");
        premiumReports.add(obj("email", a.email, "value", v, "at", System.currentTimeMillis()));
        return ok();
    }

    // ---- cairns ----

    private Reply startCairn(Account a, JsonObject req) {
        String id = need(req, "c");
        Double.parseDouble(need(req, "lt"));
        Double.parseDouble(need(req, "lg"));
        long due = utc(need(req, "dt"));
        JsonArray r2 = req.has("r2") && req.get("r2").isJsonArray() ? req.getAsJsonArray("r2") : new JsonArray();
        if (r2.size() < 1 || r2.size() > 10) return err(400, 4, "A cairn needs 1 to 10 recipients");
        for (JsonElement e : r2) { need(e.getAsJsonObject(), "name"); need(e.getAsJsonObject(), "email"); }
        Trip t = trips.get(id);
        if (t != null) return t.owner == a && "active".equals(t.state) ? ok() : err(409, 4, "That cairn id is already used");
        t = new Trip(id, "cairn", a);
        t.data = req; t.state = "active"; t.dueAt = due;
        t.startedAt = t.updatedAt = System.currentTimeMillis();
        trips.put(id, t);
        return ok();
    }

    private Reply checkIn(Account a, JsonObject req) {
        Trip t = trips.get(need(req, "c"));
        if (t == null || t.owner != a || !t.isCairn() || "deactivated".equals(t.state)) return err(404, 0, "No such cairn");
        if ("active".equals(t.state)) {
            String lt = str(req, "lt"), lg = str(req, "lg");
            if (lt != null && !lt.isEmpty() && lg != null && !lg.isEmpty()) { t.checkInLat = Double.parseDouble(lt); t.checkInLng = Double.parseDouble(lg); }
            t.delayedCheckIn = req.has("sendsms") && req.get("sendsms").getAsBoolean();
            checkedIn(t);
        }
        return ok();
    }

    private static void checkedIn(Trip t) {
        t.state = "checked_in";
        t.checkedInAt = t.updatedAt = System.currentTimeMillis();
    }

    /** An id the server never saw counts as done, since the app sends ids whose start may not have arrived. */
    private Reply deactivate(Account a, String id) {
        Trip t = trips.get(id);
        if (t == null) return ok();
        if (t.owner != a || !t.isCairn()) return err(404, 0, "No such cairn");
        t.state = "deactivated";
        t.deleted = true;
        t.updatedAt = System.currentTimeMillis();
        return ok();
    }

    /** Old API: stores coverage points (attached to the device's own cairn) and applies a delayed check-in. */
    private Reply cc(JsonObject req) {
        String device = need(req, "d");
        for (JsonElement e : arr(req, "b")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("d", device);
            ccPoints.add(p);
            Trip t = ownCairn(str(p, "c"), device);
            if (t == null) continue;
            String alt = str(p, "a");
            double elev = alt == null || alt.equals("null") ? 0 : Double.parseDouble(alt);
            t.points.add(new double[]{Double.parseDouble(need(p, "lg")), Double.parseDouble(need(p, "lt")), elev, utc(need(p, "ra"))});
            t.points.sort(Comparator.comparingDouble(c -> c[3]));
            t.updatedAt = System.currentTimeMillis();
        }
        JsonObject in = req.has("checkin") && req.get("checkin").isJsonObject() ? req.getAsJsonObject("checkin") : null;
        Trip t = in == null ? null : ownCairn(str(in, "c"), device);
        if (t != null && "active".equals(t.state)) {
            t.checkInLat = in.get("lt").getAsDouble();
            t.checkInLng = in.get("lg").getAsDouble();
            t.delayedCheckIn = true;
            checkedIn(t);
        }
        return ok();
    }

    private Trip ownCairn(String id, String device) {
        Trip t = id == null ? null : trips.get(id);
        return t != null && t.isCairn() && device.equals(str(t.data, "d")) ? t : null;
    }

    // ---- trips ----

    private Reply getTrips(Account a, Map<String, String> q) {
        long after = Long.parseLong(q.getOrDefault("updated_after", "0"));
        int size = Integer.parseInt(q.getOrDefault("pagesize", "40")), skip = Integer.parseInt(q.getOrDefault("skip", "0"));
        if (size < 1 || size > 1000 || skip < 0) return err(400, 4, "Bad pagesize or skip");
        List<Trip> mine = new ArrayList<>();
        for (Trip t : trips.values()) if (t.owner == a && t.updatedAt > after) mine.add(t);
        mine.sort(Comparator.comparingLong((Trip t) -> t.updatedAt).thenComparing(t -> t.id));
        JsonArray out = new JsonArray();
        for (int i = skip; i < Math.min(mine.size(), skip + size); i++) out.add(render(mine.get(i)));
        return json(200, out);
    }

    private Reply insertTrip(Account a, String id, JsonObject req) {
        JsonObject trip = req.get("trip") instanceof JsonObject ? req.getAsJsonObject("trip") : null;
        if (trip == null || !id.equals(str(trip, "cairn_id"))) return err(400, 4, "trip.cairn_id must match the path");
        need(trip, "_type");
        Trip t = trips.get(id);
        if (t != null && (t.owner != a || t.isCairn())) return err(409, 4, "That trip id is already used");
        if (t == null) trips.put(id, t = new Trip(id, str(trip, "_type"), a));
        t.data = trip;
        t.name = str(trip, "trip_name");
        t.activity = str(trip, "track_activity_type");
        t.deleted = trip.has("deleted") && trip.get("deleted").getAsBoolean();
        t.updatedAt = System.currentTimeMillis();
        return ok();
    }

    /** Appends a batch at pointSet.start (dropping anything stored from there on); a gap is refused. */
    private Reply addPoints(Trip t, JsonObject req) {
        JsonObject ps = req.get("pointSet") instanceof JsonObject ? req.getAsJsonObject("pointSet") : new JsonObject();
        int start = Integer.parseInt(need(ps, "start"));
        if (t.isCairn()) return err(409, 4, "Points of a cairn come from the coverage upload");
        if (start < 0 || start > t.points.size()) return err(400, 4, "start " + start + " leaves a gap; " + t.points.size() + " stored");
        List<double[]> batch = new ArrayList<>();
        for (JsonElement e : arr(ps, "points")) {
            double[] c = GSON.fromJson(e, double[].class);
            if (c.length < 2) return err(400, 4, "A point needs at least longitude and latitude");
            batch.add(c);
        }
        t.points.subList(start, t.points.size()).clear();
        t.points.addAll(batch);
        if (ps.has("legInfo") && ps.get("legInfo").isJsonObject()) t.legInfo = ps.getAsJsonObject("legInfo");
        return json(200, obj("success", true, "status", "ok", "uploaded", t.points.size()));
    }

    private Reply updateTrips(Account a, JsonObject req) {
        JsonArray done = new JsonArray();
        for (JsonElement e : arr(req, "edits")) {
            JsonObject ed = e.getAsJsonObject();
            Trip t = trips.get(need(ed, "cairn_id"));
            boolean delete = ed.has("deleted") && !ed.get("deleted").isJsonNull() && ed.get("deleted").getAsBoolean();
            if (t == null && delete) done.add(ed.get("id"));
            if (t == null || t.owner != a) continue;
            if (delete) t.deleted = true;
            if (str(ed, "trip_name") != null) t.name = str(ed, "trip_name");
            if (str(ed, "track_activity_type") != null) t.activity = str(ed, "track_activity_type");
            t.updatedAt = System.currentTimeMillis();
            done.add(ed.get("id"));
        }
        return json(200, done);
    }

    /** TripData as the app reads it. */
    private JsonObject render(Trip t) {
        JsonObject o = t.isCairn() ? new JsonObject() : t.data.deepCopy();
        o.remove("localTrackState");
        obj(o, "cairn_id", t.id, "email", t.owner.email, "deleted", t.deleted, "updatedAt", iso(t.updatedAt),
                "trip_name", t.name == null ? "" : t.name, "track_activity_type", t.activity);
        if (!t.isCairn()) return o;
        JsonObject d = t.data;
        double lat = Double.parseDouble(str(d, "lt")), lon = Double.parseDouble(str(d, "lg"));
        obj(o, "_type", "cairn", "cairn_start", iso(t.startedAt), "cairn_checkin", t.checkedInAt == null ? null : iso(t.checkedInAt),
                "destination", str(d, "w"), "safe", "checked_in".equals(t.state), "recipients", d.get("r2"), "msg", d.get("m"),
                "points", cairnPoints(t), "lat", lat, "lon", lon, "expected_return", d.get("e"), "expected_return_dt", iso(t.dueAt), "timezone", d.get("tz"));
        double minX = lon, maxX = lon, minY = lat, maxY = lat;
        JsonArray seg = new JsonArray(), coords = new JsonArray();
        for (int i = 0; i < t.points.size(); i++) {
            double[] c = t.points.get(i);
            if (i == 0) { minX = maxX = c[0]; minY = maxY = c[1]; }
            minX = Math.min(minX, c[0]); maxX = Math.max(maxX, c[0]); minY = Math.min(minY, c[1]); maxY = Math.max(maxY, c[1]);
            seg.add(GSON.toJsonTree(c));
        }
        if (seg.size() > 0) coords.add(seg);
        return obj(o, "simple_points", obj("coordinates", coords, "range", new double[]{maxX - minX, maxY - minY},
                "center", new double[]{(minX + maxX) / 2, (minY + maxY) / 2}, "last_updated_from_size", t.points.size()));
    }

    private static JsonArray cairnPoints(Trip t) {
        JsonArray a = new JsonArray();
        for (double[] c : t.points) a.add(obj("lt", c[1], "lg", c[0], "elev", c[2], "ra", iso((long) c[3])));
        return a;
    }

    /** TripPoints: cairn points, or the track split into legs by legInfo.perLeg. */
    private static JsonObject pointsOf(Trip t) {
        JsonObject o = new JsonObject();
        if (t.isCairn()) { o.add("points", cairnPoints(t)); return o; }
        JsonArray legs = new JsonArray(), times = new JsonArray();
        List<Integer> perLeg = new ArrayList<>();
        if (t.legInfo != null && t.legInfo.has("perLeg")) for (JsonElement e : t.legInfo.getAsJsonArray("perLeg")) perLeg.add(e.getAsInt());
        if (perLeg.stream().mapToInt(Integer::intValue).sum() != t.points.size()) perLeg = List.of(t.points.size());
        int at = 0;
        for (int n : perLeg) { legs.add(GSON.toJsonTree(t.points.subList(at, at + n))); at += n; }
        if (t.legInfo != null && t.legInfo.has("legTimes")) for (JsonElement e : t.legInfo.getAsJsonArray("legTimes")) {
            JsonArray pair = new JsonArray();
            for (JsonElement ms : e.getAsJsonArray()) pair.add(iso(ms.getAsLong()));
            times.add(pair);
        }
        o.add("track_points", obj("leg_times", times, "coordinates", legs));
        return o;
    }

    // ---- helpers ----

    /** The old API signs every query parameter plus ts, sorted and joined with '&', with HmacSHA256. */
    private static boolean signed(Req r) {
        List<String> pairs = new ArrayList<>();
        String sig = null;
        boolean ts = false;
        if (r.rawQuery != null) for (String kv : r.rawQuery.split("&")) {
            Map<String, String> one = Req.decode(kv);
            for (Map.Entry<String, String> e : one.entrySet()) {
                if (e.getKey().equals("s")) sig = e.getValue();
                else { ts |= e.getKey().equals("ts"); pairs.add(e.getKey() + "=" + e.getValue()); }
            }
        }
        if (sig == null || !ts) return false;
        pairs.sort(null);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(API_SECRET.getBytes(UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(String.join("&", pairs).getBytes(UTF_8))) hex.append(String.format("%02x", b));
            return MessageDigest.isEqual(hex.toString().getBytes(UTF_8), sig.getBytes(UTF_8));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC, optionally followed by an offset such as " +0000". */
    static long utc(String s) {
        String[] p = s.trim().split(" ");
        ZoneOffset z = p.length > 2 ? ZoneOffset.of(p[2]) : ZoneOffset.UTC;
        return LocalDateTime.parse(p[0] + "T" + p[1]).toInstant(z).toEpochMilli();
    }

    /** ISO 8601, which the app's default Gson date adapter accepts. */
    static String iso(long millis) { return Instant.ofEpochMilli(millis).toString(); }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String need(JsonObject o, String k) {
        String v = str(o, k);
        if (v == null || v.isBlank()) throw new Bad(err(400, 4, "Missing " + k));
        return v;
    }

    static String need(Map<String, String> f, String k) {
        String v = f.get(k);
        if (v == null || v.isEmpty()) throw new Bad(err(400, 4, "Missing " + k));
        return v;
    }

    static JsonArray arr(JsonObject o, String k) {
        if (!(o.get(k) instanceof JsonArray)) throw new Bad(err(400, 4, "Missing list " + k));
        return o.getAsJsonArray(k);
    }

    static JsonObject obj(Object... kv) { return obj(new JsonObject(), kv); }

    /** Adds name/value pairs to o; values go through Gson, a null value becomes JSON null. */
    static JsonObject obj(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static Reply ok() { return new Reply(200, null, new byte[0]); }

    static Reply json(int status, JsonElement body) { return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8)); }

    /** Error body as the app's LoginError reads it: {"code":..,"userMessage":..}. */
    static Reply err(int status, int code, String message) {
        return json(status, obj("code", code, "userMessage", message));
    }
}
