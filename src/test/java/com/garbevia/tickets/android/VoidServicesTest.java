/*
 * Tests the two background services that void stored failed requests: registrations and fund
 * loads. Each test first puts a real request on `service` through put, which sends what the app
 * would send. It then stores the request id, plus one id the service never saw, in the local
 * failed-request tables. It runs a service through run and checks what was sent, what the service
 * undid, which ids stay stored and that the next run is scheduled. `service` and waitFor come from
 * AppTest.
 */
package com.garbevia.tickets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.garbevia.stubs.server.FakeTicketService;
import com.garbevia.tickets.android.db.DBHelper;
import com.garbevia.tickets.android.services.VoidLoadFundsService;
import com.garbevia.tickets.android.services.VoidRequestsService;
import com.garbevia.tickets.android.utils.EncryptionUtilities;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The background services that void the stored failed requests.
 */
public class VoidServicesTest extends AppTest {

    /**
     * An id the service never received; voiding it must leave the service unchanged.
     */
    private static final String UNKNOWN_ID = "7-20260101120000-99";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends a PUT to the stand-in as the app would and answers the envelope's code. */
    private static String put(String op, Object body) throws Exception {
        // The operation name is appended as the path, and the body goes out as JSON with the PUT.
        HttpURLConnection c = (HttpURLConnection) new URL(FakeTicketService.API_URL + "/" + op).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only the code field of the answer envelope is returned, for example "OK".
        return JsonParser.parseString(answer).getAsJsonObject().get("code").getAsString();
    }

    /** Creates the service, waits until it stops itself, then destroys it as the system does. */
    private static Service run(Class<? extends Service> serviceClass) {
        // create() alone runs onCreate; the service is expected to do its work from there and then
        // stop itself.
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass).create();
        Service s = controller.get();
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        // Destroying after the self-stop runs the service's teardown, so anything it does there
        // has happened before the test asserts.
        controller.destroy();
        return s;
    }

    /** The next run is scheduled: an RTC alarm in two minutes that starts the service again. */
    private static void assertRescheduled(Class<? extends Service> serviceClass) {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC, alarm.type);
        // 120000 ms is two minutes from now, with a 10000 ms tolerance for the time the run took.
        assertEquals(System.currentTimeMillis() + 120000, alarm.triggerAtTime, 10000);
        // With FLAG_NO_CREATE, getService returns only an existing PendingIntent, so the two match
        // only if the service scheduled this exact intent with request code 0.
        assertEquals(PendingIntent.getService(app(), 0, new Intent(app(), serviceClass),
                PendingIntent.FLAG_NO_CREATE), alarm.operation);
    }

    @Test
    public void theApplicationStartsBothServices() {
        // getNextStartedService consumes each start, so this also checks the order: the requests
        // service starts first.
        assertEquals(VoidRequestsService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(VoidLoadFundsService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aFailedRegistrationIsVoidedAndAnUnknownIdStays() throws Exception {
        String requestId = "7-20260101120000-5";
        EncryptionUtilities eu = new EncryptionUtilities();
        String[] data = {requestId, "101", "04A1B2C3D4E504", "dana@example.com", "1357", "Dana", "Reyes",
                "4111111111111111", "12", "2030", "123", "Dana", "1 Main St", "10001"};
        Map<String, String> body = new LinkedHashMap<>();
        // The 14 fields are encrypted one by one as data1 to data14. LinkedHashMap keeps them in
        // that order in the JSON.
        for (int i = 0; i < data.length; i++) body.put("data" + (i + 1), eu.encrypt(data[i]));
        assertEquals("OK", put("newRegistration", body));
        assertNotNull(service.registration("04A1B2C3D4E504", "101"));

        DBHelper db = new DBHelper(app());
        db.addFailedRequest(requestId);
        db.addFailedRequest(UNKNOWN_ID);
        // Clears the registration PUT from the log, so the count below covers only what the
        // voiding service sent.
        service.clearRequests();
        run(VoidRequestsService.class);

        assertEquals(1, service.requests().size());
        assertEquals("PUT", service.lastRequest("voidRegistrations").method);
        // Both ids go in one call, in the order they were stored.
        assertEquals(new Gson().toJsonTree(Arrays.asList(requestId, UNKNOWN_ID)),
                service.lastRequest("voidRegistrations").body);
        assertNull(service.registration("04A1B2C3D4E504", "101"));
        // Only the voided id is removed; the unknown one stays for a later run.
        assertEquals(Collections.singletonList(UNKNOWN_ID), db.getFailedRequests());
        assertFalse(service.isRequestUsed(UNKNOWN_ID));
        assertRescheduled(VoidRequestsService.class);
    }

    @Test
    public void loadedFundsAreVoidedAndEverySentIdIsRemovedOnOk() throws Exception {
        String requestId = "7-20260101120000-6";
        JsonObject body = new JsonObject();
        body.addProperty("eventId", "101");
        body.addProperty("requestId", requestId);
        body.addProperty("uid", "04A1B2C3D4E501");
        body.addProperty("amount", "10.00");
        body.addProperty("reference", "ref-6");
        assertEquals("OK", put("loadFunds", body));
        // Loading 10.00 brought the balance to 35.50, so voiding must bring it back to 25.50.
        assertEquals(35.50, service.balance("04A1B2C3D4E501", "101"), 0.001);

        DBHelper db = new DBHelper(app());
        db.addLoadFundsFailedRequest(requestId);
        db.addLoadFundsFailedRequest(UNKNOWN_ID);
        run(VoidLoadFundsService.class);

        assertEquals(new Gson().toJsonTree(Arrays.asList(requestId, UNKNOWN_ID)),
                service.lastRequest("voidLoadFunds").body);
        assertEquals(25.50, service.balance("04A1B2C3D4E501", "101"), 0.001);
        // The unknown id is not voided on the service, but the app removes all it sent on OK.
        assertEquals(Collections.singletonList(requestId), service.voidedRequestIds());
        assertFalse(service.isRequestUsed(UNKNOWN_ID));
        // Unlike registrations, the fund loads table ends up empty: every id sent is removed on
        // OK. The table then reads as null, not as an empty list.
        assertNull(db.getLoadFundsFailedRequests());
        assertRescheduled(VoidLoadFundsService.class);
    }

    @Test
    public void anErrorAnswerKeepsTheIds() {
        service.setDown(true);
        DBHelper db = new DBHelper(app());
        db.addFailedRequest("7-20260101120000-7");
        db.addLoadFundsFailedRequest("7-20260101120000-8");
        run(VoidRequestsService.class);
        run(VoidLoadFundsService.class);

        // Each service still sends one request while the service is down, so two in all.
        assertEquals(2, service.requests().size());
        assertEquals(Collections.singletonList("7-20260101120000-7"), db.getFailedRequests());
        assertEquals(Collections.singletonList("7-20260101120000-8"), db.getLoadFundsFailedRequests());
    }

    @Test
    public void emptyTablesSendNothing() {
        run(VoidRequestsService.class);
        // An empty table still schedules the next run, and no request is sent.
        assertRescheduled(VoidRequestsService.class);
        run(VoidLoadFundsService.class);
        assertRescheduled(VoidLoadFundsService.class);
        assertTrue(service.requests().isEmpty());
    }
}
