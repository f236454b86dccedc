package com.garbevia.tools.devices.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.FCSPeripheral;
import com.garbevia.tools.logger.Logger;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Listens to a USB card reader on a pool thread and broadcasts each read, inside this app's own
 * package, as the extra "EXTRA_TRACKS".
 */
public class CardReaderPeripheral extends FCSPeripheral {
    public static final int VENDOR_ID = 0x0801;
    public static final int PRODUCT_ID = 0x0002;
    private static final int SWIPE_BUFFER_SIZE = 340;
    private static final int SWIPE_TIMEOUT = 3000;
    private UsbDeviceConnection mConnection;
    private volatile boolean mIsOpen;

    private Context mContext;

    public CardReaderPeripheral(Context context) {
        mContext = context;
    }

    @Override
    public boolean isUsbDevice(UsbDevice pUsbDevice) {
        return pUsbDevice != null && pUsbDevice.getVendorId() == VENDOR_ID && pUsbDevice.getProductId() == PRODUCT_ID;
    }

    @Override
    public void open(UsbManager pUsbManager) {
        open(pUsbManager, AndroidSchedulers.mainThread());
    }

    /**
     * Takes the observing scheduler as a parameter so the subscriber can run off the main thread.
     * Calling open twice does nothing while mIsOpen is set.
     */
    protected void open(final UsbManager pUsbManager, Scheduler pScheduler) {
        if (getUsbDevice() != null && !mIsOpen) {
            mConnection = pUsbManager.openDevice(getUsbDevice());

            // Set before subscribing, because the read loop in getCardData runs only while this
            // flag is true. Left false when the device could not be opened, so a later open tries
            // again.
            mIsOpen = mConnection != null;

            getCardData()
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                    .observeOn(pScheduler)
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String unMasked) {
                            // The read loop emits the bytes of each read, but empty strings are
                            // still dropped here.
                            if(!TextUtils.isEmpty(unMasked)) {
                                Logger.debug("Sending broadcast with credit card tracks");
                                Intent intent = new Intent(FCSDeviceManager.BROADCAST_CREDIT_CARD_READ);
                                intent.putExtra(FCSDeviceManager.EXTRA_CREDIT_CARD_TRACKS, unMasked);
                                // Limiting the broadcast to this app's package keeps the card
                                // tracks from reaching other apps.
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
    }

    @Override
    public void close() {
        // Clearing the flag ends the read loop, but only after the current bulkTransfer returns,
        // which can take up to SWIPE_TIMEOUT ms.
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
     * Emits one string per bulk read that returns data, then completes once mIsOpen turns false
     * or close() clears its connection.
     * It completes at once if there is no device, no connection, or no endpoint.
     */
    private Observable<String> getCardData() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // close() clears mConnection while this loop may still run, so the loop keeps its
                // own and stops once it is no longer the current one.
                final UsbDeviceConnection connection = mConnection;
                if (getUsbDevice() != null && connection != null) {
                    UsbInterface usbInterface = getUsbDevice().getInterface(0);
                    if(usbInterface.getEndpointCount() > 0) {
                        // Claims the interface with force=true, which detaches any kernel driver
                        // holding it.
                        connection.claimInterface(usbInterface, true);
                        Logger.debug("wait for cc info");
                        while(mIsOpen && connection == mConnection) {
                            byte[] buff = new byte[SWIPE_BUFFER_SIZE];
                            // Each transfer waits at most 3000 ms, so the loop checks mIsOpen at
                            // least that often. A result of 0 or a negative value is skipped.
                            int nByteTransfer = connection.bulkTransfer(usbInterface.getEndpoint(0), buff, buff.length, SWIPE_TIMEOUT);
                            if (nByteTransfer > 0) {
                                Logger.debug("got cc data!");
                                // Decodes only the nByteTransfer bytes read, so a short read leaves
                                // no trailing zero chars in the string.
                                subscriber.onNext(new String(buff, 0, nByteTransfer));
                            }
                        }
                        Logger.debug("stop waiting for cc info");
                    }
                }
                subscriber.onCompleted();
            }
        });
    }
}
