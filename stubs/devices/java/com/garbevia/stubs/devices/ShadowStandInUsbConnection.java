/*
 * Stand-in for the USB transfers under Robolectric, whose own UsbDeviceConnection shadow only
 * swallows writes: bulk transfers go to the UsbStandIn attached under the connection's device.
 */
package com.garbevia.stubs.devices;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * A read answers with what the device holds, a write is recorded by the device. A connection
 * whose device is not (or no longer) a stand-in fails every transfer after its timeout.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
                               int timeout) {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        UsbStandIn standIn = UsbStandIn.of(device);
        try {
            // A transfer takes real time, so a reader polling in a loop does not spin.
            Thread.sleep(standIn == null ? timeout : 5);
        } catch (InterruptedException e) {
            return -1;
        }
        if (standIn == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return standIn.read(buffer, offset, length, timeout);
        }
        return standIn.write(buffer, offset, length);
    }
}
