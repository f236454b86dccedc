/*
 * Drives the PIN and email update flow end to end under Robolectric: the main menu, an admin code
 * prompt, the wristband search, the lookup screen and the change screen. Each test opens the
 * search screen through openSearch and reaches a lookup in one of two ways. A tag, a typed number,
 * an email or a name can go straight to a lookup, or the answer can list several tags to pick
 * from. Screens after the menu are built by hand from the intent the previous screen started, and
 * each helper consumes that intent. Assertions compare the screens with what `service` answers and
 * stores.
 */
package com.garbevia.tickets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.tickets.android.activities.ChangePinActivity;
import com.garbevia.tickets.android.activities.ChooseCashlessTypeActivity;
import com.garbevia.tickets.android.activities.RfidLookupActivity;
import com.garbevia.tickets.android.activities.SearchWristbandActivity;
import com.garbevia.tickets.android.commons.Constants;
import com.garbevia.tickets.android.models.UIDInformation;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Search a wristband, look it up, change its PIN and email.
 */
public class UpdatePinEmailTest extends AppTest {

    /**
     * Runs before every test, so each one works as user desk1 on event 101 unless it overwrites
     * the event itself, as the encoding test does with 102.
     */
    @Before
    public void loggedIn() {
        // apply() writes to disk later, but the values can be read back at once, so screens built
        // next already see them.
        prefs().edit().putString(Constants.SHARED_PREF_EVENT_ID, "101")
                .putString(Constants.SHARED_PREF_USER_ID, "desk1").apply();
    }

