package com.garbevia.tools.devices;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Base type for a USB peripheral: it holds the bound device and defines matching, opening and
 * closing.
 */
public abstract class FCSPeripheral {

	/**
	 * Null until setUsbDevice is called.
	 */
	private UsbDevice mDevice;

	/**
	 * Sets usb device.
	 *
	 * @param device usb device to set
	 */
	public void setUsbDevice(UsbDevice device) {
		this.mDevice = device;
	}
	
	/**
	 * Gets usb device.
	 *
	 * @return usb device
	 */
	public UsbDevice getUsbDevice() {
		return mDevice;
	}
	
	
	/**
	 * Is given usb device peripheral.
	 *
	 * @param device usb device
	 * @return true if the device is this peripheral
	 */
	public abstract boolean isUsbDevice(UsbDevice device);
	
	/**
	 * Opens a peripheral.
	 *
	 * @param manager usb manager
	 */
	public abstract void open(UsbManager manager);
	
	/**
	 * Closes a peripheral.
	 */
	public abstract void close();

	/**
	 * Callback that takes one read value as a string.
	 */
	public interface PayloadListener{
		public void onPayloadRead(String val);
	}

}
