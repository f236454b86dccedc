/*
 * Drives the deregistration screen of event 101 against the fake ticket service, which every test
 * enters through open() by way of the main menu and the credit-card action screen. A tag arrives
 * either as a tag-read broadcast or from a pick list returned by an email or card-digit search.
 * Continue then sends the request, and the test waits for the resulting alert by its title. Each
 * test then checks the fake service's stored registrations, and the last request it received, to
 * see what was removed and what was kept.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.tickets.android.activities.ChooseCCActionActivity;
import com.garbevia.tickets.android.activities.ChooseCashlessTypeActivity;
import com.garbevia.tickets.android.activities.DeregisterActivity;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.utils.DeviceNFCReader;
import com.garbevia.tools.devices.FCSDeviceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Deregister a wristband by a read tag, by email, or by the card's last four digits.
 */
public class DeregisterTest extends AppTest {

    /** Main menu -> Credit card -> Deregister, for event 101. */
    private static DeregisterActivity open() {
        // The event id goes into preferences before the menu is built, since the later asserts
        // expect every lookup and request to use event 101.
        prefs().edit().putString(Constants.SHARED_PREF_EVENT_ID, "101").apply();
        Activity menu = Robolectric.buildActivity(ChooseCashlessTypeActivity.class).setup().get();
        menu.findViewById(R.id.btn_credit_card).performClick();
        Intent toCC = shadowOf(menu).getNextStartedActivity();
        Activity cc = Robolectric.buildActivity(ChooseCCActionActivity.class, toCC).setup().get();
        cc.findViewById(R.id.btn_deregister).performClick();
        // Deregister is started for a result, so its intent is taken from the for-result queue
        // rather than from getNextStartedActivity.
        Intent toDeregister = shadowOf(cc).getNextStartedActivityForResult().intent;
        assertEquals(DeregisterActivity.class.getName(), toDeregister.getComponent().getClassName());
        return Robolectric.buildActivity(DeregisterActivity.class, toDeregister).setup().get();
    }

    /** Waits for the alert with this title (the progress dialog comes first) and gives its message. */
    private static String alert(int title) {
        String expected = RuntimeEnvironment.getApplication().getString(title);
        // Matching on the title, rather than taking whatever dialog is latest, makes the wait skip
        // past the progress dialog and any earlier alert still recorded.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void readTag(String uid) {
        // The broadcast carries the uid in its reverseUID form; the tests expect the screen to
        // show the uid as first written, e.g. 04A1B2C3D4E502 in the tag field.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FCSDeviceManager.BROADCAST_TAG_READ)
                .putExtra(FCSDeviceManager.EXTRA_TAG_UID, DeviceNFCReader.reverseUID(uid)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickContinue(DeregisterActivity activity) {
        // Idling first lets queued main-looper work settle the button before its enabled state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.btn_continue).isEnabled());
        activity.findViewById(R.id.btn_continue).performClick();
    }

    /** Searches with the option's input, picks the listed tag with this uid and deregisters it. */
    private void searchAndPick(int option, int input, String text, String uid) {
        DeregisterActivity activity = open();
        activity.findViewById(option).performClick();
        ((EditText) activity.findViewById(input)).setText(text);
        clickContinue(activity);
        alert(R.string.dlg_title_select_tag);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = list.getListView();
        // The search is expected to find exactly two tags. Which row holds the wanted uid is
        // decided from row 0's text, so the list order doesn't matter.
        assertEquals(2, items.getCount());
        int position = items.getItemAtPosition(0).toString().startsWith(uid) ? 0 : 1;
        TextView row = (TextView) items.getAdapter().getView(position, null, items);
        assertTrue(row.getText().toString().startsWith(uid + " - Ana"));
        // Checking the item and then pressing the positive button acts as a single-choice pick.
        // The chosen row must read the uid followed by " - Ana".
        items.setItemChecked(position, true);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        alert(R.string.dlg_title_deregistration_successful);
        // After success the request carried event 101 and the picked tag's registration is gone.
        // Exactly one registration with card digits 1111 is still in event 101, so only the picked
        // tag was removed.
        assertEquals("101", service.lastRequest("removeRegistration").query.get("eventId"));
        assertNull(service.registration(uid, "101"));
        assertEquals(1, service.registrations("101").stream().filter(r -> "1111".equals(r.cardLastFour)).count());
    }

    @Test
    public void aReadTagIsDeregisteredAndTheScreenCloses() {
        DeregisterActivity activity = open();
        // With no tag read yet, Continue starts disabled.
        assertFalse(activity.findViewById(R.id.btn_continue).isEnabled());
        readTag("04A1B2C3D4E502");
        assertEquals("04A1B2C3D4E502", ((TextView) activity.findViewById(R.id.tag_uid)).getText().toString());
        clickContinue(activity);

        alert(R.string.dlg_title_deregistration_successful);
        assertNull(service.registration("04A1B2C3D4E502", "101"));
        // Confirming the success alert closes the screen; the idle runs the click's work before
        // isFinishing is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTagPickedByEmailIsDeregistered() {
        searchAndPick(R.id.option_email, R.id.email, "ana.silva@example.com", "04A1B2C3D4E506");
    }

    @Test
    public void aTagPickedByCardDigitsIsDeregistered() {
        searchAndPick(R.id.option_cc, R.id.cc_number, "1111", "04A1B2C3D4E501");
    }

    @Test
    public void anEmailAndCardDigitsWithoutTagsShowNoTags() {
        DeregisterActivity activity = open();
        activity.findViewById(R.id.option_email).performClick();
        ((EditText) activity.findViewById(R.id.email)).setText("nobody@example.com");
        clickContinue(activity);
        assertEquals(activity.getString(R.string.dlg_msg_no_tags_per_email), alert(R.string.dlg_title_no_tags_found));

        // Both searches raise an alert with the same title. Clearing the recorded dialogs keeps
        // alert() from returning the first search's alert at once.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.option_cc).performClick();
        ((EditText) activity.findViewById(R.id.cc_number)).setText("9999");
        clickContinue(activity);
        assertEquals(activity.getString(R.string.dlg_msg_no_tags_per_cc), alert(R.string.dlg_title_no_tags_found));
    }

    @Test
    public void anUnknownTagShowsTagNotFound() {
        DeregisterActivity activity = open();
        // This uid has no registration in event 101, so the lookup reports tag not found.
        readTag("04A1B2C3D4E505");
        clickContinue(activity);
        assertEquals(activity.getString(R.string.dlg_msg_tag_not_found), alert(R.string.dlg_title_tag_not_found));
    }

    @Test
    public void serviceDownShowsDeregistrationFailed() {
        DeregisterActivity activity = open();
        readTag("04A1B2C3D4E502");
        // The service goes down after the tag is read and before Continue, so only the
        // deregistration request fails.
        service.setDown(true);
        clickContinue(activity);
        alert(R.string.dlg_title_deregistration_failed);
        // On failure the screen stays open and the registration is kept.
        assertFalse(activity.isFinishing());
        service.setDown(false);
        assertNotNull(service.registration("04A1B2C3D4E502", "101"));
    }
}