    /** Main menu -> Update PIN/email -> admin code -> the search screen. */
    private static SearchWristbandActivity openSearch() {
        // setup() takes the activity through create, start and resume, so its buttons are laid out
        // and clickable.
        ChooseCashlessTypeActivity menu = Robolectric.buildActivity(ChooseCashlessTypeActivity.class).setup().get();
        click(menu, R.id.btn_update_pin_email);
        // Drains the main looper so the admin code dialog opened by the click is showing before it
        // is looked up.
        idle();
        Dialog code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.admin_code_entry)).setText("80097");
        ((android.support.v7.app.AlertDialog) code).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The menu starts the search for a result. getNext… removes the intent it returns, so a
        // later call sees only activities started after this one.
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        // Building from the started intent carries over any extras the menu put in it.
        return Robolectric.buildActivity(SearchWristbandActivity.class, intent).setup().get();
    }

    /** Continue on the search, then the lookup it opens once the service answers. */
    private static RfidLookupActivity searchAndOpen(SearchWristbandActivity search) {
        click(search, R.id.btn_continue);
        // The lookup starts only after the service's answer comes back on another thread, so this
        // polls for it. peek leaves the intent in place for the next line to take.
        waitFor(() -> shadowOf(search).peekNextStartedActivityForResult() != null);
        // The search activity stays open, so a test can type again and call this once per lookup
        // it wants.
        return Robolectric.buildActivity(RfidLookupActivity.class,
                shadowOf(search).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The alert shown once the service has answered (the progress dialog is one too). */
    private static AlertDialog alert() {
        // A ProgressDialog is itself an AlertDialog, so without the second condition this would
        // return the spinner shown while the request runs.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String alertMessage() {
        return shadowOf(alert()).getMessage().toString();
    }

    /** Picks a row of the list of tags the service answered. */
    private static RfidLookupActivity pick(SearchWristbandActivity search, int row) {
        AlertDialog list = alert();
        // Row is passed as both the position and the id. The positive button then confirms the
        // choice and starts the lookup for the chosen tag.
        list.getListView().performItemClick(null, row, row);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return Robolectric.buildActivity(RfidLookupActivity.class,
                shadowOf(search).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void aReadTagIsLookedUpAndShown() {
        SearchWristbandActivity search = openSearch();
        // The reader broadcasts the UID bytes in the reverse order: 01 E5 D4 C3 B2 A1 04 is shown
        // as 04 A1 B2 C3 D4 E5 01.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FCSDeviceManager.BROADCAST_TAG_READ)
                .putExtra(FCSDeviceManager.EXTRA_TAG_UID, "01E5D4C3B2A104"));
        idle();
        assertEquals("04A1B2C3D4E501", text(search, R.id.tag_uid));

        RfidLookupActivity lookup = searchAndOpen(search);
        assertEquals("04A1B2C3D4E501", text(lookup, R.id.uid));
        String yes = lookup.getString(R.string.text_yes);
        // Concatenating both fields checks credit and debit in one assertion; "yes" twice means
        // the tag has both a card and funds.
        assertEquals(yes + yes, text(lookup, R.id.credit_registered) + text(lookup, R.id.debit_registered));
        assertEquals("Ana", text(lookup, R.id.nickname));
        assertEquals("Ana Silva", text(lookup, R.id.name));
        assertEquals("ana.silva@example.com", text(lookup, R.id.email));
        // Only the last two PIN digits are shown through the masked format. The full PIN of this
        // tag is 1234, as the change screen shows later.
        assertEquals(lookup.getString(R.string.masked_pin_2, "34"), text(lookup, R.id.pin));
        assertEquals("25.5", text(lookup, R.id.current_balance));
        assertEquals("3", text(lookup, R.id.available_tokens));
    }

    @Test
    public void aTypedNumberIsResolvedThenLookedUpAndAnUnregisteredOneIsRefused() {
        SearchWristbandActivity search = openSearch();
        // A typed number is not a UID. The service first resolves it to one, here 04A1B2C3D4E502,
        // and that UID is then looked up.
        type(search, R.id.tag_uid, "10002");
        RfidLookupActivity lookup = searchAndOpen(search);
        assertEquals("04A1B2C3D4E502", text(lookup, R.id.uid));
        assertEquals("Ben Okafor", text(lookup, R.id.name));

        type(search, R.id.tag_uid, "10004");
        click(search, R.id.btn_continue);
        // No lookup is opened for an unregistered number; the refusal comes back as an alert on
        // the search screen.
        assertEquals(search.getString(R.string.dlg_msg_uid_not_registered), alertMessage());
    }

    @Test
    public void anEmailListsItsTagsToPickFrom() {
        SearchWristbandActivity search = openSearch();
        search.findViewById(R.id.option_email).performClick();
        type(search, R.id.email, "ana.silva@example.com");
        click(search, R.id.btn_continue);
        AlertDialog list = alert();
        // Two tags are registered under this email. Each row reads "uid - name - email", and row 1
        // is the second tag.
        assertEquals(2, list.getListView().getCount());
        assertEquals("04A1B2C3D4E506 - Ana Silva - ana.silva@example.com", list.getListView().getItemAtPosition(1));
        RfidLookupActivity lookup = pick(search, 1);
        assertEquals("04A1B2C3D4E506", text(lookup, R.id.uid));
        assertEquals("Ana spare", text(lookup, R.id.nickname));
    }

    @Test
    public void anEmailWithNoTagsShowsTheNoTagsAlert() {
        SearchWristbandActivity search = openSearch();
        search.findViewById(R.id.option_email).performClick();
        type(search, R.id.email, "nobody@example.com");
        click(search, R.id.btn_continue);
        // An email with no tags opens no list, only this alert.
        assertEquals(search.getString(R.string.dlg_msg_no_tags_per_email), alertMessage());
    }

    @Test
    public void aNameListsItsTagsToPickFrom() {
        SearchWristbandActivity search = openSearch();
        search.findViewById(R.id.option_name).performClick();
        type(search, R.id.first_name, "Ben");
        type(search, R.id.last_name, "Okafor");
        click(search, R.id.btn_continue);
        // Row 0 is the only tag registered to this first and last name.
        RfidLookupActivity lookup = pick(search, 0);
        assertEquals("04A1B2C3D4E502", text(lookup, R.id.uid));
        assertEquals("ben.okafor@example.com", text(lookup, R.id.email));
    }

    @Test
    public void aNameWithASpaceAndAnEmailWithAPlusAreSentEncoded() {
        // Event 102 holds a registration whose name has a space and an apostrophe and whose email
        // has a plus. It is found only if each query reaches the service intact; an unencoded plus
        // in a query string is read as a space.
        prefs().edit().putString(Constants.SHARED_PREF_EVENT_ID, "102").apply();
        SearchWristbandActivity search = openSearch();
        search.findViewById(R.id.option_name).performClick();
        type(search, R.id.first_name, "Mary Jo");
        type(search, R.id.last_name, "O'Neil");
        click(search, R.id.btn_continue);
        assertEquals("04B1B2C3D4E502", text(pick(search, 0), R.id.uid));

        search.findViewById(R.id.option_email).performClick();
        type(search, R.id.email, "mary+jazz@example.com");
        click(search, R.id.btn_continue);
        assertEquals("04B1B2C3D4E502", text(pick(search, 0), R.id.uid));
    }

    @Test
    public void editChangesThePinAndEmailAndClosesLookupAndSearch() {
        SearchWristbandActivity search = openSearch();
        type(search, R.id.tag_uid, "10001");
        RfidLookupActivity lookup = searchAndOpen(search);
        // Edit opens the change screen with the current email and the full PIN filled into both
        // PIN fields, so Continue starts out enabled.
        click(lookup, R.id.btn_edit);
        ChangePinActivity change = Robolectric.buildActivity(ChangePinActivity.class,
                shadowOf(lookup).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("ana.silva@example.com", text(change, R.id.email));
        assertEquals("1234", text(change, R.id.pin));
        assertEquals("1234", text(change, R.id.confirm_pin));
        View next = change.findViewById(R.id.btn_continue);
        assertTrue(next.isEnabled());

        // An address with no dot after the @ disables Continue.
        type(change, R.id.email, "ana.new@example");
        assertFalse(next.isEnabled());
        type(change, R.id.email, "ana.new@example.com");
        type(change, R.id.pin, "9876");
        // A PIN that no longer matches its confirmation disables Continue until both are equal
        // again.
        assertFalse(next.isEnabled());
        type(change, R.id.confirm_pin, "9876");
        assertTrue(next.isEnabled());

        click(change, R.id.btn_continue);
        assertEquals(change.getString(R.string.dlg_msg_update_pin_email_success), alertMessage());
        // Confirming the success alert is what finishes the change screen; the service already
        // holds the new PIN and email.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(change.isFinishing());
        assertEquals("9876", service.registration("04A1B2C3D4E501", "101").pin);
        assertEquals("ana.new@example.com", service.registration("04A1B2C3D4E501", "101").email);

        // Results are handed back by hand: the lookup finishes on the change screen's result, and
        // the search then finishes on the lookup's result.
        shadowOf(lookup).receiveResult(change.getIntent(), shadowOf(change).getResultCode(), null);
        assertTrue(lookup.isFinishing());
        shadowOf(search).receiveResult(lookup.getIntent(), shadowOf(lookup).getResultCode(), null);
        assertTrue(search.isFinishing());
    }

    /** Funds and card: see aReadTagIsLookedUpAndShown; here card only, funds only and neither. */
    @Test
    public void theLookupShowsWhatEachKindOfRegistrationHas() {
        SearchWristbandActivity search = openSearch();
        String yes = search.getString(R.string.text_yes), no = search.getString(R.string.text_no);

        // A card without funds: the name is shown, but the balance row is hidden.
        type(search, R.id.tag_uid, "10002"); // credit only
        RfidLookupActivity lookup = searchAndOpen(search);
        assertEquals(yes + no, text(lookup, R.id.credit_registered) + text(lookup, R.id.debit_registered));
        assertEquals("Ben Okafor", text(lookup, R.id.name));
        assertEquals("**78", text(lookup, R.id.pin));
        assertEquals(View.GONE, lookup.findViewById(R.id.current_balance).getVisibility());

        // Funds without a card: only the nickname is shown, the name row is hidden, and the
        // balance is shown.
        type(search, R.id.tag_uid, "10003"); // funds only
        lookup = searchAndOpen(search);
        assertEquals(no + yes, text(lookup, R.id.credit_registered) + text(lookup, R.id.debit_registered));
        assertEquals("Cara's kid", text(lookup, R.id.nickname));
        assertEquals(View.GONE, lookup.findViewById(R.id.name).getVisibility());
        assertEquals("**68", text(lookup, R.id.pin));
        assertEquals("10.0", text(lookup, R.id.current_balance));

        // Neither: the tag's status as the service answers it for a tag with no registration.
        UIDInformation none = new Gson().fromJson("{uid:'04A1B2C3D4E504',registered:false,availableTokens:2}",
                UIDInformation.class);
        // No search can reach a tag without a registration, so the lookup is built directly with
        // the UID and the info in its extras. Gson reads the single quotes and unquoted names
        // leniently.
        lookup = Robolectric.buildActivity(RfidLookupActivity.class, new Intent()
                .putExtra(Constants.EXTRA_TAG_UID, none.getUid()).putExtra(Constants.EXTRA_UID_INFO, none)).setup().get();
        assertEquals(no + no, text(lookup, R.id.credit_registered) + text(lookup, R.id.debit_registered));
        assertEquals("04A1B2C3D4E504", text(lookup, R.id.uid));
        // Name, email and PIN are all empty strings, so their concatenation is empty.
        assertEquals("", text(lookup, R.id.name) + text(lookup, R.id.email) + text(lookup, R.id.pin));
        assertEquals(View.GONE, lookup.findViewById(R.id.current_balance).getVisibility());
        assertEquals("2", text(lookup, R.id.available_tokens));
    }
}
