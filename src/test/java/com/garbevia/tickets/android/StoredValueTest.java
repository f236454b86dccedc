/*
 * Exercises the stored-value flows end to end, checking each one on screen and in the balances the
 * test service keeps. The flows are the admin code that guards the stored-value menu, loading
 * funds onto a read or newly registered tag, and refunding a tag. Static helpers chain the
 * screens: next builds the activity another one started from the recorded intent, scanTag delivers
 * a tag as a reader broadcast, enterAmount types digit by digit, and okAlert and enterAdminCode
 * answer dialogs. The @Before step stores event 101 and user desk1, so every flow runs logged in.
 * Results are handed back by hand with receiveResult.
 */
package com.garbevia.tickets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.tickets.android.activities.ChooseCashlessTypeActivity;
import com.garbevia.tickets.android.activities.ChooseSVCurrencyActionActivity;
import com.garbevia.tickets.android.activities.EnterFundsAmountActivity;
import com.garbevia.tickets.android.activities.EnterPinActivity;
import com.garbevia.tickets.android.activities.LoadFundsSummaryActivity;
import com.garbevia.tickets.android.activities.RefundActivity;
import com.garbevia.tickets.android.activities.ScanUidActivity;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.db.DBHelper;
import com.garbevia.tickets.android.models.UIDInformation;
import com.garbevia.tickets.android.utils.DeviceNFCReader;
import com.garbevia.tickets.android.utils.EncryptionUtilities;
import com.garbevia.tools.devices.FCSDeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The admin code, loading funds onto a tag and refunding it.
 */
public class StoredValueTest extends AppTest {

    static final String EVENT = "101";

    @Before
    public void loggedIn() {
        prefs().edit().putString(Constants.SHARED_PREF_EVENT_ID, EVENT)
                .putString(Constants.SHARED_PREF_USER_ID, "desk1").apply();
    }

    /** The screen that {@code from} started, built from the intent it used. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the recorded list, so each start can be
        // followed only once. Building the activity from that same intent carries its extras into
        // the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the latest framework alert to show the title, then presses its OK. */
    static void okAlert(Activity a, int titleId) {
        // The alert may appear only after the service answers, so the wait keeps comparing the
        // latest alert's title against this one until they match.
        String title = a.getString(titleId);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's handler, which may finish the screen, run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored-value menu, then ScanUidActivity for the button, with the tag read by a reader. */
    static ScanUidActivity scanTag(int button, String uid) {
        // The menu button opens ScanUidActivity. The uid is then passed through reverseUID before
        // being broadcast, and the screen is expected to show it in the given order.
        ChooseSVCurrencyActionActivity menu = Robolectric.buildActivity(ChooseSVCurrencyActionActivity.class).setup().get();
        click(menu, button);
        ScanUidActivity scan = next(menu, ScanUidActivity.class);
        scan.sendBroadcast(new Intent(FCSDeviceManager.BROADCAST_TAG_READ)
                .putExtra(FCSDeviceManager.EXTRA_TAG_UID, DeviceNFCReader.reverseUID(uid)));
        // The broadcast is handled on the main looper, so the looper is idled before the shown uid
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uid, text(scan, R.id.tag_uid));
        click(scan, R.id.btn_continue);
        return scan;
    }

    /** Types the digits one by one into the amount, as the keyboard does, and continues. */
    static EnterFundsAmountActivity enterAmount(Activity from, String digits, String reference) {
        // The screen before the amount may start it only after a service call, so this waits until
        // a start has been recorded.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        EnterFundsAmountActivity amount = next(from, EnterFundsAmountActivity.class);
        EditText field = amount.findViewById(R.id.amount);
        // Appending one character at a time, rather than setting the whole text, lets the field
        // react to each digit as typing does. The tests expect "1250" to show as 12.50 and "500"
        // as 5.00.
        for (char c : digits.toCharArray()) {
            field.append(String.valueOf(c));
        }
        type(amount, R.id.reference, reference);
        click(amount, R.id.btn_continue);
        return amount;
    }

