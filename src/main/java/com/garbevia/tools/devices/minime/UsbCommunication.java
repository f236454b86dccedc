package com.garbevia.tools.devices.minime;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.garbevia.tools.logger.Logger;

import java.util.Arrays;

/**
 * Bulk transport to the UHF reader: interface 0 of the device, with one bulk OUT endpoint for
 * commands and one bulk IN endpoint for responses. While unbound every transfer fails quietly:
 * sendData returns false and receiveData an empty array.
 * <p>
 * The methods are synchronized, so unbinding waits for a transfer in progress (at most its
 * timeout) instead of closing the connection under it.
 */
public class UsbCommunication {

    /**
     * Default timeout of one bulk transfer, in milliseconds.
     */
    public static final int TIMEOUT = 500;

    /**
     * Largest response read at once; one full-speed bulk packet.
     */
    public static final int MAX_PACKET_SIZE = 64;

    /**
     * All four fields are set together or null together; a non-null mConnection means bound.
     */
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;

    public static UsbCommunication newInstance() {
        return new UsbCommunication();
    }

    /**
     * Binds to a device: opens it, claims interface 0 and finds its bulk endpoints. Any earlier
     * binding is closed first, so passing (null, null) only unbinds.
     *
     * @param manager usb manager, null to unbind
     * @param device  the reader, null to unbind
     * @return true when bound and ready for transfers
     */
    public synchronized boolean setUsbInterface(UsbManager manager, UsbDevice device) {
        // Unbinding first means a failed bind leaves nothing bound, not the previous device.
        unbind();
        if (manager == null || device == null || device.getInterfaceCount() == 0) {
            return false;
        }
        UsbDeviceConnection connection;
        try {
            connection = manager.openDevice(device);
        } catch (SecurityException e) {
            // No permission for this device yet.
            Logger.error(e);
            return false;
        }
        if (connection == null) {
            Logger.debug("UHF reader could not be opened");
            return false;
        }
        // Only interface 0 is used.
        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            // The first bulk endpoint of each direction is kept; later ones are ignored.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && in == null) {
                in = endpoint;
            } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && out == null) {
                out = endpoint;
            }
        }
        // force = true disconnects any kernel driver holding the interface.
        if (in == null || out == null || !connection.claimInterface(usbInterface, true)) {
            Logger.debug("UHF reader has no usable bulk interface");
            // Closed on failure so the connection is not leaked; the fields are already null from
            // unbind.
            connection.close();
            return false;
        }
        mConnection = connection;
        mInterface = usbInterface;
        mEndpointIn = in;
        mEndpointOut = out;
        return true;
    }

    public synchronized boolean isBound() {
        return mConnection != null;
    }

    /**
     * Sends one command frame on the bulk OUT endpoint.
     *
     * @param data bytes to send
     * @return true when every byte was sent
     */
    public synchronized boolean sendData(byte[] data) {
        if (mConnection == null || data == null) {
            return false;
        }
        // A partial write counts as failure.
        int sent = mConnection.bulkTransfer(mEndpointOut, data, data.length, TIMEOUT);
        return sent == data.length;
    }

    /**
     * Reads one response from the bulk IN endpoint.
     *
     * @param timeout milliseconds to wait for the response
     * @return the bytes received, empty when unbound, timed out or failed
     */
    public synchronized byte[] receiveData(int timeout) {
        if (mConnection == null) {
            return new byte[0];
        }
        // A single 64-byte read covers the largest response the framing allows.
        byte[] buffer = new byte[MAX_PACKET_SIZE];
        int received = mConnection.bulkTransfer(mEndpointIn, buffer, buffer.length, timeout);
        // A timeout or error returns a negative count, and zero bytes also give an empty array.
        return received > 0 ? Arrays.copyOf(buffer, received) : new byte[0];
    }

    /**
     * Reads one response, waiting at most TIMEOUT ms.
     */
    public byte[] receiveData() {
        // Not synchronized itself; the overload it calls takes the lock.
        return receiveData(TIMEOUT);
    }

    /**
     * Called only from setUsbInterface, so it runs under the object's lock.
     */
    private void unbind() {
        if (mConnection != null) {
            // The interface is released before the connection is closed.
            mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
        mConnection = null;
        mInterface = null;
        mEndpointIn = null;
        mEndpointOut = null;
    }
}
