/*
 * Walks the card registration of a wristband through every screen against the fake ticket service.
 * The event is chosen, the menu leads to Welcome, and then the tag, PIN and email, card, address
 * and summary screens follow, each built from the intent the previous one started for a result.
 * Every screen opened is appended to screens, and register() uses that order to hand each finished
 * screen's result back to the one before it, until only Welcome stays open. Other tests stop the
 * flow early to check card, wristband, PIN and email validation, and a failed send kept for
 * voiding.
 */
package com.garbevia.tickets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.garbevia.stubs.server.TicketState.Registration;
import com.garbevia.tickets.android.activities.ChooseCCActionActivity;
import com.garbevia.tickets.android.activities.ChooseCashlessTypeActivity;
import com.garbevia.tickets.android.activities.EnterAddressActivity;
import com.garbevia.tickets.android.activities.EnterCCActivity;
import com.garbevia.tickets.android.activities.EnterPinActivity;
import com.garbevia.tickets.android.activities.EventsActivity;
import com.garbevia.tickets.android.activities.ReadRFIDActivity;
import com.garbevia.tickets.android.activities.SummaryActivity;
import com.garbevia.tickets.android.activities.WelcomeActivity;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.db.DBHelper;
import com.garbevia.tickets.android.utils.DeviceNFCReader;
import com.garbevia.tools.devices.FCSDeviceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Register a wristband with a card, from the main menu to the service and back to Welcome.
 */
public class RegisterTest extends AppTest {

    /** The screens of the flow, in the order they were opened. */
    private final List<Activity> screens = new ArrayList<>();

    @Test
    public void typedNumberAndManualCardRegisterTheTag() {
        register(typedNumberAndManualCard());

        Registration r = service.registration("04A1B2C3D4E504");
        // Each field comes from a step: Dee from the tag screen, the email and PIN 1357 from
        // enterPin, Dora Diaz and the last four digits 4444 from typeCard, and the address and zip
        // from address().
        assertEquals("Dee|dee@example.com|1357|4444|Dora|Diaz|5 Pier St|94110", String.join("|", r.nickname,
                r.email, r.pin, r.cardLastFour, r.firstName, r.lastName, r.address, r.zipCode));
        // The request counter is expected to stand at 2 after one registration.
        assertEquals(2, prefs().getInt(Constants.SHARED_PREF_REQUEST_COUNTER, 0));
    }

