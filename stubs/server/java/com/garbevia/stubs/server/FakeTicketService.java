/*
 * Stand-in for the ticket web service, which cannot be had here: in-memory, seeded from
 * stubs/server/seed.json. It listens on http://localhost:18765 (the app's server_url is
 * http://localhost:18765/api, its images_url http://localhost:18765/images/%1$s.png), answers
 * every path of the app's Api enum with the FCSResponse envelope
 * {"code":"OK"|"ERROR"|"NOT_FOUND","message":...,"content":...}. This class is the HTTP side
 * and the test hooks; TicketState holds the state and does each operation. Tests start it, reset
 * it to the seed and inspect or change the state through the hooks at the end of this class.
 */
package com.garbevia.stubs.server;

import com.garbevia.stubs.server.TicketState.EventInfo;
import com.garbevia.stubs.server.TicketState.Registration;
import com.garbevia.stubs.server.TicketState.Tablet;
import com.garbevia.stubs.server.TicketState.Wristband;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class FakeTicketService {

    public static final int PORT = 18765;
    public static final String SEED_FILE = "stubs/server/seed.json";
    public static final String API_URL = "http://localhost:" + PORT + "/api";

    private static FakeTicketService running;

    private final Path seedFile;
    private final Gson gson = new Gson();
    private final List<RecordedRequest> requests = new ArrayList<>();
    private TicketState state;
    private boolean down;
    private HttpServer server;
    private ExecutorService executor;

    /** One request as received, for tests to look at. */
    public static class RecordedRequest {
        public final String method, path;
        public final Map<String, String> query;
        public final JsonElement body;

        RecordedRequest(String method, String path, Map<String, String> query, JsonElement body) {
            this.method = method; this.path = path; this.query = query; this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + " " + body;
        }
    }

    /** HTTP status plus the JSON to send (an envelope, or null for no body). */
    private static class Reply {
        final int status;
        final Object json;

        Reply(int status, Object json) {
            this.status = status; this.json = json;
        }
    }

    public FakeTicketService(Path seedFile) {
        this.seedFile = seedFile;
        this.state = TicketState.load(seedFile);
    }

    // ------------------------------------------------------------------ start / stop

    /** Starts the shared instance on port 18765 if it is not running; returns it either way. */
    public static synchronized FakeTicketService start() {
        if (running == null) {
            FakeTicketService service = new FakeTicketService(Paths.get(SEED_FILE));
            service.listen();
            running = service;
        }
        return running;
    }

    /** Stops the shared instance; the app then gets "connection refused". */
    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    /** The shared instance, or null when it is not running. */
    public static synchronized FakeTicketService get() {
        return running;
    }

    public void listen() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on 127.0.0.1:" + PORT, e);
        }
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "fake-ticket-service");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/api", this::handleApi);
        server.createContext("/images", this::handleImage);
        server.start();
    }

    public void close() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Runs the service alone, for trying it with curl: java ... FakeTicketService */
    public static void main(String[] args) {
        start();
        System.out.println("Fake ticket service on " + API_URL);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handleApi(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().substring("/api".length());
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement body = text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
            synchronized (this) {
                requests.add(new RecordedRequest(method, path, query, body));
                reply = down ? new Reply(500, null) : route(method, path, query, body);
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, TicketState.error("Server error: " + e));
        }
        byte[] bytes = reply.json == null ? new byte[0]
                : gson.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, reply.status, bytes);
    }

    private void handleImage(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith("/images/") ? path.substring("/images/".length()) : "";
        byte[] png = null;
        synchronized (this) {
            if (down) {
                send(ex, 500, new byte[0]);
                return;
            }
            for (EventInfo e : state.events.values()) {
                // The app puts the event name in the URL with spaces turned into '+'.
                if (e.logo && name.equals(e.name.replace(' ', '+') + ".png")) {
                    // Every logo is a plain 48 by 48 square coloured from the name's hash, not the
                    // event's real picture. Each channel stays within 0x40..0x7F.
                    png = png(48, 48, 0x404040 | (e.name.hashCode() & 0x7F7F7F));
                }
            }
        }
        if (png == null) {
            send(ex, 404, new byte[0]);
        } else {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            send(ex, 200, png);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Decodes the query as a server does: %xx escapes, and '+' as a space. */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decode(k), decode(v));
            }
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A solid-colour RGB PNG, written by hand so no AWT is needed. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16); raw.write(rgb >> 8); raw.write(rgb);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater())) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width); h.writeInt(height);
        h.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit, truecolour, deflate, no filter, no interlace
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length); d.write(t); d.write(data); d.writeInt((int) crc.getValue());
    }

    // ------------------------------------------------------------------ routing

    /** Paths the app sends with PUT; every other path is a GET. */
    private static final Set<String> PUT_PATHS = Set.of("newRegistration", "removeRegistration",
            "voidRegistrations", "registerLoadFunds", "loadFunds", "refund", "voidLoadFunds",
            "updatePinEmail", "updateTokenItem");

    private Reply route(String method, String path, Map<String, String> q, JsonElement body) {
        String[] seg = path.split("/");
        String op = seg.length > 1 ? seg[1] : "";
        if (!method.equals(PUT_PATHS.contains(op) ? "PUT" : "GET")) {
            return new Reply(405, null);
        }
        JsonObject o = TicketState.obj(body);
        Map<String, Object> answer;
        switch (op) {
            case "getCurrentEvents": answer = state.currentEvents(q.get("macAddress")); break;
            case "checkWristband": answer = state.checkWristband(seg.length > 2 ? seg[2] : "", q.get("event")); break;
            case "getUIDStatus": answer = state.uidStatus(q.get("tagUID"), q.get("event")); break;
            case "getTagsByEmail": answer = state.tagsByEmail(q.get("email"), q.get("eventId")); break;
            case "getTagsByCC": answer = state.tagsByCard(q.get("lastFour"), q.get("eventId")); break;
            case "getTagsByName":
                answer = state.tagsByName(q.get("firstName"), q.get("lastName"), q.get("eventId"));
                break;
            case "newRegistration": answer = state.newRegistration(o); break;
            case "removeRegistration": answer = state.removeRegistration(q.get("tagUID"), q.get("eventId")); break;
            case "voidRegistrations": answer = state.voidRequests(body, state.voidableRegistrations); break;
            case "registerLoadFunds": answer = state.registerLoadFunds(o); break;
            case "loadFunds": answer = state.loadFunds(o); break;
            case "refund": answer = state.refund(o); break;
            case "voidLoadFunds": answer = state.voidRequests(body, state.voidableLoads); break;
            case "updatePinEmail": answer = state.updatePinEmail(o); break;
            case "updateTokenItem": answer = state.updateTokenItem(o); break;
            default: return new Reply(404, null);
        }
        return new Reply(200, answer);
    }

    // ------------------------------------------------------------------ test hooks

    /** Back to the seed file's state; also clears the request log and setDown. */
    public synchronized void reset() {
        state = TicketState.load(seedFile);
        requests.clear();
        down = false;
    }

    /** While down, every request (API and images) is answered with HTTP 500 and no body. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /** A copy of the tag's registration for the event, or null. */
    public synchronized Registration registration(String uid, String eventId) {
        Registration r = state.registration(eventId, uid);
        return r == null ? null : r.copy();
    }

    /** A copy of the tag's registration in whichever event has one, or null. */
    public synchronized Registration registration(String uid) {
        for (Registration r : state.registrations.values()) {
            if (r.uid.equalsIgnoreCase(uid)) return r.copy();
        }
        return null;
    }

    public synchronized List<Registration> registrations(String eventId) {
        List<Registration> list = new ArrayList<>();
        for (Registration r : state.registrationsOf(eventId)) list.add(r.copy());
        return list;
    }

    /** The debit balance, 0 when the tag is not registered. */
    public synchronized double balance(String uid, String eventId) {
        Registration r = state.registration(eventId, uid);
        return r == null ? 0 : r.debitBalance.doubleValue();
    }

    /** Sets the balance (and enables debit) of an existing registration. */
    public synchronized void setBalance(String uid, String eventId, double balance) {
        Registration r = state.registration(eventId, uid);
        if (r == null) throw new IllegalArgumentException("No registration for " + uid + " in " + eventId);
        r.debitEnabled = true;
        r.debitBalance = BigDecimal.valueOf(balance).setScale(2, RoundingMode.HALF_UP);
    }

    /** The tag's tokens for the event, -1 for a tag that is not a wristband of the event. */
    public synchronized int tokens(String uid, String eventId) {
        Wristband w = state.wristbandByUid(eventId, uid);
        return w == null ? -1 : w.tokens;
    }

    public synchronized void setTokens(String uid, String eventId, int tokens) {
        Wristband w = state.wristbandByUid(eventId, uid);
        if (w == null) throw new IllegalArgumentException("No wristband " + uid + " in " + eventId);
        w.tokens = tokens;
    }

    public synchronized void addWristband(String eventId, String number, String uid) {
        Wristband w = new Wristband();
        w.eventId = eventId; w.number = number; w.uid = uid.toUpperCase(Locale.US);
        state.wristbands.add(w);
    }

    public synchronized void addTablet(String macAddress, int tabletId, String... eventIds) {
        Tablet t = new Tablet();
        t.macAddress = macAddress.toUpperCase(Locale.US);
        t.tabletId = tabletId;
        t.eventIds = new ArrayList<>(Arrays.asList(eventIds));
        state.tabletsByMac.put(t.macAddress, t);
    }

    public synchronized List<TicketState.Refund> refunds() {
        return new ArrayList<>(state.refunds);
    }

    public synchronized boolean isRequestUsed(String requestId) {
        return state.usedRequestIds.contains(requestId);
    }

    /** Ids voided by voidRegistrations / voidLoadFunds calls, in order. */
    public synchronized List<String> voidedRequestIds() {
        return new ArrayList<>(state.voidedRequestIds);
    }

    /** Every request received since start or reset, oldest first. */
    public synchronized List<RecordedRequest> requests() {
        return new ArrayList<>(requests);
    }

    /** The last request to /api/{op} (e.g. "refund"), or null. */
    public synchronized RecordedRequest lastRequest(String op) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            RecordedRequest r = requests.get(i);
            if (r.path.equals("/" + op) || r.path.startsWith("/" + op + "/")) return r;
        }
        return null;
    }

    public synchronized void clearRequests() {
        requests.clear();
    }
}
