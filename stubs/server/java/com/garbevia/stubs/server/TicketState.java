/*
 * Stand-in for the ticket web service, which cannot be had here: in-memory, seeded from
 * stubs/server/seed.json. This class is the service's state (tablets, events, wristbands,
 * registrations, tokens, used request ids and what each voidable request did) and its
 * operations, one per Api path, each answering an FCSResponse envelope (code, message, content).
 * FakeTicketService serves it over HTTP and guards every access with its own lock.
 */
package com.garbevia.stubs.server;

import com.garbevia.tickets.android.utils.EncryptionUtilities;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TicketState {

    /** A tablet known by the MAC address it reports, with the events it may work. */
    public static class Tablet {
        public String macAddress;
        public int tabletId;
        public List<String> eventIds = new ArrayList<>();
    }

    /** An event; {@code logo} tells whether /images serves a picture for it. */
    public static class EventInfo {
        public String id;
        public String name;
        public String tag;
        public boolean logo;
    }

    /** A wristband issued for an event: printed number, chip uid and its token count. */
    public static class Wristband {
        public String eventId;
        public String number;
        public String uid;
        public int tokens;
    }

    /** A tag's registration for one event. The PIN is kept in plain text here. */
    public static class Registration {
        public String eventId;
        public String uid;
        public String nickname;
        public String firstName;
        public String lastName;
        public String email;
        public String pin;
        public String cardLastFour;
        public String address;
        public String zipCode;
        public boolean creditEnabled;
        public boolean debitEnabled;
        public BigDecimal debitBalance = BigDecimal.ZERO;

        public Registration copy() {
            Registration r = new Registration();
            r.eventId = eventId; r.uid = uid; r.nickname = nickname;
            r.firstName = firstName; r.lastName = lastName; r.email = email; r.pin = pin;
            r.cardLastFour = cardLastFour; r.address = address; r.zipCode = zipCode;
            r.creditEnabled = creditEnabled; r.debitEnabled = debitEnabled;
            r.debitBalance = debitBalance;
            return r;
        }

        @Override
        public String toString() {
            return uid + "@" + eventId + " credit=" + creditEnabled + " debit=" + debitEnabled
                    + " balance=" + debitBalance + " email=" + email;
        }
    }

    /** A completed refund: what went back to the card and what was kept as a donation. */
    public static class Refund {
        public final String requestId, eventId, uid, reference;
        public final BigDecimal refunded, donated;

        Refund(String requestId, String eventId, String uid, BigDecimal refunded,
               BigDecimal donated, String reference) {
            this.requestId = requestId; this.eventId = eventId; this.uid = uid;
            this.refunded = refunded; this.donated = donated; this.reference = reference;
        }
    }

    /** The shape of seed.json. */
    private static class Seed {
        List<Tablet> tablets = new ArrayList<>();
        List<EventInfo> events = new ArrayList<>();
        List<Wristband> wristbands = new ArrayList<>();
        List<Registration> registrations = new ArrayList<>();
    }

    final Map<String, Tablet> tabletsByMac = new HashMap<>();
    final Map<String, EventInfo> events = new LinkedHashMap<>();
    final List<Wristband> wristbands = new ArrayList<>();
    /** Keyed by eventId + "|" + UID so listings come out in a stable order. */
    final Map<String, Registration> registrations = new TreeMap<>();
    /** Every request id seen by a request-id operation. */
    final Set<String> usedRequestIds = new HashSet<>();
    /** newRegistration request id -> how to undo it; removed once voided. */
    final Map<String, Runnable> voidableRegistrations = new HashMap<>();
    /** loadFunds / registerLoadFunds request id -> how to undo it; removed once voided. */
    final Map<String, Runnable> voidableLoads = new HashMap<>();
    final List<String> voidedRequestIds = new ArrayList<>();
    final List<Refund> refunds = new ArrayList<>();

    /** PINs come and go encrypted; the keys are the app's own (EncryptionUtilities). */
    private final EncryptionUtilities crypto = new EncryptionUtilities();

    static TicketState load(Path seedFile) {
        Seed seed;
        try (Reader in = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the seed file " + seedFile.toAbsolutePath()
                    + " (tests must run from the project root)", e);
        }
        TicketState state = new TicketState();
        for (Tablet t : seed.tablets) {
            state.tabletsByMac.put(t.macAddress.toUpperCase(Locale.US), t);
        }
        for (EventInfo e : seed.events) {
            state.events.put(e.id, e);
        }
        state.wristbands.addAll(seed.wristbands);
        for (Registration r : seed.registrations) {
            if (r.debitBalance == null) {
                r.debitBalance = BigDecimal.ZERO;
            }
            state.put(r);
        }
        return state;
    }

    static String key(String eventId, String uid) {
        return eventId + "|" + uid.toUpperCase(Locale.US);
    }

    Registration registration(String eventId, String uid) {
        return uid == null ? null : registrations.get(key(eventId, uid));
    }

    void put(Registration r) {
        registrations.put(key(r.eventId, r.uid), r);
    }

    void remove(String eventId, String uid) {
        registrations.remove(key(eventId, uid));
    }

    /** The event's wristband with this chip uid (any case), or null. */
    Wristband wristbandByUid(String eventId, String uid) {
        for (Wristband w : wristbands) {
            if (w.eventId.equals(eventId) && w.uid.equalsIgnoreCase(uid)) {
                return w;
            }
        }
        return null;
    }

    /** The event's wristband with this printed number, or else with this chip uid; or null. */
    Wristband wristbandByNumberOrUid(String eventId, String numberOrUid) {
        for (Wristband w : wristbands) {
            if (w.eventId.equals(eventId) && w.number.equals(numberOrUid)) {
                return w;
            }
        }
        return wristbandByUid(eventId, numberOrUid);
    }

    List<Registration> registrationsOf(String eventId) {
        List<Registration> list = new ArrayList<>();
        for (Registration r : registrations.values()) {
            if (r.eventId.equals(eventId)) {
                list.add(r);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ answers and JSON helpers

    static Map<String, Object> envelope(String code, String message, Object content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("content", content);
        return m;
    }

    private static Map<String, Object> ok(String message, Object content) {
        return envelope("OK", message, content);
    }

    static Map<String, Object> error(String message) {
        return envelope("ERROR", message, null);
    }

    private static Map<String, Object> notFound(String message, Object content) {
        return envelope("NOT_FOUND", message, content);
    }

    static JsonObject obj(JsonElement body) {
        return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A positive (or, with allowZero, non-negative) amount with two decimals, or null. */
    private static BigDecimal amount(String s, boolean allowZero) {
        try {
            BigDecimal a = new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
            return a.signum() > 0 || (allowZero && a.signum() == 0) ? a : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean validEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean validPin(String s) {
        return s != null && s.matches("\\d{4}");
    }

    /** The UIDInformation JSON for a tag; reg may be null (not registered). */
    private Map<String, Object> uidInfo(String uid, Registration reg, int tokens) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", uid);
        m.put("registered", reg != null);
        m.put("availableTokens", tokens);
        if (reg != null) {
            m.put("nickname", reg.nickname);
            m.put("firstName", reg.firstName);
            m.put("lastName", reg.lastName);
            m.put("email", reg.email);
            m.put("pin", crypto.encrypt(reg.pin, EncryptionUtilities.Keys.KEY_3));
            m.put("creditEnabled", reg.creditEnabled);
            m.put("debitEnabled", reg.debitEnabled);
            m.put("debitBalance", reg.debitBalance.doubleValue());
        }
        return m;
    }

    private Map<String, Object> uidInfo(Registration reg) {
        Wristband w = wristbandByUid(reg.eventId, reg.uid);
        return uidInfo(reg.uid, reg, w == null ? 0 : w.tokens);
    }

    /** StoredValueCreditContent: the tag and its balance after a funds operation. */
    private static Map<String, Object> storedValue(Registration reg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uid", reg.uid);
        m.put("debitBalance", reg.debitBalance.doubleValue());
        return m;
    }

    // ------------------------------------------------------------------ operations (one per Api path)

    Map<String, Object> currentEvents(String mac) {
        if (blank(mac)) {
            return error("macAddress is required");
        }
        Tablet tablet = tabletsByMac.get(mac.trim().toUpperCase(Locale.US));
        if (tablet == null) {
            return error("Tablet " + mac + " is not registered");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : tablet.eventIds) {
            EventInfo e = events.get(id);
            if (e != null) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", e.id);
                m.put("name", e.name);
                m.put("tag", e.tag);
                list.add(m);
            }
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("tabletId", tablet.tabletId);
        content.put("currentEvents", list);
        content.put("serverCurrentTimeStamp", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        return ok(null, content);
    }

    /** Null when the event exists, else the error to answer. */
    private Map<String, Object> checkEvent(String eventId) {
        return eventId != null && events.containsKey(eventId) ? null : error("Unknown event " + eventId);
    }

    Map<String, Object> checkWristband(String number, String eventId) {
        Map<String, Object> bad = checkEvent(eventId);
        if (bad != null) return bad;
        Wristband w = wristbandByNumberOrUid(eventId, number);
        if (w == null) {
            return notFound("Wristband " + number + " is not valid for this event", null);
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("uid", w.uid);
        content.put("humanReadableNumber", w.number);
        return ok(null, content);
    }

    Map<String, Object> uidStatus(String uid, String eventId) {
        Map<String, Object> bad = checkEvent(eventId);
        if (bad != null) return bad;
        Wristband w = uid == null ? null : wristbandByUid(eventId, uid);
        if (w == null) {
            // Content is still sent: SearchWristbandActivity reads isRegistered() without checking the code.
            return notFound("Tag " + uid + " is not valid for this event", uidInfo(uid, null, 0));
        }
        return ok(null, uidInfo(w.uid, registration(eventId, w.uid), w.tokens));
    }

    Map<String, Object> tagsByEmail(String email, String eventId) {
        Map<String, Object> bad = checkEvent(eventId);
        if (bad != null) return bad;
        if (blank(email)) return error("email is required");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Registration r : registrationsOf(eventId)) {
            if (email.trim().equalsIgnoreCase(r.email)) list.add(uidInfo(r));
        }
        return ok(null, list);
    }

    Map<String, Object> tagsByCard(String lastFour, String eventId) {
        Map<String, Object> bad = checkEvent(eventId);
        if (bad != null) return bad;
        if (lastFour == null || !lastFour.matches("\\d{4}")) return error("lastFour must be 4 digits");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Registration r : registrationsOf(eventId)) {
            if (r.creditEnabled && lastFour.equals(r.cardLastFour)) list.add(uidInfo(r));
        }
        return ok(null, list);
    }

    Map<String, Object> tagsByName(String first, String last, String eventId) {
        Map<String, Object> bad = checkEvent(eventId);
        if (bad != null) return bad;
        if (blank(first) || blank(last)) return error("firstName and lastName are required");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Registration r : registrationsOf(eventId)) {
            if (first.trim().equalsIgnoreCase(r.firstName) && last.trim().equalsIgnoreCase(r.lastName)) {
                list.add(uidInfo(r));
            }
        }
        return ok(null, list);
    }

    /**
     * Body: data1..data14 encrypted with the default key, as SummaryActivity.buildData sends them:
     * 1 requestId, 2 eventId, 3 uid, 4 email, 5 PIN, 6 first name, 7 last name, 8 card number,
     * 9 expiry month, 10 expiry year, 11 CVV (checked, never kept), 12 nickname, 13 address,
     * 14 zip code.
     */
    Map<String, Object> newRegistration(JsonObject body) {
        String[] d = new String[15];
        for (int i = 1; i <= 14; i++) {
            d[i] = crypto.decrypt(str(body, "data" + i));
        }
        String requestId = d[1], eventId = d[2], uid = d[3], email = d[4], pin = d[5];
        String number = d[8];
        if (blank(requestId) || blank(uid)) return error("Registration data could not be read");
        if (usedRequestIds.contains(requestId)) return error("Request " + requestId + " was already processed");
        Map<String, Object> bad = checkEvent(eventId);
        if (bad != null) return bad;
        Wristband w = wristbandByUid(eventId, uid);
        if (w == null) return error("Tag " + uid + " is not valid for this event");
        if (!validEmail(email)) return error("Invalid email");
        if (!validPin(pin)) return error("The PIN must have 4 digits");
        if (number == null || !number.matches("\\d{13,19}")) return error("Invalid card number");
        if (d[9] == null || d[10] == null || d[11] == null || !d[11].matches("\\d{3,4}")) {
            return error("Invalid card expiry or CVV");
        }
        Registration reg = registration(eventId, w.uid);
        if (reg != null && reg.creditEnabled) return error("Tag " + w.uid + " is already registered");

        usedRequestIds.add(requestId);
        final Registration before = reg == null ? null : reg.copy();
        if (reg == null) {
            reg = new Registration();
            reg.eventId = eventId;
            reg.uid = w.uid;
            put(reg);
        }
        reg.creditEnabled = true;
        reg.email = email;
        reg.pin = pin;
        reg.firstName = d[6];
        reg.lastName = d[7];
        reg.cardLastFour = number.substring(number.length() - 4);
        if (!blank(d[12])) reg.nickname = d[12];
        reg.address = blank(d[13]) ? null : d[13];
        reg.zipCode = blank(d[14]) ? null : d[14];

        final String tagUid = w.uid;
        voidableRegistrations.put(requestId, () -> {
            Registration now = registration(eventId, tagUid);
            if (now == null) return;
            if (!now.debitEnabled) {
                remove(eventId, tagUid);
                return;
            }
            // Funds were loaded on it: keep the debit side, drop what this registration added.
            now.creditEnabled = false;
            now.cardLastFour = null;
            if (before != null) {
                now.nickname = before.nickname; now.email = before.email; now.pin = before.pin;
                now.firstName = before.firstName; now.lastName = before.lastName;
                now.address = before.address; now.zipCode = before.zipCode;
            }
        });
        return ok("Registration successful", null);
    }

    Map<String, Object> removeRegistration(String uid, String eventId) {
        Map<String, Object> bad = checkEvent(eventId);
        if (bad != null) return bad;
        if (registration(eventId, uid) == null) {
            return notFound("Tag " + uid + " is not registered for this event", null);
        }
        remove(eventId, uid);
        return ok("Registration removed", null);
    }

    /**
     * Body: a JSON array of request ids. Each one that was done is undone; the answer lists the ids
     * voided, now or by an earlier call. An unknown id is not voided and not listed.
     */
    Map<String, Object> voidRequests(JsonElement body, Map<String, Runnable> voidable) {
        if (body == null || !body.isJsonArray()) return error("A list of request ids is expected");
        List<String> voided = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray()) {
            String id = e.getAsString();
            Runnable undo = voidable.remove(id);
            if (undo != null) {
                undo.run();
                voidedRequestIds.add(id);
            }
            if (voidedRequestIds.contains(id)) voided.add(id);
        }
        return ok(null, voided);
    }

    /** Checks shared by the funds operations; null when all is well. */
    private Map<String, Object> checkFundsRequest(String requestId, String eventId, String uid) {
        if (blank(requestId)) return error("requestId is required");
        if (usedRequestIds.contains(requestId)) return error("Request " + requestId + " was already processed");
        Map<String, Object> bad = checkEvent(eventId);
        if (bad != null) return bad;
        return uid != null && wristbandByUid(eventId, uid) != null ? null
                : error("Tag " + uid + " is not valid for this event");
    }

    /** Body: eventId, requestId, uid, amount, reference, email, pin (encrypted, default key). */
    Map<String, Object> registerLoadFunds(JsonObject body) {
        String requestId = str(body, "requestId"), eventId = str(body, "eventId"), uid = str(body, "uid");
        Map<String, Object> bad = checkFundsRequest(requestId, eventId, uid);
        if (bad != null) return bad;
        BigDecimal amount = amount(String.valueOf(str(body, "amount")), false);
        if (amount == null) return error("Invalid amount");
        String email = str(body, "email"), pin = crypto.decrypt(str(body, "pin"));
        if (!validEmail(email)) return error("Invalid email");
        if (!validPin(pin)) return error("The PIN must have 4 digits");
        String tagUid = wristbandByUid(eventId, uid).uid;
        if (registration(eventId, tagUid) != null) return error("Tag " + tagUid + " is already registered");

        usedRequestIds.add(requestId);
        Registration reg = new Registration();
        reg.eventId = eventId;
        reg.uid = tagUid;
        reg.email = email;
        reg.pin = pin;
        reg.debitEnabled = true;
        reg.debitBalance = amount;
        put(reg);
        voidableLoads.put(requestId, () -> {
            Registration now = registration(eventId, tagUid);
            if (now == null) return;
            now.debitBalance = now.debitBalance.subtract(amount).max(BigDecimal.ZERO);
            if (!now.creditEnabled) remove(eventId, tagUid);
            else if (now.debitBalance.signum() == 0) now.debitEnabled = false;
        });
        return ok("Funds loaded", storedValue(reg));
    }

    /** Body: eventId, requestId, uid, amount, reference. The tag must be registered. */
    Map<String, Object> loadFunds(JsonObject body) {
        String requestId = str(body, "requestId"), eventId = str(body, "eventId"), uid = str(body, "uid");
        Map<String, Object> bad = checkFundsRequest(requestId, eventId, uid);
        if (bad != null) return bad;
        BigDecimal amount = amount(String.valueOf(str(body, "amount")), false);
        if (amount == null) return error("Invalid amount");
        Registration reg = registration(eventId, uid);
        if (reg == null) return notFound("Tag " + uid + " is not registered", null);

        usedRequestIds.add(requestId);
        final boolean wasDebit = reg.debitEnabled;
        reg.debitEnabled = true;
        reg.debitBalance = reg.debitBalance.add(amount);
        final String tagUid = reg.uid;
        voidableLoads.put(requestId, () -> {
            Registration now = registration(eventId, tagUid);
            if (now == null) return;
            now.debitBalance = now.debitBalance.subtract(amount).max(BigDecimal.ZERO);
            if (!wasDebit && now.debitBalance.signum() == 0) now.debitEnabled = false;
        });
        return ok("Funds loaded", storedValue(reg));
    }

    /**
     * Body: eventId, requestId, uid, refundAmount, reference. The refund goes back to the card and
     * the rest of the balance is kept as a donation, so the balance ends at zero.
     */
    Map<String, Object> refund(JsonObject body) {
        String requestId = str(body, "requestId"), eventId = str(body, "eventId"), uid = str(body, "uid");
        Map<String, Object> bad = checkFundsRequest(requestId, eventId, uid);
        if (bad != null) return bad;
        Registration reg = registration(eventId, uid);
        if (reg == null || !reg.debitEnabled) return notFound("Tag " + uid + " has no loaded funds", null);
        BigDecimal refunded = amount(String.valueOf(str(body, "refundAmount")), true);
        if (refunded == null) return error("Invalid refund amount");
        if (refunded.compareTo(reg.debitBalance) > 0) {
            return error("Refund " + refunded + " is greater than the balance " + reg.debitBalance);
        }
        usedRequestIds.add(requestId);
        BigDecimal donated = reg.debitBalance.subtract(refunded);
        reg.debitBalance = BigDecimal.ZERO.setScale(2);
        refunds.add(new Refund(requestId, eventId, reg.uid, refunded, donated,
                str(body, "reference")));
        return ok("Refunded " + refunded + ", donated " + donated, storedValue(reg));
    }

    /** Body: eventId, uid, pin (plain), email. */
    Map<String, Object> updatePinEmail(JsonObject body) {
        String eventId = str(body, "eventId"), uid = str(body, "uid");
        Map<String, Object> bad = checkEvent(eventId);
        if (bad != null) return bad;
        Registration reg = registration(eventId, uid);
        if (reg == null) return notFound("Tag " + uid + " is not registered", null);
        String pin = str(body, "pin"), email = str(body, "email");
        if (!validPin(pin)) return error("The PIN must have 4 digits");
        if (!validEmail(email)) return error("Invalid email");
        reg.pin = pin;
        reg.email = email;
        return ok("PIN and email updated", null);
    }

    /** Body: uid, eventId, tokensQuantity (negative to deduct). Answers the new total. */
    Map<String, Object> updateTokenItem(JsonObject body) {
        String eventId = str(body, "eventId"), uid = str(body, "uid");
        Map<String, Object> bad = checkEvent(eventId);
        if (bad != null) return bad;
        Wristband w = uid == null ? null : wristbandByUid(eventId, uid);
        if (w == null) return notFound("Tag " + uid + " is not valid for this event", null);
        int quantity;
        try {
            quantity = Integer.parseInt(String.valueOf(str(body, "tokensQuantity")).trim());
        } catch (NumberFormatException e) {
            return error("Invalid token quantity");
        }
        if (quantity == 0) return error("Invalid token quantity");
        if (w.tokens + quantity < 0) return error("Not enough tokens: " + w.tokens + " available");
        w.tokens += quantity;
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("totalQuantity", w.tokens);
        return ok(null, content);
    }
}
