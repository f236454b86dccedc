/*
 * Test screen whose buttons start and stop a card reader and an RFID reader, and which shows each
 * payload they report in a text field. onCreate builds the view holder, registers this activity
 * for button clicks, and hands both payload listeners to the device manager. Card reading goes
 * through that manager instance, while the RFID buttons call static methods on the manager class.
 */
package com.garbevia.tools.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.garbevia.tools.R;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.FCSPeripheral;
import com.garbevia.tools.holdr.Holdr_ActivityTest;

public class TestActivity extends Activity implements Holdr_ActivityTest.Listener {

    private Holdr_ActivityTest mHoldr;

    private FCSDeviceManager mDeviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);

        mHoldr = new Holdr_ActivityTest(findViewById(android.R.id.content));
        mHoldr.setListener(this);

        // Both listener fields are set by field initializers when the activity is constructed, so
        // they are already non-null here.
        mDeviceManager = new FCSDeviceManager(this, mCardListener, mRfidListener);
    }

    /**
     * The payload from Card reader callback listener.
     */
    private FCSPeripheral.PayloadListener mCardListener = new FCSPeripheral.PayloadListener() {
        @Override
        public void onPayloadRead(String number) {
            // This writes through mHoldr, so it relies on onCreate having built the holder first.
            mHoldr.cardNumber.setText(number);
        }
    };

    /**
     * The payload from RFID reader callback listener.
     */
    private FCSPeripheral.PayloadListener mRfidListener = new FCSPeripheral.PayloadListener() {
        @Override
        public void onPayloadRead(String rfidTag) {
            mHoldr.rfidTag.setText(rfidTag);
        }
    };

    @Override
    public void onStartCardReaderClick(Button startCardReader) {
        mDeviceManager.startCardReader();
    }

    @Override
    public void onStopCardReaderClick(Button stopCardReader) {
        mDeviceManager.stopCardReader();
    }

    @Override
    public void onStartRfidReaderClick(Button startRfidReader) {
        FCSDeviceManager.openRfidReader();
    }

    @Override
    public void onStopRfidReaderClick(Button stopRfidReader) {
        FCSDeviceManager.closeRfidReader();
    }
}
