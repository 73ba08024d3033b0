// Stand-in for the conference backend the app calls: a small JDK HTTPS server on 127.0.0.1:1344 that
// answers for every host name in stubs/hosts (one server, the path decides). Its self-signed certificate
// for those names is in stubs/backend/tls.p12 (password "backend"), which the tests' JVM trusts (see the
// pom). Answers are computed from stubs/backend/data.json (or -Dbackend.data) plus in-memory state:
// registrations, OTPs, event attendance, contact queries, answers, group ratings, profile updates and
// uploaded images.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceBackend {
    public static final int PORT = 1344;
    // OTPs and the running server live in system properties so that a copy of this class in another class
    // loader (e.g. another Robolectric sandbox) sees the codes of, and can stop, the copy that holds the port.
    private static final String OTP = "backend.otp.", RUNNING = "backend.running", RECEIVED = "backend.received.";
    private static final String[] USER_KEYS = {"id", "name", "email", "city", "cell", "status", "image",
            "is_authorized", "is_profile_updated"};
    private static final String[] SYNC_KEYS = {"speakers", "delegates", "questions", "notifications", "attachments",
            "committee", "meals", "groups", "latest_version_code", "other_registration"};
    private static final Set<String> PATHS = new HashSet<>(Arrays.asList("/api/v1/check-cell-number",
            "/api/v1/check-otp", "/api/v1/update-profile", "/api/v1/last-sync", "/api/v1/events",
            "/attend-events-sync", "/will-attend", "/contact-us", "/admin/product/list", "/api/v1/answer",
            "/api/v1/rate-groups"));
    private static final DateTimeFormatter TIME_TEXT = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    private static final Random RANDOM = new Random();

    private static Path base;
    private static JSONObject data, conference;
    private static final Map<String, JSONObject> users = new LinkedHashMap<>();
    private static final Map<String, Set<String>> attendance = new HashMap<>(); // user id -> event ids
    private static final Map<String, byte[]> uploads = new HashMap<>(); // "images/u4.jpg" -> bytes
    private static final List<JSONObject> queries = new ArrayList<>(), answers = new ArrayList<>(),
            ratings = new ArrayList<>();
    private static int nextUserId;

    public static synchronized void start() {
        if (System.getProperties().get(RUNNING) != null) return;
        try {
            // The server binds only the loopback address, so it answers only requests made on this
            // machine.
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls()));
            load();
            s.createContext("/", ConferenceBackend::handle);
            s.start();
            System.getProperties().put(RUNNING, s);
            System.getProperties().put(RECEIVED + "answers", answers);
            System.getProperties().put(RECEIVED + "queries", queries);
        } catch (BindException e) {
            if (System.getProperties().get(RUNNING) == null) throw new UncheckedIOException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Bad backend key store: " + e.getMessage(), e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad backend data: " + e.getMessage(), e);
        }
    }

    /** Stops the server, whichever copy of this class started it. */
    public static synchronized void stop() {
        Object running = System.getProperties().remove(RUNNING);
        if (running != null) ((HttpServer) running).stop(0);
    }

    /** What the serving copy received so far, oldest first: "answers" or contact-us "queries". */
    public static String received(String kind) {
        return String.valueOf(System.getProperties().get(RECEIVED + kind));
    }

    /** The outbox: the last OTP sent to this cell number, or null. */
    public static String lastOtp(String cell) {
        return System.getProperty(OTP + cell);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Conference backend on https://127.0.0.1:" + PORT);
        new CountDownLatch(1).await();
    }

    private static SSLContext tls() throws IOException, GeneralSecurityException {
        char[] password = "backend".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/backend/tls.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private static void load() throws IOException, JSONException {
        Path file = Paths.get(System.getProperty("backend.data", "stubs/backend/data.json")).toAbsolutePath().normalize();
        base = file.getParent();
        data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        conference = data.getJSONObject("conference");
        users.clear();
        attendance.clear();
        uploads.clear();
        queries.clear();
        answers.clear();
        ratings.clear();
        nextUserId = 1;
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith(OTP)) System.clearProperty(key);
        }
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            users.put(u.getString("id"), u);
            nextUserId = Math.max(nextUserId, u.getInt("id") + 1);
        }
        list = data.getJSONArray("events");
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            LocalDate day = LocalDate.parse((String) e.remove("day"));
            LocalTime start = LocalTime.parse((String) e.remove("start")), end = LocalTime.parse((String) e.remove("end"));
            e.put("date", millis(day.atStartOfDay()));
            e.put("start_time", millis(day.atTime(start))).put("end_time", millis(day.atTime(end)));
            e.put("start_time_text", TIME_TEXT.format(start)).put("end_time_text", TIME_TEXT.format(end));
        }
        list = data.getJSONArray("notifications");
        for (int i = 0; i < list.length(); i++) {
            JSONObject n = list.getJSONObject(i);
            n.put("time", millis(LocalDateTime.parse((String) n.remove("at"))));
        }
    }

    private static long millis(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                serveFile(ex, path.substring(1));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject out;
            if (path.equals("/user/register")) {
                out = register(multipart(ex.getRequestHeaders().getFirst("Content-Type"), body));
            } else if (PATHS.contains(path)) {
                out = answer(path, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else {
                sendJson(ex, 404, fail("Unknown path " + path));
                return;
            }
            sendJson(ex, 200, out);
        } catch (JSONException | IllegalArgumentException e) {
            sendJson(ex, 400, fail("Bad request: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, fail("Server error: " + e));
        }
    }

    private static JSONObject answer(String path, JSONObject in) throws JSONException {
        if (path.equals("/api/v1/check-cell-number")) return checkCell(in);
        boolean confOk = conference.getString("id").equals(in.optString("conference_id"));
        if (path.equals("/admin/product/list")) return confOk ? ok("Exhibitors", exhibitors()) : fail("Unknown conference");
        String userId = in.optString("user_id");
        JSONObject user = users.get(userId);
        if (user == null) return fail("Unknown user");
        if (path.equals("/api/v1/check-otp")) {
            String otp = lastOtp(user.getString("cell"));
            return otp != null && otp.equals(in.optString("otp")) ? ok("OTP verified", userOut(user)) : fail("Invalid OTP");
        }
        if (path.equals("/api/v1/update-profile")) return updateProfile(user, in);
        if (!confOk) return fail("Unknown conference");
        switch (path) {
            case "/api/v1/last-sync":
                JSONObject d = new JSONObject();
                for (String key : SYNC_KEYS) d.put(key, data.get(key));
                d.put("events", events(userId)).put("ipl_module_activation", conference.get("ipl_module_activation"));
                return ok("Synced", d);
            case "/api/v1/events":
                return ok("Events", events(userId));
            case "/attend-events-sync":
                JSONArray list = in.getJSONArray("events");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject e = list.getJSONObject(i);
                    attend(userId, e.getString("eventId"), e.get("willAttend"));
                }
                return ok("Attendance synced (" + list.length() + ")", null);
            case "/will-attend":
                attend(userId, in.getString("event_id"), in.get("will_attend"));
                return ok("Attendance saved", null);
            case "/contact-us":
                queries.add(new JSONObject().put("user_id", userId).put("query", in.getString("query")));
                return ok("Thank you, we will contact you soon", null);
            case "/api/v1/answer":
                answers.add(new JSONObject().put("user_id", userId).put("question_id", in.getString("question_id"))
                        .put("answer", in.getString("answer")));
                return ok("Answer saved", null);
            default: // "/api/v1/rate-groups"
                JSONArray r = in.getJSONArray("ratings");
                for (int i = 0; i < r.length(); i++) ratings.add(r.getJSONObject(i).put("user_id", userId));
                return ok("Ratings saved (" + r.length() + ")", null);
        }
    }

    private static JSONObject checkCell(JSONObject in) throws JSONException {
        JSONObject d = new JSONObject().put("conference", conference);
        JSONObject user = findUser(in.optString("cell"), in.optString("country_code"));
        if (user == null) return fail("Cell number is not registered").put("data", d);
        newOtp(user);
        return ok("OTP sent", d.put("id", user.get("id")));
    }

    private static JSONObject register(Map<String, Object> f) throws JSONException {
        String name = text(f, "name").trim(), cell = text(f, "cell").trim(), cc = text(f, "country_code");
        if (name.isEmpty() || cell.isEmpty()) return fail("Name and cell are required");
        if (!conference.getString("id").equals(text(f, "conference_id"))) return fail("Unknown conference");
        if (findUser(cell, cc) != null) return fail("Cell number already registered");
        int id = nextUserId++;
        JSONObject u = new JSONObject();
        for (Map.Entry<String, Object> e : f.entrySet()) {
            if (e.getValue() instanceof String) u.put(e.getKey(), e.getValue());
        }
        String image = "false";
        if (f.get("image") instanceof byte[]) {
            image = "images/u" + id + ".jpg";
            uploads.put(image, (byte[]) f.get("image"));
        }
        u.put("id", id).put("name", name).put("cell", cell).put("email", text(f, "email")).put("city", text(f, "city"))
                .put("status", "Delegate").put("image", image).put("is_authorized", false).put("is_profile_updated", false);
        users.put(String.valueOf(id), u);
        newOtp(u);
        return ok("Registered", new JSONObject().put("id", id).put("cell", cell).put("country_code", cc)
                .put("country_iso_code", text(f, "country_iso_code")));
    }

    private static JSONObject updateProfile(JSONObject user, JSONObject in) throws JSONException {
        for (String key : new String[]{"name", "email", "city"}) {
            if (in.has(key)) user.put(key, in.getString(key));
        }
        String image = in.optString("image");
        if (!image.isEmpty()) {
            byte[] bytes = Base64.getMimeDecoder().decode(image);
            if (bytes.length == 0) return fail("Invalid image");
            String path = "images/u" + user.get("id") + ".jpg";
            uploads.put(path, bytes);
            user.put("image", path);
        }
        user.put("is_profile_updated", true);
        return ok("Profile updated", userOut(user));
    }

    private static JSONObject findUser(String cell, String countryCode) throws JSONException {
        for (JSONObject u : users.values()) {
            if (u.getString("cell").equals(cell) && u.getString("country_code").equals(countryCode)) return u;
        }
        return null;
    }

    /**
     * No text message goes out in this stub: the four-digit code, from 1000 to 9999, is only
     * printed to standard output and kept in a system property under the cell number, where
     * lastOtp reads it back.
     */
    private static void newOtp(JSONObject user) throws JSONException {
        String otp = String.valueOf(1000 + RANDOM.nextInt(9000));
        System.setProperty(OTP + user.getString("cell"), otp);
        System.out.println("SMS to " + user.getString("cell") + ": OTP " + otp);
    }

    private static JSONObject userOut(JSONObject user) throws JSONException {
        return new JSONObject(user, USER_KEYS);
    }

    private static void attend(String userId, String eventId, Object willAttend) {
        Set<String> mine = attendance.computeIfAbsent(userId, k -> new HashSet<>());
        String v = String.valueOf(willAttend);
        if (v.equals("true") || v.equals("1")) mine.add(eventId);
        else mine.remove(eventId);
    }

    private static JSONArray events(String userId) throws JSONException {
        Set<String> mine = attendance.getOrDefault(userId, new HashSet<>());
        JSONArray list = data.getJSONArray("events"), out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = new JSONObject(list.getJSONObject(i).toString());
            out.put(e.put("favourite", mine.contains(e.getString("id")) ? 1 : 0));
        }
        return out;
    }

    private static JSONArray exhibitors() throws JSONException {
        JSONArray list = data.getJSONArray("exhibitors");
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) sorted.add(list.getJSONObject(i));
        sorted.sort((a, b) -> Integer.compare(a.optInt("sequence"), b.optInt("sequence")));
        return new JSONArray(sorted);
    }

    /** Minimal multipart/form-data reader: text parts become Strings, parts with a filename byte[]. */
    private static Map<String, Object> multipart(String type, byte[] body) {
        Map<String, Object> fields = new HashMap<>();
        if (type == null || !type.contains("boundary=")) return fields;
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher m = name.matcher(head);
            if (!m.find()) continue;
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            fields.put(m.group(1), head.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String text(Map<String, Object> f, String key) {
        Object v = f.get(key);
        return v instanceof String ? (String) v : "";
    }

    private static void serveFile(HttpExchange ex, String rel) throws IOException {
        byte[] bytes = uploads.get(rel);
        Path p = base.resolve(rel).normalize();
        if (bytes == null && p.startsWith(base) && Files.isRegularFile(p)) bytes = Files.readAllBytes(p);
        if (bytes == null) {
            sendJson(ex, 404, fail("No file " + rel));
            return;
        }
        String type = rel.endsWith(".png") ? "image/png" : rel.endsWith(".jpg") || rel.endsWith(".jpeg") ? "image/jpeg"
                : rel.endsWith(".json") ? "application/json" : "application/octet-stream";
        send(ex, 200, type, bytes);
    }

    private static JSONObject ok(String message, Object data) {
        return result(true, message, data);
    }

    private static JSONObject fail(String message) {
        return result(false, message, null);
    }

    private static JSONObject result(boolean flag, String message, Object data) {
        try {
            JSONObject o = new JSONObject().put("flag", flag).put("message", message);
            return data == null ? o : o.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
