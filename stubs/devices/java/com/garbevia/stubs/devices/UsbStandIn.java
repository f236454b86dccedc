/*
 * Stand-in for a USB reader under Robolectric (the readers cannot be had here): a plain device
 * stand-in so the program's code runs; it does not talk to hardware.
 *
 * A test's own call attaches it (with or without USB permission), grants permission, and hands it
 * data. The reports it holds answer the program's reads (bulkTransfer on the IN endpoint); what the
 * program writes (bulkTransfer on the OUT endpoint) is recorded, and a reader that answers commands
 * decodes it in onWrite. ShadowStandInUsbConnection, registered by the test with
 * {@code @Config(shadows = ShadowStandInUsbConnection.class)}, joins the two.
 */
package com.garbevia.stubs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One USB device: interface 0 with a bulk IN endpoint (0) and a bulk OUT endpoint (1).
 */
public class UsbStandIn {

    private static final Map<String, UsbStandIn> ATTACHED = new ConcurrentHashMap<>();
    private static final AtomicInteger COUNT = new AtomicInteger();

    public final UsbDevice device;
    private final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
    private final List<byte[]> written = new ArrayList<>();

    public UsbStandIn(int vendorId, int productId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 0xFF, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        // A name of its own per device, so a reader still polling a device of an earlier test
        // never reads this one.
        String name = "/dev/bus/usb/001/" + COUNT.incrementAndGet();
        device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "stand-in", "reader",
                "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false,
                false).build(new IUsbSerialReader.Default());
    }

    /** Plugs the device in, with or without USB permission for this app. */
    public UsbStandIn attach(boolean permission) {
        ATTACHED.put(device.getDeviceName(), this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return this;
    }

    /** The user grants USB permission for the attached device. */
    public void grantPermission() {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
    }

    /** Everything the program wrote to the device, one array per transfer. */
    public synchronized List<byte[]> written() {
        return new ArrayList<>(written);
    }

    /** Queues a report that the program's next read receives. */
    protected void hold(byte[] report) {
        reports.add(report);
    }

    /** Called for each write; readers that answer commands queue their answer here. */
    protected void onWrite(byte[] data) {
    }

    static UsbStandIn of(UsbDevice device) {
        return device == null ? null : ATTACHED.get(device.getDeviceName());
    }

    /** A read: the next held report, waiting at most timeout ms; -1 when none came. */
    int read(byte[] buffer, int offset, int length, int timeout) {
        byte[] report;
        try {
            // A timeout of 0 waits 1 ms here, whereas Android's bulkTransfer takes 0 as waiting
            // until data comes.
            report = reports.poll(Math.max(timeout, 1), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (report == null) {
            return -1;
        }
        int n = Math.min(length, report.length);
        System.arraycopy(report, 0, buffer, offset, n);
        return n;
    }

    int write(byte[] buffer, int offset, int length) {
        byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
        synchronized (this) {
            written.add(data);
        }
        onWrite(data);
        // A write never fails or stalls here; the full length is always reported as sent.
        return length;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(
                android.content.Context.USB_SERVICE);
    }
}
