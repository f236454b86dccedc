package com.garbevia.tickets.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.stubs.devices.AcsReaderStandIn;
import com.garbevia.stubs.devices.CardSwiperStandIn;
import com.garbevia.stubs.devices.ShadowStandInUsbConnection;
import com.garbevia.stubs.devices.UhfReaderStandIn;
import com.garbevia.stubs.devices.UsbStandIn;
import com.garbevia.tickets.android.activities.EnterCCActivity;
import com.garbevia.tickets.android.activities.EventsActivity;
import com.garbevia.tickets.android.activities.ReadRFIDActivity;
import com.garbevia.tickets.android.activities.ScanUidActivity;
import com.garbevia.tickets.android.enums.Flow;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The readers, each on its device stand-in, joined through FCSDeviceManager.
 */
@Config(shadows = ShadowStandInUsbConnection.class)
public class ReadersTest extends AppTest {

    /** The system starts the launcher screen for a plugged-in reader while the app runs. */
    static void plugIn(UsbStandIn reader, boolean permission) {
        reader.attach(permission);
        ActivityController<EventsActivity> controller = Robolectric.buildActivity(EventsActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Not being task root marks the launcher screen as started while the app already runs.
        // Only create() is called; the screen is never resumed.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();
    }

    static void nfcPresent() {
        // Both the NFC hardware flag and the system feature are set so the screens find an NFC
        // adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    static Intent nfcIntent(byte[] id) {
        // A mock tag with no technologies; only its id matters here, and an empty id stands for an
        // unreadable tag.
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @After
    public void stopReaders() {
        // Readers are reached through static calls on the manager, so every one is stopped after
        // each test, whichever were started.
        FCSDeviceManager.stopCardReader();
        FCSDeviceManager.stopUHFReader();
        FCSDeviceManager.closeRfidReader();
        FCSDeviceManager.stopEMVReader();
    }

    @Test
    public void aSwipeOnTheUsbReaderFillsTheCardFields() {
        CardSwiperStandIn swiper = new CardSwiperStandIn();
        plugIn(swiper, true);
        EnterCCActivity screen = Robolectric.buildActivity(EnterCCActivity.class).setup().get();
        // With a swiper attached, the card screen opens with the swipe option already chosen.
        assertTrue(((RadioButton) screen.findViewById(R.id.option_swipe)).isChecked());

        swiper.swipe("%B4111111111111111^DOE/JOHN^3512101000000000000?",
                ";4111111111111111=35121010000000000?", null);
        // The swipe is not read synchronously, so the test waits until the number field fills.
        waitFor(() -> text(screen, R.id.cc_number).length() > 0);
        // Only the last four digits stay visible. The track's name DOE/JOHN splits into last name
        // DOE and first name JOHN, and its 3512 into month 12 and year 35.
        assertEquals("XXXXXXXXXXXX1111", text(screen, R.id.cc_number));
        assertEquals("JOHN", text(screen, R.id.cc_first_name));
        assertEquals("DOE", text(screen, R.id.cc_last_name));
        assertEquals("12", text(screen, R.id.cc_exp_month));
        assertEquals("35", text(screen, R.id.cc_exp_year));
        assertTrue(screen.findViewById(R.id.cc_cvv).isEnabled());
    }

    @Test
    public void aUhfTagFillsTheTagField() {
        UhfReaderStandIn uhf = new UhfReaderStandIn();
        plugIn(uhf, true);
        // Plugging in is expected to set the UHF reader's power level to 14.
        assertEquals(14, uhf.powerLevel());
        ReadRFIDActivity screen = Robolectric.buildActivity(ReadRFIDActivity.class).setup().get();

        uhf.putTag("E2003412AB01");
        waitFor(() -> text(screen, R.id.tag_uid).length() > 0);
        // The field shows the tag's last three bytes in reverse order, so 12 AB 01 becomes 01AB12,
        // and Continue is then enabled.
        assertEquals("01AB12", text(screen, R.id.tag_uid));
        assertTrue(screen.findViewById(R.id.btn_continue).isEnabled());
    }

    @Test
    public void anAcsReaderTagFillsTheTagField() throws InterruptedException {
        AcsReaderStandIn acs = new AcsReaderStandIn();
        plugIn(acs, true);
        // The scan screen is given a flow extra, here the refund flow.
        ScanUidActivity screen = Robolectric.buildActivity(ScanUidActivity.class,
                new Intent().putExtra("com.garbevia.tickets.extra.FLOW", Flow.REFUND)).setup().get();

        acs.putTag(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});
        waitFor(() -> text(screen, R.id.tag_uid).length() > 0);
        // The four read bytes are shown in reverse order: 04 A1 B2 C3 becomes C3B2A104.
        assertEquals("C3B2A104", text(screen, R.id.tag_uid));

        // Unplugged: the reader that matches the device is closed and polls no more.
        FCSDeviceManager.disconnectDevice(acs.device);
        // The first pause lets any poll already under way finish. The count taken after it must
        // not grow over the second pause.
        Thread.sleep(200);
        int written = acs.written().size();
        Thread.sleep(200);
        assertEquals(written, acs.written().size());
    }

    @Test
    public void anNfcTagFillsTheTagField() {
        nfcPresent();
        ActivityController<ReadRFIDActivity> controller =
                Robolectric.buildActivity(ReadRFIDActivity.class).setup();
        ReadRFIDActivity screen = controller.get();
        // Once set up, the screen must have enabled NFC dispatch for itself.
        assertSame(screen, shadowOf(NfcAdapter.getDefaultAdapter(screen)).getEnabledActivity());

        // The tag arrives as a new intent to the running screen, as NFC dispatch delivers it.
        // Bytes 04 11 22 33 show reversed, as 33221104.
        controller.newIntent(nfcIntent(new byte[] {0x04, 0x11, 0x22, 0x33}));
        assertEquals("33221104", text(screen, R.id.tag_uid));
    }

    @Test
    public void anUnreadableTagShowsTheReadFailure() {
        nfcPresent();
        ActivityController<ScanUidActivity> controller = Robolectric.buildActivity(ScanUidActivity.class,
                new Intent().putExtra("com.garbevia.tickets.extra.FLOW", Flow.REFUND)).setup();

        // An empty id is expected to raise the read-failure alert and leave the tag field empty.
        controller.newIntent(nfcIntent(new byte[0]));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.dlg_title_tag_read_failure),
                shadowOf(alert).getTitle().toString());
        assertEquals("", text(controller.get(), R.id.tag_uid));
    }

    /** The EMV reader's controller outlives the Application of an earlier test: start afresh. */
    static UsbStandIn plugInEmvReader(String keySerialNumber) {
        BBDeviceController.reset();
        ReflectionHelpers.setStaticField(EmvSwipeReader.class, "emvSwipeController", null);
        Hashtable<String, String> info = new Hashtable<>();
        info.put("emvKsn", keySerialNumber);
        info.put("trackKsn", keySerialNumber);
        // The same serial is given for the EMV and track keys. The tests pass one serial the
        // reader accepts and one it rejects.
        BBDeviceController.setDeviceInfo(info);
        UsbStandIn emv = new UsbStandIn(1155, 22352);
        plugIn(emv, true);
        // Idling runs the connection work queued on the main looper, so the reader is connected by
        // the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return emv;
    }

    @Test
    public void anEmvSwipeReachesTheReceiverAndTheReadRearms() {
        plugInEmvReader("80330000000001");
        assertTrue(EmvSwipeReader.isConnected() && EmvSwipeReader.isValidKey());
        List<Intent> received = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(FCSDeviceManager.BROADCAST_EMV_SWIPE_CREDIT_CARD_READ));

        FCSDeviceManager.startEmvSwipeReader();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting the swipe reader leaves the controller waiting for a card.
        assertTrue(BBDeviceController.isWaitingForCard());
        Hashtable<String, String> card = new Hashtable<>();
        card.put("maskedPAN", "411111XXXXXX1111");
        BBDeviceController.presentCard(BBDeviceController.CheckCardResult.MSR, card);
        shadowOf(Looper.getMainLooper()).idle();

        // One MSR card gives one broadcast holding both the result and the card data. The
        // controller is waiting again afterwards, so the read rearms itself.
        assertEquals(1, received.size());
        assertEquals(BBDeviceController.CheckCardResult.MSR,
                received.get(0).getSerializableExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_RESULT));
        assertEquals(card, received.get(0).getSerializableExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_CREDIT_CARD_DATA));
        assertTrue(BBDeviceController.isWaitingForCard());

        // A listener takes the results instead of the broadcast.
        List<BBDeviceController.CheckCardResult> heard = new ArrayList<>();
        // The proxy records only check-card results and answers null to every other listener
        // method.
        FCSDeviceManager.getEmvSwipeReader().setEMVListener(
                (EmvSwipeReader.BestRingEMVListener) Proxy.newProxyInstance(
                        getClass().getClassLoader(), new Class<?>[] {EmvSwipeReader.BestRingEMVListener.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("onReturnCheckCardResult")) {
                                heard.add((BBDeviceController.CheckCardResult) args[0]);
                            }
                            return null;
                        }));
        BBDeviceController.presentCard(BBDeviceController.CheckCardResult.BAD_SWIPE, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast count stays at 1: with a listener set, the BAD_SWIPE result goes to the
        // listener alone.
        assertEquals(1, received.size());
        assertEquals(BBDeviceController.CheckCardResult.BAD_SWIPE, heard.get(0));
        // The listener is cleared so the reader returned by the manager keeps no test proxy
        // afterwards.
        FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);
    }

    @Test
    public void anEmvReaderWithOtherKeysStartsNoRead() {
        plugInEmvReader("90110000000001");
        // A reader with a rejected key still connects, but startEmvReader sets up no card wait.
        FCSDeviceManager.startEmvReader();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EmvSwipeReader.isConnected());
        assertFalse(EmvSwipeReader.isValidKey());
        assertFalse(BBDeviceController.isWaitingForCard());
    }

    @Test
    public void aReaderWithoutPermissionIsOpenedOncePermissionIsGranted() {
        AcsReaderStandIn acs = new AcsReaderStandIn();
        plugIn(acs, false);
        // Without permission, nothing is written to the device.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(acs.written().isEmpty());

        acs.grantPermission();
        // This permission broadcast carries no device or grant extras. After it, the reader starts
        // writing, and its first written report begins with byte 0x62.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.garbevia.internalrfid.USB_PERMISSION"));
        waitFor(() -> !acs.written().isEmpty());
        assertEquals(0x62, acs.written().get(0)[0]);
    }

    /** UsbManager as on a device: openDevice gives null without permission. Counts the requests. */
    @Implements(UsbManager.class)
    public static class DeviceUsbManager extends ShadowUsbManager {
        /**
         * Static so tests can read it without the shadow instance; the counting test resets it to
         * 0 first.
         */
        static int requests;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Gives no connection for a device that lacks permission, as a device would.
            return hasPermission(device) ? super.openDevice(device) : null;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            // Only counts. No permission answer is sent, so tests broadcast one themselves.
            requests++;
        }
    }

    @Test
    @Config(shadows = DeviceUsbManager.class)
    public void aCardReaderStartedBeforePermissionReadsOnceAllowed() {
        CardSwiperStandIn swiper = new CardSwiperStandIn();
        plugIn(swiper, false);
        // The reader is started while openDevice still returns null; the swipe made after
        // permission is granted must still reach the screen.
        FCSDeviceManager.startCardReader(); // no permission yet: openDevice gives null
        swiper.grantPermission();
        EnterCCActivity screen = Robolectric.buildActivity(EnterCCActivity.class).setup().get();
        swiper.swipe("%B4111111111111111^DOE/JOHN^3512101000000000000?",
                ";4111111111111111=35121010000000000?", null);
        waitFor(() -> text(screen, R.id.cc_number).length() > 0);
    }

    @Test
    @Config(shadows = DeviceUsbManager.class)
    public void aDeniedReaderIsNotAskedForAgainButANewlyAttachedOneIs() {
        DeviceUsbManager.requests = 0;
        AcsReaderStandIn acs = new AcsReaderStandIn();
        plugIn(acs, false);
        // Plugging in without permission asks for it once.
        assertEquals(1, DeviceUsbManager.requests);
        // The user denies: the system answers the request.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.garbevia.internalrfid.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, acs.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        assertEquals(1, DeviceUsbManager.requests);
        plugIn(new AcsReaderStandIn(), false);
        assertEquals(2, DeviceUsbManager.requests);
    }

    @Test
    public void aShortSwipeReportIsBroadcastWithoutPadding() {
        CardSwiperStandIn swiper = new CardSwiperStandIn() {
            @Override
            protected void hold(byte[] report) {
                super.hold(Arrays.copyOf(report, 120)); // a short report: track 1 only
            }
        };
        plugIn(swiper, true);
        List<String> reports = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getStringExtra(FCSDeviceManager.EXTRA_CREDIT_CARD_TRACKS));
            }
        }, new IntentFilter(FCSDeviceManager.BROADCAST_CREDIT_CARD_READ));
        FCSDeviceManager.startCardReader();
        swiper.swipe("%B4111111111111111^DOE/JOHN^3512101000000000000?");
        waitFor(() -> !reports.isEmpty());
        // The broadcast tracks string keeps the report's 120 characters, with nothing padded onto
        // it.
        assertEquals(120, reports.get(0).length());
    }

    @Test
    public void aSecondEmvReaderInstanceGetsTheReaderCallbacks() {
        plugInEmvReader("80330000000001");
        List<String> heard = new ArrayList<>();
        // A second reader instance is made and set up with its own listener after the manager's
        // reader already exists.
        EmvSwipeReader second = new EmvSwipeReader(RuntimeEnvironment.getApplication());
        second.setEMVListener((EmvSwipeReader.BestRingEMVListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {EmvSwipeReader.BestRingEMVListener.class},
                (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                }));
        second.init();
        FCSDeviceManager.startEmvSwipeReader();
        idle();
        // Starting the manager's reader gives the second instance's listener exactly one call,
        // onWaitingForCard.
        assertEquals(Arrays.asList("onWaitingForCard"), heard);
    }
}
