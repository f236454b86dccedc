/*
 * Drives a UHF RFID reader over USB and turns each tag it finds into an app-local broadcast
 * carrying a short tag id. init binds the UsbCommunication to the device and sets the antenna
 * power. open starts a background loop that runs tag inventories for as long as mIsOpen is true,
 * and each id it finds is delivered on the chosen scheduler and broadcast there. close or an error
 * in the stream clears mIsOpen, which ends the loop; disconnect also unbinds the communication.
 */
package com.garbevia.tools.devices.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.FCSPeripheral;
import com.garbevia.tools.devices.minime.CMD_AntPortOp;
import com.garbevia.tools.devices.minime.CMD_Iso18k6cTagAccess;
import com.garbevia.tools.devices.minime.UsbCommunication;
import com.garbevia.tools.logger.Logger;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class UHFPeripheral extends FCSPeripheral {
    private static final int VENDOR_ID = 0x1325;
    private static final int PRODUCT_ID = 0xC029;
    private static final int POWER_LEVEL = 14;

    /**
     * Static, so a single connection slot is shared by every UHFPeripheral instance; close
     * releases and clears it.
     */
    private static UsbDeviceConnection mConnection;

    private UsbCommunication mUsbCommunication;
    private UsbManager mUsbManager;
    /**
     * Volatile because open and close write it on the caller's thread while the inventory loop
     * reads it on a pool thread.
     */
    private volatile boolean mIsOpen;

    private Context mContext;
    private final static String TAG = UHFPeripheral.class.getName();

    public UHFPeripheral(Context pContext, UsbManager pUsbManager) {
        mContext = pContext;
        mUsbManager = pUsbManager;
        mUsbCommunication = UsbCommunication.newInstance();
    }

    /**
     * Binds the command channel to the device before setPowerLevel runs, since that command is
     * sent through mUsbCommunication.
     */
    public void init(UsbDevice pUsbDevice) {
        setUsbDevice(pUsbDevice);
        mUsbCommunication.setUsbInterface(mUsbManager, pUsbDevice);
        setPowerLevel();
    }

    /**
     * Stops the inventory loop first, then unbinds the command channel by passing nulls.
     */
    public void disconnect() {
        close();
        mUsbCommunication.setUsbInterface(null, null);
    }

    @Override
    public boolean isUsbDevice(UsbDevice pUsbDevice) {
        return pUsbDevice != null && pUsbDevice.getVendorId() == VENDOR_ID && pUsbDevice.getProductId() == PRODUCT_ID;
    }

    @Override
    public void open(UsbManager pUsbManager) {
        open(AndroidSchedulers.mainThread());
    }

    /**
     * Does nothing while already open or with no device, so repeated calls start only one loop.
     * mIsOpen is set before subscribing because the loop runs only while it is true.
     */
    protected void open(Scheduler pScheduler) {
        if (getUsbDevice() != null && !mIsOpen) {
            mIsOpen = true;
            getTagRead()
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                    .observeOn(pScheduler)
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String uid) {
                            // Empty ids are not broadcast, and setPackage keeps the broadcast
                            // inside this app's package.
                            if(!TextUtils.isEmpty(uid)) {
                                Logger.debug("Sending broadcast with uid");
                                Intent intent = new Intent(FCSDeviceManager.BROADCAST_TAG_READ);
                                intent.putExtra(FCSDeviceManager.EXTRA_TAG_UID, uid);
                                intent.setPackage(mContext.getPackageName());
                                mContext.sendBroadcast(intent);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Logger.error(throwable);
                            // Ends the polling if it still runs, so a later open starts it again.
                            mIsOpen = false;
                        }
                    });
        }
    }

    /**
     * Runs on the subscribing thread until mIsOpen turns false, then completes. Each pass sends a
     * fresh StartInventory command, and a failed start is only logged before the next pass begins.
     */
    private Observable<String> getTagRead() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                Logger.debug("wait for uid info");
                CMD_Iso18k6cTagAccess.RFID_18K6CTagInventory uhf_18k6CTagInventory;
                while (mIsOpen) {
                    // 18k6C tag inventory
                    uhf_18k6CTagInventory = new CMD_Iso18k6cTagAccess.RFID_18K6CTagInventory(mUsbCommunication);
                    if (uhf_18k6CTagInventory.setCmd(
                            CMD_Iso18k6cTagAccess.Action.StartInventory)) {
                        String tagId = uhf_18k6CTagInventory.getTagId();
                        // A tag is emitted only when at least one was found and its id has six or
                        // more chars, and only the last six chars are kept; for a 12-char id,
                        // substring(6, 12) keeps chars 6 to 11.
                        if (uhf_18k6CTagInventory.getTagNumber() > 0 && tagId.length() > 5) {
                            subscriber.onNext(tagId.substring(tagId.length() - 6, tagId.length()));
                        }
                    } else {
                        Log.d(TAG, "UHF could not start inventory");
                    }
                }
                Logger.debug("stop waiting for uid info");
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public void close() {
        // Cleared first so the inventory loop exits after its current pass, even when there is no
        // connection to release.
        mIsOpen = false;
        if (mConnection != null) {
            UsbInterface usbInterface = getUsbDevice().getInterface(0);
            if(usbInterface.getEndpointCount() > 0) {
                mConnection.releaseInterface(usbInterface);
            }
            mConnection.close();
            mConnection = null;
        }
    }

    /**
     * Sends POWER_LEVEL as a single byte parameter with the antenna port power command.
     */
    public void setPowerLevel() {
        CMD_AntPortOp.RFID_AntennaPortSetPowerLevel antennaPortSetPowerLevel =
                new CMD_AntPortOp.RFID_AntennaPortSetPowerLevel(mUsbCommunication);

        antennaPortSetPowerLevel.setCmd((byte) POWER_LEVEL);
    }
}
