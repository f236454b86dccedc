/*
 * Keeps one static card reader, RFID reader, UHF reader and EMV reader, all built by init, which
 * must run before any other method. refresh walks the attached USB devices and matches each to a
 * reader. Once permission is held, it opens or initialises that reader. When a permission request
 * goes out, the scan stops, and the broadcast receiver runs refresh again after the user answers.
 * Denied devices are kept in a set, so they are not asked for again and do not halt later scans.
 * The start methods choose which EMV input modes are on before opening that reader.
 */
package com.garbevia.tools.devices;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.garbevia.tools.devices.impl.CardReaderPeripheral;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.garbevia.tools.devices.impl.RFIDPeripheral;
import com.garbevia.tools.devices.impl.UHFPeripheral;
import com.garbevia.tools.logger.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class FCSDeviceManager {
	
	/**
	 * Action names and extra keys for read broadcasts; this class declares them but sends none of
	 * these broadcasts.
	 */
	public static final String BROADCAST_TAG_READ = "com.garbevia.tools.device.RFID_TAG_READ";
	public static final String BROADCAST_CREDIT_CARD_READ = "com.garbevia.tools.device.CREDIT_CARD_READ";
	public static final String BROADCAST_EMV_SWIPE_CREDIT_CARD_READ = "com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_READ";
	
	public static final String EXTRA_TAG_UID = "com.garbevia.tools.device.EXTRA_UID";
	public static final String EXTRA_CREDIT_CARD_TRACKS = "com.garbevia.tools.device.EXTRA_TRACKS";
	public static final String EXTRA_EMV_SWIPE_CREDIT_CARD_DATA = "com.garbevia.tools.device.EMV_SWIPE_CREDIT_CARD_DATA";
	public static final String EXTRA_EMV_SWIPE_RESULT = "com.garbevia.tools.device.EMV_SWIPE_RESULT";
	
	/**
	 * Action carried by the PendingIntent given with each permission request, and matched by the
	 * receiver's filter.
	 */
	protected static final String ACTION_USB_PERMISSION = "com.garbevia.internalrfid.USB_PERMISSION";
	
	protected static CardReaderPeripheral mCardReader;
	protected static RFIDPeripheral mRFIDReader;
	protected static UHFPeripheral mUHFReader;
	protected static EmvSwipeReader mEmvSwipeReader;
	
	protected static Context mContext;
	
	private static UsbManager mUsbManager;

	/**
	 * Only stored and returned in this class.
	 */
	private static boolean keepACSLightsOn;

	// Devices whose permission request the user denied: they are not asked for again, while a
	// device attached anew (under a new device name) is.
	private static final HashSet<UsbDevice> mDeniedDevices = new HashSet<UsbDevice>();
	
	/**
	 * The readers must exist before refresh(true), because refresh calls isUsbDevice on each and
	 * may initialise the UHF reader.
	 */
	public static void init(Context context) {
		mContext = context;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mCardReader = new CardReaderPeripheral(mContext);
		mRFIDReader = new RFIDPeripheral(mContext, mUsbManager);
		mUHFReader = new UHFPeripheral(mContext,  mUsbManager);
		mEmvSwipeReader = new EmvSwipeReader(mContext);
		refresh(true);
	}

	public static EmvSwipeReader getEmvSwipeReader() {
		return mEmvSwipeReader;
	}

	public static boolean isKeepACSLightsOn() {
		return keepACSLightsOn;
	}

	public static void setKeepACSLightsOn(boolean keepACSLightsOn) {
		FCSDeviceManager.keepACSLightsOn = keepACSLightsOn;
	}

	public static void startCardReader() {
		mCardReader.open(mUsbManager);
	}
	
	public static void stopCardReader() {
		mCardReader.close();
	}
	
	public static CardReaderPeripheral getCardReader() {
		return mCardReader;
	}
	
	/**
	 * Of the open and close methods, only this one checks for a null reader, which holds only
	 * before init.
	 */
	public static void openRfidReader() {
		if (mRFIDReader != null) {
			mRFIDReader.open();
		}
	}
	
	public static void closeRfidReader() {
		mRFIDReader.close();
	}
	
	public static void startUHFReader() {
		mUHFReader.open(mUsbManager);
	}
	
	public static void stopUHFReader() {
		mUHFReader.close();
	}
	
	/**
	 * Enables swipe, chip and contactless before opening. The four variants below differ only in
	 * these flags; for example, startEmvInsertReader leaves only chip on.
	 */
	public static void startEmvReader() {
		mEmvSwipeReader.setIsSwipeEnabled(true);
		mEmvSwipeReader.setIsChipEnabled(true);
		mEmvSwipeReader.setIsContactlessEnabled(true);
		mEmvSwipeReader.open(mUsbManager);
	}

	public static void startEmvSwipeReader() {
		mEmvSwipeReader.setIsSwipeEnabled(true);
		mEmvSwipeReader.setIsChipEnabled(false);
		mEmvSwipeReader.setIsContactlessEnabled(false);
		mEmvSwipeReader.open(mUsbManager);
	}

	public static void startEmvDipTapReader() {
		mEmvSwipeReader.setIsSwipeEnabled(false);
		mEmvSwipeReader.setIsChipEnabled(true);
		mEmvSwipeReader.setIsContactlessEnabled(true);
		mEmvSwipeReader.open(mUsbManager);
	}

	public static void startEmvInsertReader() {
		mEmvSwipeReader.setIsSwipeEnabled(false);
		mEmvSwipeReader.setIsChipEnabled(true);
		mEmvSwipeReader.setIsContactlessEnabled(false);
		mEmvSwipeReader.open(mUsbManager);
	}

	public static void startEmvTapReader() {
		mEmvSwipeReader.setIsSwipeEnabled(false);
		mEmvSwipeReader.setIsChipEnabled(false);
		mEmvSwipeReader.setIsContactlessEnabled(true);
		mEmvSwipeReader.open(mUsbManager);
	}

	public static void stopEMVReader() {
		mEmvSwipeReader.close();
	}

	public static void disconnectEMVReader() {
		mEmvSwipeReader.disconnect();
	}

	/**
	 * Readers are tested in the order card, UHF, RFID, and the first match wins. The UHF reader is
	 * disconnected rather than closed, and a device none of the three claims, such as the EMV
	 * reader, is ignored.
	 */
	public static void disconnectDevice(UsbDevice device) {
		if (mCardReader.isUsbDevice(device)) {
			mCardReader.close();
		} else if (mUHFReader.isUsbDevice(device)) {
			mUHFReader.disconnect();
		} else if (mRFIDReader.isUsbDevice(device)) {
			closeRfidReader();
		}
	}
	
	/**
	 * initUhf decides whether a permitted UHF device gets init(device); both init and the
	 * permission receiver pass true.
	 */
	public static void refresh(boolean initUhf) {
		Logger.debug("Refresh called");
		// The map is keyed by device name, and the order of its values follows HashMap iteration,
		// so which device is handled first is not fixed.
		HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
		Iterator<UsbDevice> iterator = devices.values().iterator();
		while (iterator.hasNext()) {
			UsbDevice device = iterator.next();
			Logger.debug("connected device: " + device.getDeviceName());
			if (mCardReader.isUsbDevice(device)) {
				
				// Stored on the reader whether or not permission is held yet.
				mCardReader.setUsbDevice(device);
				if (checkDeviceForPermission(device)) {
					continue;
				}
			} else if (mUHFReader.isUsbDevice(device)) {
				
				Logger.debug("Found the UHF device");
				if (checkDeviceForPermission(device)) {
					// Only the UHF reader is initialised during the scan; the card reader is left
					// for startCardReader to open.
					if (initUhf) {
						mUHFReader.init(device);
					}
					continue;
				}
			} else if (mEmvSwipeReader.isUsbDevice(device)) {
				Logger.debug("Found the EMV reader device");
				// The EMV reader gets no permission check here, and the loop always moves past it.
				mEmvSwipeReader.init();
				continue;
			} else if (mRFIDReader.isUsbDevice(device)){
				
				// Vendor and product ids are read only for the log line.
				int vendor = device.getVendorId();
				int product = device.getProductId();
				Logger.debug(String.format("vendor: %d product: %d", vendor, product));
					
				mRFIDReader.setUsbDevice(device);
				if (checkDeviceForPermission(device)) {
					// With permission held, the RFID reader is opened at once during the scan.
					openRfidReader();
					continue;
				}
			} else {
				// Devices that no reader claims are skipped.
				continue;
			}
			// stop here while a permission request is pending; the receiver refreshes again. A
			// denied device has none pending, so the scan goes on past it.
			if (!mDeniedDevices.contains(device)) {
				// For example, if a card reader without permission comes before a UHF reader, the
				// scan stops at the card reader. The UHF reader is handled by the refresh that
				// runs after the user answers.
				break;
			}
		}
	}
	
	/**
	 * Returns true only when permission is already held; otherwise it sends a request, unless the
	 * user denied one for this device, and returns false.
	 */
	private static boolean checkDeviceForPermission(UsbDevice device) {
		//check if we have permission
		if (!mUsbManager.hasPermission(device)) {
			// A denied device returns false without a new request, so refresh reaches its
			// denied-set check and keeps scanning.
			if (mDeniedDevices.contains(device)) {
				return false;
			}
			
			Logger.debug("requesting permission for device: " + device.getDeviceName());
			//register the broadcast listener and request permission
			registerBroadcastReceiver();
			// The intent carries only the action; the system adds EXTRA_DEVICE and
			// EXTRA_PERMISSION_GRANTED to the broadcast it returns.
			mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0,
			        new Intent(ACTION_USB_PERMISSION), 0));
			return false;
		} else {
			Logger.debug("device permission already granted: " + device.getDeviceName());
			return true;
		}
	}
	
	private static void registerBroadcastReceiver() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		// The receiver also accepts a bare "permission" action.
		filter.addAction("permission");

		// One scan sends at most one request, because refresh breaks right after it, so a single
		// scan registers the receiver at most once.
		mContext.registerReceiver(mPermissionBroadcastReceiver, filter);
	}
	
	private static final BroadcastReceiver mPermissionBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.debug("ACTION RECEIVED: " + action);
			
			//do this only once.
			mContext.unregisterReceiver(this);
			
			// The receiver was unregistered just above, so it hears nothing more until the next
			// request registers it again. A missing grant extra counts as a denial.
			if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				mDeniedDevices.add((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
			}
			
			// Scans again once permission is answered, resuming with any device that still needs a
			// request; a denied one is not asked for again.
			refresh(true);
		}
	};
}
