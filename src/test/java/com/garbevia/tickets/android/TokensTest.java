/*
 * Checks adding item tokens to a tag and deducting them, starting from the main menu. tokenMenu
 * walks through the admin code to the token menu. scanTag takes a token-menu button through
 * ScanUidActivity to UpdateItemTokensActivity, and update enters a quantity and returns the result
 * alert's message. Every screen here is started for a result, so follow reads
 * getNextStartedActivityForResult. The scan field keeps the latest scan screen so a test can hand
 * it the token screen's result. Counts are checked against the test service after each update.
 */
package com.garbevia.tickets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.tickets.android.activities.ChooseCashlessTypeActivity;
import com.garbevia.tickets.android.activities.ChooseSVTokenItemActionActivity;
import com.garbevia.tickets.android.activities.ScanUidActivity;
import com.garbevia.tickets.android.activities.UpdateItemTokensActivity;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.utils.DeviceNFCReader;
import com.garbevia.tools.devices.FCSDeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Item tokens added to and deducted from a tag, from the main menu.
 */
public class TokensTest extends AppTest {

    static final String UID = "04A1B2C3D4E501"; // wristband 10001 of event 101, 3 tokens

    /**
     * Holds the scan screen of the latest scanTag call, so a test can pass the token screen's
     * result back to it. Each call replaces it.
     */
    ScanUidActivity scan;

    @Before
    public void loggedIn() {
        prefs().edit().putString(Constants.SHARED_PREF_EVENT_ID, "101")
                .putString(Constants.SHARED_PREF_USER_ID, "desk1").apply();
    }

    /** Main menu -> Item tokens -> admin code -> the token menu. */
    static ChooseSVTokenItemActionActivity tokenMenu() {
        ChooseCashlessTypeActivity menu = Robolectric.buildActivity(ChooseCashlessTypeActivity.class).setup().get();
        // Item tokens is guarded by the same admin-code dialog as the stored-value menu. With no
        // code setting stored, 80097 opens it.
        menu.findViewById(R.id.btn_sv_token_item).performClick();
        idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.admin_code_entry)).setText("80097");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return follow(menu, ChooseSVTokenItemActionActivity.class);
    }

    /** Starts the activity that {@code from} started last (every start is listed "for result"). */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // The entry is consumed when read, so each start can be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The token menu's button -> ScanUidActivity -> a wristband number typed, or a tag uid read by a
     * reader -> continue -> UpdateItemTokensActivity.
     */
    UpdateItemTokensActivity scanTag(ChooseSVTokenItemActionActivity tokens, int button, String tag) {
        tokens.findViewById(button).performClick();
        scan = follow(tokens, ScanUidActivity.class);
        // A tag of five characters is taken as a wristband number and typed in. Anything else is a
        // uid, delivered as a reader broadcast through the application.
        if (tag.length() == 5) {
            ((EditText) scan.findViewById(R.id.tag_uid)).setText(tag);
        } else {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FCSDeviceManager.BROADCAST_TAG_READ)
                    .putExtra(FCSDeviceManager.EXTRA_TAG_UID, DeviceNFCReader.reverseUID(tag)));
        }
        idle();
        scan.findViewById(R.id.btn_continue).performClick();
        // A typed number is looked up with the service first, so the next screen may start late.
        waitFor(() -> shadowOf(scan).peekNextStartedActivityForResult() != null);
        // Picks the last progress dialog ever shown, if there is one. It must be closed by the
        // time the token screen has been started.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).orElse(null);
        assertTrue("the wait dialog is closed", wait == null || !wait.isShowing());
        return follow(scan, UpdateItemTokensActivity.class);
    }

    /** Types the quantity, continues, and answers the alert's message once the service answered. */
    static String update(UpdateItemTokensActivity screen, String quantity) {
        ((EditText) screen.findViewById(R.id.quantity)).setText(quantity);
        View cont = screen.findViewById(R.id.btn_continue);
        // A valid quantity must enable continue before it is pressed.
        assertTrue(cont.isEnabled());
        cont.performClick();
        // ProgressDialog is itself an AlertDialog, so the wait skips it and holds out for the
        // showing result alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before OK is pressed.
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    @Test
    public void aTypedNumberIsResolvedBeforeAdding() {
        UpdateItemTokensActivity add = scanTag(tokenMenu(), R.id.btn_add_tokens, "10001");
        // Typing 10001 must reach the token screen with the resolved uid in its TAG_UID extra.
        assertEquals(UID, add.getIntent().getStringExtra("com.garbevia.tickets.extra.TAG_UID"));
    }

    @Test
    public void tokensAreAddedThenDeducted() {
        ChooseSVTokenItemActionActivity tokens = tokenMenu();
        UpdateItemTokensActivity add = scanTag(tokens, R.id.btn_add_tokens, UID);
        // A read uid needs no lookup, so the service has had no request yet.
        assertTrue(service.requests().isEmpty()); // a read tag goes straight on
        assertEquals(add.getString(R.string.msg_add_tokens), ((TextView) add.findViewById(R.id.title)).getText().toString());
        // The tag's 3 tokens plus 5 give 8. Both the success message and the service must report
        // that count.
        assertEquals(add.getString(R.string.dlg_msg_update_token_item_success, 8), update(add, "5"));
        assertEquals(8, service.tokens(UID, "101"));
        assertTrue(add.isFinishing());
        // Handing the token screen's result to the scan screen must finish the scan screen too.
        shadowOf(scan).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
        assertTrue(scan.isFinishing()); // the flow closes

        idle();
        // Deducting 2 of the 8 tokens leaves 6, and the service receives the deduction as a
        // quantity of -2.
        UpdateItemTokensActivity deduct = scanTag(tokens, R.id.btn_deduct_tokens, "10001");
        assertEquals("8", ((TextView) deduct.findViewById(R.id.available_tokens)).getText().toString());
        assertEquals(deduct.getString(R.string.dlg_msg_update_token_item_success, 6), update(deduct, "2"));
        assertEquals(6, service.tokens(UID, "101"));
        assertEquals(-2, service.lastRequest("updateTokenItem").body.getAsJsonObject().get("tokensQuantity").getAsInt());
    }

    @Test
    public void aDeductionAboveTheAvailableTokensIsRefused() {
        UpdateItemTokensActivity deduct = scanTag(tokenMenu(), R.id.btn_deduct_tokens, UID);
        EditText quantity = deduct.findViewById(R.id.quantity);
        // 4 is more than the tag's 3 tokens, so the field shows the error and continue is
        // disabled.
        quantity.setText("4");
        assertEquals(deduct.getString(R.string.error_greater_than_available_tokens), String.valueOf(quantity.getError()));
        assertFalse(deduct.findViewById(R.id.btn_continue).isEnabled());
    }

    @Test
    public void noTokensDisablesTheInput() {
        // This tag has no tokens, so the quantity field is disabled from the start and carries the
        // no-tokens error.
        UpdateItemTokensActivity deduct = scanTag(tokenMenu(), R.id.btn_deduct_tokens, "04A1B2C3D4E502");
        EditText quantity = deduct.findViewById(R.id.quantity);
        assertEquals("0", ((TextView) deduct.findViewById(R.id.available_tokens)).getText().toString());
        assertFalse(quantity.isEnabled());
        assertEquals(deduct.getString(R.string.error_no_tokens_to_deduct), String.valueOf(quantity.getError()));
        assertFalse(deduct.findViewById(R.id.btn_continue).isEnabled());
    }
}
