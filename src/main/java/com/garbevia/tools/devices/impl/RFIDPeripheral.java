package com.garbevia.tools.devices.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.FCSPeripheral;
import com.garbevia.tools.logger.Logger;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * ACS contactless USB reader (CCID class). Polls slot 0 on a pool thread: power the card on
 * (PC_to_RDR_IccPowerOn), ask for its UID with the PC/SC "get data" APDU FF CA 00 00 00 in a
 * PC_to_RDR_XfrBlock, then power it off. The UID is the data of the RDR_to_PC_DataBlock before the
 * 90 00 status word, as uppercase hex in the order the reader returns it (the app reverses it).
 * A UID is broadcast once, inside this app's own package, and again only after the tag has left
 * the reader. FCSDeviceManager.isKeepACSLightsOn is not used: the reader drives its own LEDs.
 */
public class RFIDPeripheral extends FCSPeripheral {
    public static final int VENDOR_ID = 0x072F;
    /**
     * ACR122U, ACR1251 dual, ACR1281U, ACR1252 dual and ACR1252 readers.
     */
    public static final int[] PRODUCT_IDS = {0x2200, 0x221A, 0x2224, 0x223B, 0x223E};
    /**
     * Milliseconds slept between polls.
     */
    private static final int POLL_INTERVAL = 250;
    /**
     * Applies to each bulk transfer. One transfer can take 500 ms out plus up to 1000 ms in, so
     * three transfers and a sleep can delay the loop's exit after close by about 4.75 s.
     */
    private static final int TRANSFER_TIMEOUT = 500;
    private static final byte PC_TO_RDR_ICC_POWER_ON = 0x62;
    private static final byte PC_TO_RDR_ICC_POWER_OFF = 0x63;
    private static final byte PC_TO_RDR_XFR_BLOCK = 0x6F;
    private static final byte RDR_TO_PC_DATA_BLOCK = (byte) 0x80;
    private static final byte[] GET_UID_APDU = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};

    private final Context mContext;
    private final UsbManager mUsbManager;
    /**
     * Run flag of the current poll loop; each open makes a new one, so a loop still finishing
     * after close never resumes.
     */
    private AtomicBoolean mRunning = new AtomicBoolean(false);
    /**
     * Only equality is checked, so wrapping from 127 to -128 does no harm.
     */
    private byte mSequence;

    public RFIDPeripheral(Context context, UsbManager usbManager) {
        mContext = context;
        mUsbManager = usbManager;
    }

    @Override
    public boolean isUsbDevice(UsbDevice device) {
        if (device == null || device.getVendorId() != VENDOR_ID) {
            return false;
        }
        for (int productId : PRODUCT_IDS) {
            if (device.getProductId() == productId) {
                return true;
            }
        }
        return false;
    }

    public void open() {
        open(mUsbManager);
    }

    @Override
    public void open(UsbManager usbManager) {
        open(usbManager, AndroidSchedulers.mainThread());
    }

    /**
     * Opens the bound device and starts polling; does nothing without a device, while already
     * open, or when the device cannot be opened.
     */
    protected void open(UsbManager usbManager, Scheduler scheduler) {
        UsbDevice device = getUsbDevice();
        // A set run flag means a loop is still polling, so a second open does nothing.
        if (device == null || usbManager == null || mRunning.get() || device.getInterfaceCount() == 0) {
            return;
        }
        final UsbDeviceConnection connection;
        try {
            // Without USB permission this throws; the reader then stays closed.
            connection = usbManager.openDevice(device);
        } catch (SecurityException e) {
            Logger.error(e);
            return;
        }
        if (connection == null) {
            return;
        }
        // Only interface 0 is used.
        final UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // When a direction has several bulk endpoints, the last one found is used.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        // The connection is closed on every failed path, so it is never left open without a loop
        // to own it.
        if (in == null || out == null || !connection.claimInterface(usbInterface, true)) {
            connection.close();
            return;
        }
        // Each loop captures its own flag. Closing sets that flag, and a later open replaces
        // mRunning without reviving an old loop.
        final AtomicBoolean running = new AtomicBoolean(true);
        mRunning = running;
        final UsbEndpoint endpointIn = in;
        final UsbEndpoint endpointOut = out;
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                Logger.debug("wait for rfid uid");
                String lastUid = null;
                while (running.get()) {
                    String uid = readUid(connection, endpointIn, endpointOut);
                    // A read that finds no tag yields null and resets lastUid. A tag that is
                    // lifted and put back is therefore reported again, while a tag left in place
                    // is reported once.
                    if (uid != null && !uid.equals(lastUid)) {
                        subscriber.onNext(uid);
                    }
                    lastUid = uid;
                    SystemClock.sleep(POLL_INTERVAL);
                }
                // The loop owns the connection, so it is never closed under a transfer.
                connection.releaseInterface(usbInterface);
                connection.close();
                Logger.debug("stop waiting for rfid uid");
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(scheduler)
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String uid) {
                        // readUid never returns an empty string; this check only guards the
                        // broadcast.
                        if (!TextUtils.isEmpty(uid)) {
                            Logger.debug("Sending broadcast with uid");
                            Intent intent = new Intent(FCSDeviceManager.BROADCAST_TAG_READ);
                            intent.putExtra(FCSDeviceManager.EXTRA_TAG_UID, uid);
                            // Restricting the intent to this package keeps the UID inside the app.
                            intent.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(intent);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.error(throwable);
                    }
                });
    }

    /**
     * Stops polling; the loop releases the device after its current transfer returns.
     */
    @Override
    public void close() {
        // The loop finishes its current transfers first, and only then releases and closes the
        // connection.
        mRunning.set(false);
    }

    /**
     * Returns the UID of the tag on the reader, or null when there is no tag or the read failed.
     */
    private String readUid(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out) {
        // With no card the power-on fails, so an empty reader costs a single exchange per poll.
        if (transfer(connection, in, out, PC_TO_RDR_ICC_POWER_ON, new byte[0]) == null) {
            return null;
        }
        byte[] response = transfer(connection, in, out, PC_TO_RDR_XFR_BLOCK, GET_UID_APDU);
        // Power-off is sent even when get-data failed, and its result is ignored.
        transfer(connection, in, out, PC_TO_RDR_ICC_POWER_OFF, new byte[0]);
        // The last two bytes are the status word. Only 90 00 counts as a UID.
        if (response == null || response.length < 2 || response[response.length - 2] != (byte) 0x90
                || response[response.length - 1] != 0x00) {
            return null;
        }
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < response.length - 2; i++) {
            // The & 0xFF stops sign extension. For example, bytes 04 A1 3C give "04A13C" rather
            // than "FFFFFFA1".
            uid.append(String.format(Locale.US, "%02X", response[i] & 0xFF));
        }
        // An answer holding only 90 00 gives null, not an empty UID.
        return uid.length() > 0 ? uid.toString() : null;
    }

    /**
     * Sends one CCID message to slot 0 and returns the data of a successful RDR_to_PC_DataBlock
     * answer, or null. Header: type, dwLength (little endian), slot, sequence, 3 bytes of zeros.
     */
    private byte[] transfer(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out,
                            byte type, byte[] data) {
        byte sequence = mSequence++;
        // 10-byte CCID header followed by the data.
        byte[] message = new byte[10 + data.length];
        message[0] = type;
        // Only the low byte of dwLength is set and bytes 2 to 4 stay 0, so data must stay under
        // 256 bytes. Bytes 5 (slot 0) and 7 to 9 also stay 0.
        message[1] = (byte) data.length;
        message[6] = sequence;
        System.arraycopy(data, 0, message, 10, data.length);
        // A short write counts as failure.
        if (connection.bulkTransfer(out, message, message.length, TRANSFER_TIMEOUT) != message.length) {
            return null;
        }
        // Room for the 10-byte header plus up to 261 data bytes.
        byte[] buffer = new byte[10 + 261];
        int received;
        int reads = 0;
        // Makes at most two reads. A timeout or a header-short read ends the loop at once.
        do {
            // A late answer to an earlier message has another sequence number and is skipped once.
            received = connection.bulkTransfer(in, buffer, buffer.length, TRANSFER_TIMEOUT);
        } while (received >= 10 && buffer[6] != sequence && ++reads < 2);
        // bmCommandStatus (top two bits of bStatus) is 0 when the command succeeded; with no
        // card the power-on fails here.
        if (received < 10 || buffer[0] != RDR_TO_PC_DATA_BLOCK || buffer[6] != sequence
                || (buffer[7] & 0xC0) != 0) {
            return null;
        }
        // dwLength is little endian; bytes 3 and 4 are ignored. For example, 06 00 gives 6.
        int length = (buffer[1] & 0xFF) | (buffer[2] & 0xFF) << 8;
        // Clamped to the bytes actually received, so a header claiming more never reads past the
        // answer.
        byte[] result = new byte[Math.min(length, received - 10)];
        System.arraycopy(buffer, 10, result, 0, result.length);
        return result;
    }
}