    @Test
    public void readTagAndSwipeRegisterTheTag() {
        ReadRFIDActivity rfid = open(welcome(), ReadRFIDActivity.class);
        // The broadcast carries the uid in its reverseUID form; the tag field is expected to show
        // it unreversed.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FCSDeviceManager.BROADCAST_TAG_READ)
                .putExtra(FCSDeviceManager.EXTRA_TAG_UID, DeviceNFCReader.reverseUID("04A1B2C3D4E505")));
        idle();
        assertEquals("04A1B2C3D4E505", text(rfid, R.id.tag_uid));
        type(rfid, R.id.nickname, "Eve");
        click(rfid, R.id.btn_continue);
        EnterCCActivity cc = open(enterPin(open(rfid, EnterPinActivity.class)), EnterCCActivity.class);
        // A swipe arrives as the card reader's broadcast of a 340-character report built by
        // swipeReport.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FCSDeviceManager.BROADCAST_CREDIT_CARD_READ)
                .putExtra(FCSDeviceManager.EXTRA_CREDIT_CARD_TRACKS, swipeReport(
                        "%B4111111111111111^KENT/EVE^4012101000000000000?", ";4111111111111111=40121010000000000?")));
        idle();
        // Only the last four digits show. The CVV is not part of the swipe, so it is typed
        // afterwards.
        assertEquals("XXXXXXXXXXXX1111", text(cc, R.id.cc_number));
        type(cc, R.id.cc_cvv, "123");
        click(cc, R.id.btn_continue);
        register(address(open(cc, EnterAddressActivity.class)));

        Registration r = service.registration("04A1B2C3D4E505");
        // From the track's KENT/EVE the registration takes first name EVE and last name KENT.
        assertEquals("Eve|EVE|KENT|1111|5 Pier St", String.join("|", r.nickname, r.firstName, r.lastName,
                r.cardLastFour, r.address));
    }

    @Test
    public void aBadOrExpiredCardShowsItsAlert() {
        // Built directly with an empty intent, with none of the flow before it.
        EnterCCActivity cc = Robolectric.buildActivity(EnterCCActivity.class, new Intent()).setup().get();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FCSDeviceManager.BROADCAST_CREDIT_CARD_READ)
                .putExtra(FCSDeviceManager.EXTRA_CREDIT_CARD_TRACKS, swipeReport(
                        "%B4111111111111111^KENT/EVE^4O1?", ";4111111111111111=40121010000000000?")));
        idle();
        // This track 1 is expected to be rejected with the bad-swipe message.
        assertEquals(cc.getString(R.string.msg_error_bad_swipe), message(alert(cc, R.string.dlg_title_cc_error)));

        click(cc, R.id.option_manual);
        // This number is refused as unusable, with the card-error alert.
        typeCard(cc, "4111111111111112", "04", "40");
        assertEquals(cc.getString(R.string.msg_error_unusable_card), message(alert(cc, R.string.dlg_title_cc_error)));

        // Only the number and the year are retyped; the other fields typed by typeCard stay. The
        // expiry 04/20 then gives the expired-card message, and the address screen is not started.
        type(cc, R.id.cc_number, "4111111111111111");
        type(cc, R.id.cc_exp_year, "20");
        click(cc, R.id.btn_continue);
        assertEquals(cc.getString(R.string.msg_error_card_expired, "04", "20"), message(alert(cc, R.string.dlg_title_cc_error)));
        assertFalse(EnterAddressActivity.class.getName().equals(nextActivity(cc)));
    }

    @Test
    public void anUnknownWristbandNumberShowsTheServiceMessage() {
        ReadRFIDActivity rfid = open(welcome(), ReadRFIDActivity.class);
        type(rfid, R.id.tag_uid, "99999");
        click(rfid, R.id.btn_continue);
        AlertDialog alert = alert(rfid, R.string.dlg_title_check_wristband_failed);
        // The service doesn't know wristband 99999, and the alert message wraps the service's own
        // text.
        assertEquals(rfid.getString(R.string.dlg_msg_check_wristband_failed,
                "Wristband 99999 is not valid for this event"), message(alert));
        // No PIN screen is started after the failed check.
        assertFalse(EnterPinActivity.class.getName().equals(nextActivity(rfid)));
    }

    @Test
    public void aSendThatFailsKeepsTheRequestIdForVoiding() {
        SummaryActivity summary = typedNumberAndManualCard();
        // The expected request id joins the tablet id, the server timestamp and a final 1, with
        // dashes between.
        String requestId = prefs().getInt(Constants.SHARED_PREF_TABLET_ID, 0) + "-"
                + prefs().getString(Constants.SHARED_PREF_SERVER_TIMESTAMP, null) + "-1";

        // Turning the service down just before the send makes only the registration fail.
        service.setDown(true);
        click(summary, R.id.btn_register);
        alert(summary, R.string.dlg_title_registration_failed);
        // The failed request's id is kept in the local database, the counter still stands at 2,
        // and the service holds no registration for the tag.
        assertEquals(List.of(requestId), new DBHelper(summary).getFailedRequests());
        assertEquals(2, prefs().getInt(Constants.SHARED_PREF_REQUEST_COUNTER, 0));
        assertEquals(null, service.registration("04A1B2C3D4E504"));
    }

    @Test
    public void pinAndEmailMustBeValidToContinue() {
        EnterPinActivity pin = Robolectric.buildActivity(EnterPinActivity.class, new Intent()).setup().get();
        // The labels take this color while their field is invalid.
        int error = pin.getResources().getColor(R.color.highlighted_text_error);
        type(pin, R.id.pin, "1357");
        type(pin, R.id.confirm_pin, "1358");
        type(pin, R.id.email, "dee@example");
        assertFalse(pin.findViewById(R.id.btn_continue).isEnabled());
        // A mismatched confirmation and the email dee@example both mark their labels and keep
        // Continue disabled.
        assertEquals(error, ((TextView) pin.findViewById(R.id.label_email)).getCurrentTextColor());
        assertEquals(error, ((TextView) pin.findViewById(R.id.label_confirm_pin)).getCurrentTextColor());

        type(pin, R.id.email, "dee@example.com");
        // A valid email clears its label, but Continue stays disabled until the PIN confirmation
        // matches.
        assertFalse(pin.findViewById(R.id.btn_continue).isEnabled());
        assertTrue(error != ((TextView) pin.findViewById(R.id.label_email)).getCurrentTextColor());
        type(pin, R.id.confirm_pin, "1357");
        assertTrue(pin.findViewById(R.id.btn_continue).isEnabled());
    }

    // ------------------------------------------------------------------ steps of the flow

    /** Picks Summer Fest on the events screen, then goes from the main menu to Welcome. */
    private WelcomeActivity welcome() {
        EventsActivity events = StartTest.launch();
        GridView grid = events.findViewById(R.id.gridview);
        // The test waits until the grid is visible before clicking its first item.
        waitFor(() -> grid.getVisibility() == View.VISIBLE);
        grid.performItemClick(null, 0, 0);
        // The menu is built fresh rather than from an intent; the event picked on the grid is
        // expected to carry over, since the action screen shows Summer Fest.
        ChooseCashlessTypeActivity menu = Robolectric.buildActivity(ChooseCashlessTypeActivity.class).setup().get();
        click(menu, R.id.btn_credit_card);
        ChooseCCActionActivity action = Robolectric.buildActivity(ChooseCCActionActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        assertEquals("Summer Fest", text(action, R.id.event_name));
        click(action, R.id.btn_register);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                shadowOf(action).getNextStartedActivity()).setup().get();
        assertEquals(welcome.getString(R.string.title_welcome, "Summer Fest"), text(welcome, R.id.title));
        click(welcome, R.id.btn_continue);
        // Welcome is added first, so screens.get(0) is always Welcome, and register() must leave
        // it open.
        screens.add(welcome);
        return welcome;
    }

    /** Wristband 10004 typed, nickname, PIN and email, a card typed in, the address: up to the summary. */
    private SummaryActivity typedNumberAndManualCard() {
        ReadRFIDActivity rfid = open(welcome(), ReadRFIDActivity.class);
        type(rfid, R.id.tag_uid, "10004");
        type(rfid, R.id.nickname, "Dee");
        click(rfid, R.id.btn_continue);
        // Continue checks the typed wristband with the service, as the unknown-wristband test
        // shows, so the test waits until the PIN screen has been started.
        waitFor(() -> shadowOf(rfid).peekNextStartedActivityForResult() != null);
        EnterCCActivity cc = open(enterPin(open(rfid, EnterPinActivity.class)), EnterCCActivity.class);
        click(cc, R.id.option_manual);
        typeCard(cc, "5555555555554444", "04", "40");
        SummaryActivity summary = address(open(cc, EnterAddressActivity.class));
        assertEquals("Dee", text(summary, R.id.nickname));
        assertEquals("XXXXXXXXXXXX4444", text(summary, R.id.cc_number));
        return summary;
    }

    private EnterPinActivity enterPin(EnterPinActivity pin) {
        type(pin, R.id.email, "dee@example.com");
        type(pin, R.id.pin, "1357");
        // The PIN and its confirmation must match for Continue to enable.
        type(pin, R.id.confirm_pin, "1357");
        click(pin, R.id.btn_continue);
        return pin;
    }

    private void typeCard(EnterCCActivity cc, String number, String month, String year) {
        type(cc, R.id.cc_number, number);
        type(cc, R.id.cc_first_name, "Dora");
        type(cc, R.id.cc_last_name, "Diaz");
        type(cc, R.id.cc_exp_month, month);
        type(cc, R.id.cc_exp_year, year);
        type(cc, R.id.cc_cvv, "321");
        // Continue validates the card. A refused number or expiry raises the card-error alert
        // instead of starting the address screen.
        click(cc, R.id.btn_continue);
    }

    private SummaryActivity address(EnterAddressActivity address) {
        type(address, R.id.et_address, "5 Pier St");
        type(address, R.id.et_zip_code, "94110");
        click(address, R.id.btn_continue);
        SummaryActivity summary = open(address, SummaryActivity.class);
        assertEquals("dee@example.com", text(summary, R.id.email));
        // The summary masks the PIN down to its last digit: 1357 shows as ***7.
        assertEquals("***7", text(summary, R.id.pin));
        assertEquals("5 Pier St", text(summary, R.id.cc_address));
        assertEquals("94110", text(summary, R.id.cc_zip_code));
        return summary;
    }

    /** Registers, closes the success alert and walks the results back: every screen closes down to Welcome. */
    private void register(SummaryActivity summary) {
        click(summary, R.id.btn_register);
        // Pressing OK on the success alert starts the chain of screens closing.
        alert(summary, R.string.dlg_title_registration_successful).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Walks back from the newest screen to index 1. Each screen must be finishing, and its
        // result is handed to the screen before it, which may then finish in turn.
        for (int i = screens.size() - 1; i > 0; i--) {
            Activity done = screens.get(i);
            assertTrue(done.getClass().getSimpleName(), done.isFinishing());
            shadowOf(screens.get(i - 1)).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                    shadowOf(done).getResultIntent());
        }
        assertFalse(screens.get(0).isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** The screen that {@code from} started for a result, built from the intent it was started with. */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        // Screens start the next one for a result, so the intent comes from the for-result queue.
        // The class check catches a jump to an unexpected screen.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, intent).setup().get();
        // Appending here keeps screens in opening order for register().
        screens.add(next);
        return next;
    }

    /** A 340-byte report of the USB swipe reader (see CCData) holding tracks 1 and 2. */
    private static String swipeReport(String track1, String track2) {
        // Each char stands for one byte of the report; the positions not set stay zero.
        char[] report = new char[340];
        report[2] = 1; // track 3 not decoded
        // Bytes 3 and 4 hold the track lengths. Track 1 goes in from offset 7 and track 2 from
        // offset 117, so track 1 has room for 110 characters before reaching track 2.
        report[3] = (char) track1.length();
        report[4] = (char) track2.length();
        track1.getChars(0, track1.length(), report, 7);
        track2.getChars(0, track2.length(), report, 117);
        return new String(report);
    }

    private static AlertDialog alert(Activity activity, int title) {
        String expected = activity.getString(title);
        // Waits on the title, since another dialog, such as a progress dialog, may be the latest
        // one at first.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * String.valueOf turns a missing message into the text "null", so a comparison fails instead
     * of throwing.
     */
    private static String message(AlertDialog alert) { return String.valueOf(shadowOf(alert).getMessage()); }
}