    /** Types the code into the latest dialog, the admin code's, and presses its OK. */
    static Dialog enterAdminCode(String code) {
        // The admin-code dialog is the latest one shown. It is a support-library AlertDialog,
        // unlike the framework alerts that okAlert handles.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.admin_code_entry)).setText(code);
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void theAdminCodeOpensTheStoredValueMenuOnlyWhenRight() {
        ChooseCashlessTypeActivity menu = Robolectric.buildActivity(ChooseCashlessTypeActivity.class).setup().get();
        click(menu, R.id.btn_sv_currency);
        // A wrong code sets the invalid-password error on the entry and keeps the dialog open, and
        // nothing is started.
        Dialog dialog = enterAdminCode("12345");
        EditText code = dialog.findViewById(R.id.admin_code_entry);
        assertEquals(menu.getString(R.string.dialog_admin_code_invalid_password), code.getError().toString());
        assertTrue(dialog.isShowing());
        assertNull(nextActivity(menu));

        // With no admin code setting stored, 80097 is accepted: the same dialog closes and the
        // stored-value menu starts.
        enterAdminCode("80097");
        assertFalse(dialog.isShowing());
        assertEquals(ChooseSVCurrencyActionActivity.class.getName(), nextActivity(menu));

        // Opening the dialog again and pressing its negative button must close it without starting
        // anything.
        click(menu, R.id.btn_sv_currency);
        Dialog again = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) again).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
        assertNull(nextActivity(menu));
    }

    @Test
    public void theAdminCodeIsASettingAndItsDialogClosesWhenTheMenuIsRecreated() {
        // A stored admin code setting replaces the accepted code, as the second half of this test
        // shows.
        prefs().edit().putString(Constants.SHARED_PREF_ADMIN_CODE, "24680").apply();
        ActivityController<ChooseCashlessTypeActivity> controller = Robolectric.buildActivity(ChooseCashlessTypeActivity.class).setup();
        click(controller.get(), R.id.btn_sv_currency);
        // Recreating the activity, as a configuration change does, must dismiss the dialog that
        // the old instance showed.
        controller.recreate();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // controller.get() now returns the new instance, whose button opens a fresh dialog.
        ChooseCashlessTypeActivity menu = controller.get();
        click(menu, R.id.btn_sv_currency);
        // With the setting stored, 80097 is refused and 24680 is accepted.
        enterAdminCode("80097");
        assertNull(nextActivity(menu));
        enterAdminCode("24680");
        assertEquals(ChooseSVCurrencyActionActivity.class.getName(), nextActivity(menu));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void anAmountTypedWhereTheLocaleUsesACommaIsSentWithAPoint() {
        // The de-rDE qualifier runs the test in a German locale, whose decimal separator is a
        // comma. The digits 1250 must still show as 12.50 with a point.
        ScanUidActivity scan = scanTag(R.id.btn_load_funds, "04A1B2C3D4E501");
        LoadFundsSummaryActivity summary = next(enterAmount(scan, "1250", ""), LoadFundsSummaryActivity.class);
        assertEquals("12.50", text(summary, R.id.amount));
    }

    @Test
    public void fundsAreLoadedOntoARegisteredTag() {
        ScanUidActivity scan = scanTag(R.id.btn_load_funds, "04A1B2C3D4E501");
        // The digits 125000 are typed with "cash" as the reference.
        EnterFundsAmountActivity amount = enterAmount(scan, "125000", "cash");
        LoadFundsSummaryActivity summary = next(amount, LoadFundsSummaryActivity.class);
        assertEquals("04A1B2C3D4E501", text(summary, R.id.uid));
        assertEquals("ana.silva@example.com", text(summary, R.id.email));
        // The tag is expected to be registered already, with this email and a balance of 25.50.
        assertEquals("25.50", text(summary, R.id.current_balance));
        assertEquals("125.00", text(summary, R.id.amount)); // the last 0 would have made it above 500

        // Confirming sends the load. The success alert's OK must finish the summary with
        // RESULT_OK.
        click(summary, R.id.btn_load_funds);
        okAlert(summary, R.string.dlg_title_load_funds_success);
        assertTrue(summary.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(summary).getResultCode());
        // The 25.50 already on the tag plus the 125.00 loaded gives the 150.5 the service now
        // holds, and the reference typed earlier travels with the request.
        assertEquals(150.5, service.balance("04A1B2C3D4E501", EVENT), 0.001);
        assertEquals("cash", service.lastRequest("loadFunds").body.getAsJsonObject().get("reference").getAsString());
        // The result closes the amount and scan screens, back to the stored-value menu.
        shadowOf(amount).receiveResult(summary.getIntent(), Activity.RESULT_OK, null);
        // The amount screen's own result then reaches the scan screen, so each screen finishes on
        // RESULT_OK in turn.
        shadowOf(scan).receiveResult(amount.getIntent(), Activity.RESULT_OK, null);
        assertTrue(amount.isFinishing() && scan.isFinishing());
    }

    @Test
    public void fundsAreLoadedOntoANewTagWhichIsRegisteredWithThem() {
        // This flow types the wristband number 10004 instead of reading a tag. The PIN screen
        // follows, registering the new tag with an email and a PIN.
        ChooseSVCurrencyActionActivity menu = Robolectric.buildActivity(ChooseSVCurrencyActionActivity.class).setup().get();
        click(menu, R.id.btn_load_funds);
        ScanUidActivity scan = next(menu, ScanUidActivity.class);
        type(scan, R.id.tag_uid, "10004");
        click(scan, R.id.btn_continue);
        // The scan screen starts the next screen only after looking the number up with the
        // service, hence the wait.
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        EnterPinActivity pin = next(scan, EnterPinActivity.class);
        type(pin, R.id.email, "new@example.com");
        type(pin, R.id.pin, "9876");
        type(pin, R.id.confirm_pin, "9876");
        click(pin, R.id.btn_continue);

        LoadFundsSummaryActivity summary = next(enterAmount(pin, "2000", ""), LoadFundsSummaryActivity.class);
        // The typed number resolves to this uid, and the PIN is masked down to its last digit.
        assertEquals("04A1B2C3D4E504", text(summary, R.id.uid));
        assertEquals("new@example.com", text(summary, R.id.email));
        assertEquals("***6", text(summary, R.id.pin));
        click(summary, R.id.btn_load_funds);
        okAlert(summary, R.string.dlg_title_load_funds_success);

        // The 20.00 loaded onto the new tag becomes its whole balance.
        assertEquals(20.0, service.balance("04A1B2C3D4E504", EVENT), 0.001);
        // Scanned again, getUIDStatus tells it registered with that balance and the PIN (KEY_3).
        ScanUidActivity again = scanTag(R.id.btn_load_funds, "04A1B2C3D4E504");
        // Typing 100 only serves to reach the summary, which carries the UIDInformation from the
        // status lookup. Its PIN must decrypt back to 9876 with KEY_3.
        LoadFundsSummaryActivity seen = next(enterAmount(again, "100", ""), LoadFundsSummaryActivity.class);
        assertEquals("20.00", text(seen, R.id.current_balance));
        UIDInformation info = seen.getIntent().getParcelableExtra(Constants.EXTRA_UID_INFO);
        assertEquals("9876", new EncryptionUtilities().decrypt(info.getPin(), EncryptionUtilities.Keys.KEY_3));
    }

    @Test
    public void backingOutAfterSendingStoresTheRequestForVoiding() {
        ScanUidActivity scan = scanTag(R.id.btn_load_funds, "04A1B2C3D4E503");
        LoadFundsSummaryActivity summary = next(enterAmount(scan, "500", ""), LoadFundsSummaryActivity.class);
        click(summary, R.id.btn_load_funds);
        // The test waits only until the request has reached the service, then backs out without
        // pressing OK on any result.
        waitFor(() -> service.lastRequest("loadFunds") != null);
        String requestId = service.lastRequest("loadFunds").body.getAsJsonObject().get("requestId").getAsString();

        // Backing out after the request was sent cancels the screen. It also stores that request's
        // id in the database as the only failed load.
        summary.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(summary).getResultCode());
        assertEquals(java.util.Arrays.asList(requestId),
                new DBHelper(RuntimeEnvironment.getApplication()).getLoadFundsFailedRequests());
    }

    @Test
    public void aRefundLowersTheBalanceAndTheRestIsDonated() {
        ScanUidActivity scan = scanTag(R.id.btn_refund, "04A1B2C3D4E501");
        // The refund screen starts only after the tag's status comes back from the service.
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        RefundActivity refund = next(scan, RefundActivity.class);
        assertEquals("ana.silva@example.com", text(refund, R.id.email));
        // The whole 25.5 balance is proposed as the refund, leaving 0.0 to donate.
        assertEquals("25.5", text(refund, R.id.refund_amount));
        assertEquals("0.0", text(refund, R.id.donation_amount));

        // Lowering the refund to 20 moves the remaining 5.5 into the donation. After the refund
        // the tag holds 0 and the service records 5.5 as donated.
        type(refund, R.id.refund_amount, "20");
        assertEquals("5.5", text(refund, R.id.donation_amount));
        click(refund, R.id.btn_refund);
        okAlert(refund, R.string.dlg_title_refund_success);
        assertTrue(refund.isFinishing());
        assertEquals(0.0, service.balance("04A1B2C3D4E501", EVENT), 0.001);
        assertEquals(5.5, service.refunds().get(0).donated.doubleValue(), 0.001);
    }

    @Test
    public void aRefundAboveTheBalanceOrEmptyIsRefused() {
        ScanUidActivity scan = scanTag(R.id.btn_refund, "04A1B2C3D4E503");
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        RefundActivity refund = next(scan, RefundActivity.class);
        EditText amount = refund.findViewById(R.id.refund_amount);

        // This tag holds 10.0, so 10.5 is refused with an error and a disabled button.
        type(refund, R.id.refund_amount, "10.5");
        assertFalse(refund.findViewById(R.id.btn_refund).isEnabled());
        assertEquals("Refund greater than balance", amount.getError().toString());
        // An empty amount is refused in the same way, with its own error.
        type(refund, R.id.refund_amount, "");
        assertFalse(refund.findViewById(R.id.btn_refund).isEnabled());
        assertEquals("Cannot be empty", amount.getError().toString());
        // Deleting the first character of "5." leaves only ".", which holds no number, and the
        // button must stay disabled.
        type(refund, R.id.refund_amount, "5.");
        amount.getText().delete(0, 1);
        assertEquals(".", amount.getText().toString());
        assertFalse(refund.findViewById(R.id.btn_refund).isEnabled());
    }

    @Test
    public void aRefundThatFailsLeavesTheScreenUsable() {
        ScanUidActivity scan = scanTag(R.id.btn_refund, "04A1B2C3D4E503");
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        RefundActivity refund = next(scan, RefundActivity.class);
        // The service goes down only after the refund screen has its data, so only the refund
        // request fails.
        service.setDown(true);
        click(refund, R.id.btn_refund);
        // The wait lasts until the refund was sent and the latest dialog is no longer a progress
        // dialog. After that, no progress dialog may still be showing.
        waitFor(() -> service.lastRequest("refund") != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        // The failed refund leaves the 10.0 balance untouched.
        assertEquals(10.0, service.balance("04A1B2C3D4E503", EVENT), 0.001);
    }

    @Test
    public void aTagWithoutFundsCannotBeRefunded() {
        // This tag is not registered, so the scan screen shows that alert and starts nothing after
        // it is dismissed.
        ScanUidActivity scan = scanTag(R.id.btn_refund, "04A1B2C3D4E502");
        okAlert(scan, R.string.dlg_title_uid_not_registered);
        assertNull(nextActivity(scan));
    }
}
