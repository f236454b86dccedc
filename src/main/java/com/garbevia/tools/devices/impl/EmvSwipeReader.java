/*
 * Drives a USB card reader through a shared BBDeviceController and turns its callbacks into
 * listener calls or package-local broadcasts. init starts USB. onUsbConnected marks the reader
 * connected and asks for device info. onReturnDeviceInfo accepts the reader only when both key
 * serial numbers carry the expected prefix, and if open has been called it starts a card check
 * whose mode comes from the three enable flags. The controller and the connection, open, key and
 * enable flags are static, so every instance reads and writes the same values; only the context
 * and listener belong to each instance.
 */
package com.garbevia.tools.devices.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.FCSPeripheral;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Implementing the controller's listener makes this class the receiver of every reader event; most
 * callbacks only log, and the few that matter either forward to mListener or drive the connect,
 * device info and card check cycle.
 */
public class EmvSwipeReader extends FCSPeripheral implements BBDeviceController.BBDeviceControllerListener {
    public static final String TAG = EmvSwipeReader.class.getName();

    /**
     * isUsbDevice matches PRODUCT_ID together with VENDOR_ID; the vendor check there also accepts
     * one other literal id.
     */
    private static final int PRODUCT_ID = 22352;
    private static final int VENDOR_ID = 1155;
    /**
     * Null until init runs. open and disconnect only touch it when isConnected is true, and only
     * onUsbConnected sets that flag, after init has created the controller.
     */
    private static BBDeviceController emvSwipeController;
    /**
     * Prefix that both the emv and track key serial numbers must start with before
     * onReturnDeviceInfo sets validKey.
     */
    private final static String PPS_ENCRYPTION_KEY_MASK = "8033";
    /**
     * Outcome of the latest device info reply: false before any reply, and reset to false by a
     * failing one.
     */
    private static boolean validKey = false;
    /**
     * Set by onUsbConnected and cleared by onUsbDisconnected; it gates the device info request in
     * open and the stopUsb call in disconnect.
     */
    private static boolean isConnected = false;
    /**
     * True between open and close. It decides whether a passing device info reply starts a card
     * check, and whether a finished check with no listener set starts a new one.
     */
    private static boolean isOpen = false;
    /**
     * The enable flags are read only when startDevice picks a card mode, so a change takes effect
     * at the next card check, not at one already running.
     */
    private static boolean isSwipeEnabled;
    private static boolean isChipEnabled;
    private static boolean isContactlessEnabled;
    /**
     * Used to obtain the controller, to send the broadcasts and to restrict them to this app's
     * package.
     */
    private Context mContext;

    /**
     * When set, card, transaction and display events go to it, and the broadcast and restart paths
     * in onReturnCheckCardResult are skipped.
     */
    private BestRingEMVListener mListener;


    /**
     * Callbacks this reader forwards. Each one is called from the matching controller callback
     * with the same arguments, and only while a listener is set.
     */
    public interface BestRingEMVListener {
        public void onWaitingForCard(final BBDeviceController.CheckCardMode checkCardMode);

        public void onReturnCheckCardResult(final BBDeviceController.CheckCardResult result, final Hashtable<String, String> decodeData);

        public void onReturnTransactionResult(final BBDeviceController.TransactionResult transactionResult);

        public void onError(final BBDeviceController.Error error, final String message);

        public void onRequestClearDisplay();

        public void onRequestSetAmount();

        public void onRequestFinalConfirm();

        public void onRequestOnlineProcess(final String tlv);

        public void onRequestDisplayText(final BBDeviceController.DisplayText displayText);
    }


    /**
     * Only stores the context; nothing talks to the reader until init runs.
     */
    public EmvSwipeReader(final Context context) {
        mContext = context;

    }

    public void init() {
        // The controller is static and created once. Later instances reuse it, and getInstance
        // makes this EmvSwipeReader the one it calls back.
        emvSwipeController = BBDeviceController.getInstance(mContext, this);


        emvSwipeController.startUsb();
    }

    /**
     * May be called at any time; setting null sends card results back to the broadcast path.
     */
    public void setEMVListener(final BestRingEMVListener listener) {
        this.mListener = listener;
    }


    /**
     * Returns null if no instance has run init.
     */
    public static BBDeviceController getEmvSwipeController() {
        return emvSwipeController;
    }

    /**
     * Reflects the most recent device info reply, so it can turn false again after a reconnect.
     */
    public static boolean isValidKey() {
        return validKey;
    }

    /**
     * These setters write static fields, so they change the card mode for every instance.
     */
    public void setIsSwipeEnabled(final boolean swipeEnabled) {
        isSwipeEnabled = swipeEnabled;
    }

    public void setIsChipEnabled(final boolean chipEnabled) {
        isChipEnabled = chipEnabled;
    }

    public void setIsContactlessEnabled(final boolean contactlessEnabled) {
        isContactlessEnabled = contactlessEnabled;
    }


    public static boolean isConnected() {
        return isConnected;
    }


    /**
     * Returns true only when the product id equals PRODUCT_ID and the vendor id is one of the two
     * accepted values; a null device gives false.
     */
    @Override
    public boolean isUsbDevice(UsbDevice usbDevice) {
        if(usbDevice != null && (usbDevice.getVendorId() == VENDOR_ID || usbDevice.getVendorId() == 11369) && usbDevice.getProductId() == PRODUCT_ID) {
            return true;
        }

        return false;

    }

    /**
     * The UsbManager argument is not used, which is why onReturnCheckCardResult can pass null. If
     * the reader is already connected, device info is requested again and its reply starts the
     * card check. If it is not connected yet, onUsbConnected makes that request later, and the
     * check starts then because isOpen is already true.
     */
    @Override
    public void open(UsbManager usbManager) {
        isOpen = true;

        if(isConnected) {
            emvSwipeController.getDeviceInfo();
        }

    }


    /**
     * Only clears isOpen. A card check already running is not cancelled here, but its result will
     * not restart a check, and later device info replies will not start one.
     */
    @Override
    public void close() {
        isOpen = false;

    }

    /**
     * Stops USB only when connected; isConnected itself is cleared later by onUsbDisconnected, not
     * here.
     */
    public void disconnect() {
        if(isConnected) {
            emvSwipeController.stopUsb();
        }
    }


    /**
     * Chooses between a plain swipe check and a full EMV start from the three flags. Swipe alone
     * uses checkCard with SWIPE; every other combination maps to the matching CheckCardMode and
     * goes to startEmv. For example, swipe false, chip true and contactless true fall through to
     * INSERT_OR_TAP. With all three false no mode is found, and the only effect is the log line.
     */
    private void startDevice() {

        Log.d(TAG, "@@@@@@@@@@@@@@@@ Try to open EMV reader: isSwipe=" + isSwipeEnabled + ", isChip=" + isChipEnabled + ", isContactless=" + isContactlessEnabled);

        if (isSwipeEnabled && !isChipEnabled && !isContactlessEnabled) {
            final Hashtable<String, Object> manualInputParams = new Hashtable<String, Object>();
            // The swipe-only path passes a timeout of "5", while the EMV path below passes "1000"
            // for each of its steps.
            manualInputParams.put("checkCardTimeout", "5");
            manualInputParams.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
            emvSwipeController.checkCard(manualInputParams);
        } else {

            BBDeviceController.CheckCardMode checkCardMode = null;
            // The three-way test must come before the two-way ones, or the swipe-and-chip branch
            // would also catch the case where all three are on.
            if (isSwipeEnabled && isChipEnabled && isContactlessEnabled) {
                checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
            } else if (isSwipeEnabled && isChipEnabled) {
                checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
            } else if (isSwipeEnabled) {
                // Only reached with swipe on and chip off, which here also means contactless is
                // on, because swipe alone already took the checkCard branch.
                checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
            } else if (isChipEnabled && isContactlessEnabled) {
                checkCardMode = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
            } else if (isChipEnabled) {
                checkCardMode = BBDeviceController.CheckCardMode.INSERT;
            } else if (isContactlessEnabled) {
                checkCardMode = BBDeviceController.CheckCardMode.TAP;
            }

            // A null mode occurs only when all three flags are false.
            if (checkCardMode != null) {
                Log.d(TAG, "@@@@@@@@@@@@@@@@ Card Mode: " + checkCardMode);
                // terminalTime is the current local time as 12 digits, two each for year, month,
                // day, hour, minute and second.
                final String terminalTime = new SimpleDateFormat("yyMMddHHmmss", Locale.US)
                        .format(Calendar.getInstance().getTime());

                final Hashtable<String, Object> optionalData = new Hashtable<String, Object>();

                optionalData.put("terminalTime", terminalTime);
                optionalData.put("checkCardTimeout", "1000");
                optionalData.put("setAmountTimeout", "1000");
                optionalData.put("selectApplicationTimeout", "1000");
                optionalData.put("finalConfirmTimeout", "1000");
                optionalData.put("onlineProcessTimeout", "1000");
                optionalData.put("pinEntryTimeout", "1000");
                optionalData.put("emvOption", "START");
                optionalData.put("checkCardMode", checkCardMode);

                // Progress comes back through the callbacks below; only those forwarded to
                // mListener reach the rest of the app.
                emvSwipeController.startEmv(optionalData);


            }

        }


    }

    /**
     * Forwarded only; without a listener this event is just logged.
     */
    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onWaitingForCard");

        if (mListener != null) {
            mListener.onWaitingForCard(checkCardMode);
        }
    }

    /**
     * With a listener set, the result and decoded data go to it and no new check is started here.
     * Without one, the result becomes a broadcast and the reader is re-armed while open.
     */
    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCheckCardResult");
        Log.d(TAG, "@@@@@@@@@@@@@@@@ IS OPEN IS: " + isOpen);
        Log.d(TAG, "@@@@@@@@@@@@@@@@ RESULT IS: " + checkCardResult);

        if (mListener != null) {
            mListener.onReturnCheckCardResult(checkCardResult, decodeData);
        } else {
            // Without a listener, only MSR and BAD_SWIPE produce a broadcast. Other results send
            // nothing but still reach the restart below when the reader is open.
            if (checkCardResult == BBDeviceController.CheckCardResult.MSR) {
                Intent intent = new Intent(FCSDeviceManager.BROADCAST_EMV_SWIPE_CREDIT_CARD_READ);

                // Only the MSR broadcast carries the decoded card data; both broadcasts carry the
                // result.
                intent.putExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_CREDIT_CARD_DATA, decodeData);
                intent.putExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_RESULT, checkCardResult);
                // setPackage limits delivery to receivers in this app's own package.
                intent.setPackage(mContext.getPackageName());
                Log.d(TAG, "@@@@@@@@@@@@@@@@ Sending broadcast with credit card info");

                mContext.sendBroadcast(intent);
            } else if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE) {
                Intent intent = new Intent(FCSDeviceManager.BROADCAST_EMV_SWIPE_CREDIT_CARD_READ);
                intent.putExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_RESULT, checkCardResult);
                intent.setPackage(mContext.getPackageName());
                Log.d(TAG, "@@@@@@@@@@@@@@@@ Sending broadcast with BAD SWIPE");

                mContext.sendBroadcast(intent);
            }


            //Start device again because we just sent the credit card info back to the receiver
            if (isOpen) {
                // The restart goes through device info: getDeviceInfo, then onReturnDeviceInfo,
                // then startDevice, and only if the key prefix check passes again.
                open(null);
            }
        }
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCancelCheckCardResult");
    }

    @Override
    public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEncryptDataResult");
    }

    /**
     * Both serial numbers must be present and start with the prefix. For example, an emvKsn with
     * the prefix but no trackKsn sets validKey false and starts nothing. A pass starts a card
     * check only while isOpen, so a reply that arrives after close only updates validKey.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDeviceInfo");
        String emvKSN = deviceInfo.get("emvKsn");
        String trackKSN = deviceInfo.get("trackKsn");

        if ((emvKSN != null && emvKSN.startsWith(PPS_ENCRYPTION_KEY_MASK)) &&
                (trackKSN != null && trackKSN.startsWith(PPS_ENCRYPTION_KEY_MASK))) {
            validKey = true;
            if (isOpen) {
                startDevice();
            }
        } else {
            // A failed check starts no card check and leaves any running one alone, so the reader
            // stays idle until device info is requested again by open or a reconnect.
            validKey = false;
        }
    }

    @Override
    public void onReturnCAPKList(List<CAPK> list) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCAPKList");
    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCAPKDetail");
    }

    @Override
    public void onReturnCAPKLocation(String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnCAPKLocation");
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateCAPKResult");
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEmvReportList");
    }

    @Override
    public void onReturnEmvReport(String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEmvReport");
    }

    /**
     * Forwarded only; a transaction result does not start a new check, unlike the no-listener card
     * result path.
     */
    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnTransactionResult1: " + transactionResult);
        if (mListener != null) {
            mListener.onReturnTransactionResult(transactionResult);
        }

    }

    @Override
    public void onReturnBatchData(String batchData) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnBatchData: " + batchData);
    }

    @Override
    public void onReturnReversalData(String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReversalData");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean b, String s, String s2, int i) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPowerOnIccResult");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPowerOffIccResult");
    }

    @Override
    public void onReturnEmvCardDataResult(boolean b, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEmvCardDataResult");
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateTerminalSettingResult");
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> arrayList) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestSelectApplication");
    }

    /**
     * Only forwarded; this class supplies no amount of its own.
     */
    @Override
    public void onRequestSetAmount() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestSetAmount");
        if (mListener != null) {
            mListener.onRequestSetAmount();
        }
    }

    /**
     * The tlv string is passed to the listener unchanged.
     */
    @Override
    public void onRequestOnlineProcess(String tlv) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestOnlineProcess");
        if (mListener != null) {
            mListener.onRequestOnlineProcess(tlv);
        }
    }

    @Override
    public void onRequestTerminalTime() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestTerminalTime");
    }

    /**
     * Forwarded only, as are the clear display and final confirm requests below.
     */
    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestDisplayText: " + displayText);
        if (mListener != null) {
            mListener.onRequestDisplayText(displayText);
        }
    }

    @Override
    public void onRequestClearDisplay() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestClearDisplay");
        if (mListener != null) {
            mListener.onRequestClearDisplay();
        }
    }

    @Override
    public void onRequestFinalConfirm() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestFinalConfirm");
        if (mListener != null) {
            mListener.onRequestFinalConfirm();
        }
    }

    @Override
    public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBatteryLow");
    }

    @Override
    public void onDeviceHere(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onDeviceHere");
    }

    /**
     * Logs the error and forwards it. Session, audio and Bluetooth errors have their own callbacks
     * further down, which only log.
     */
    @Override
    public void onError(BBDeviceController.Error error, String message) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onError: " + error.toString() + " : " + message);
        if (mListener != null) {
            mListener.onError(error, message);
        }
    }

    @Override
    public void onPowerDown() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPowerDown");
    }

    /**
     * isConnected is set before getDeviceInfo so that open and disconnect see the connection at
     * once. Device info is requested on every connect, even while closed; in that case the reply
     * only updates validKey.
     */
    @Override
    public void onUsbConnected() {
        isConnected = true;
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On AnyWhereCommerce device CONNECTED");
        Log.d(TAG, "@@@@@@@@@@@@@@@@ IS OPEN IS: " + isOpen);

        emvSwipeController.getDeviceInfo();

    }

    /**
     * Clears only isConnected. isOpen and validKey keep their values, so a reconnect while open
     * starts a new check once device info passes.
     */
    @Override
    public void onUsbDisconnected() {
        isConnected = false;
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On AnyWhereCommerce device DISCONNECTED");
    }

    @Override
    public void onReturnNfcDataExchangeResult(boolean b, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnNfcDataExchangeResult");
    }

    @Override
    public void onWaitingReprintOrPrintNext() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onWaitingReprintOrPrintNext");
    }

    /**
     * The Bluetooth and serial callbacks below only log, since init only starts USB.
     */
    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> list) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTReturnScanResults");
    }

    @Override
    public void onBTScanTimeout() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTScanTimeout");
    }

    @Override
    public void onBTScanStopped() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTScanStopped");
    }

    @Override
    public void onBTConnected(BluetoothDevice bluetoothDevice) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTConnected");
    }

    @Override
    public void onBTDisconnected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBTDisconnected");
    }

    @Override
    public void onSerialConnected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onSerialConnected");
    }

    @Override
    public void onSerialDisconnected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onSerialDisconnected");
    }

    @Override
    public void onReturnAmountConfirmResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnAmountConfirmResult");
    }

    /**
     * The PIN, account selection and amount callbacks only log; none is forwarded to mListener.
     */
    @Override
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPinEntryResult");
    }

    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPrintResult");
    }

    @Override
    public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int i) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnAccountSelectionResult");
    }

    @Override
    public void onReturnAmount(Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnAmount");
    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateAIDResult");
    }

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateGprsSettingsResult");
    }

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnUpdateWiFiSettingsResult");
    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReadAIDResult");
    }

    @Override
    public void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReadGprsSettingsResult");
    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReadWiFiSettingsResult");
    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEnableAccountSelectionResult");
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEnableInputAmountResult");
    }

    @Override
    public void onReturnDisableAccountSelectionResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDisableAccountSelectionResult");
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDisableInputAmountResult");
    }

    @Override
    public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnPhoneNumber");
    }

    @Override
    public void onReturnEmvCardNumber(boolean b, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEmvCardNumber");
    }

    @Override
    public void onReturnEncryptPinResult(boolean b, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnEncryptPinResult");
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnInjectSessionKeyResult");
    }

    @Override
    public void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnApduResult");
    }

    /**
     * Only logs, so a PIN request is not passed on to the listener.
     */
    @Override
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestPinEntry");
    }

    @Override
    public void onRequestDisplayAsterisk(int i) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestDisplayAsterisk");
    }

    @Override
    public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestDisplayLEDIndicator");
    }

    @Override
    public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestProduceAudioTone");
    }

    @Override
    public void onRequestPrintData(int i, boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestPrintData");
    }

    @Override
    public void onPrintDataCancelled() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPrintDataCancelled");
    }

    @Override
    public void onPrintDataEnd() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPrintDataEnd");
    }

    /**
     * The audio device callbacks below only log.
     */
    @Override
    public void onAudioDevicePlugged() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onAudioDevicePlugged");
    }

    @Override
    public void onAudioDeviceUnplugged() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onAudioDeviceUnplugged");
    }

    /**
     * Session callbacks only log, so a session error, unlike onError, never reaches mListener.
     */
    @Override
    public void onSessionInitialized() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onSessionInitialized");
    }

    @Override
    public void onSessionError(BBDeviceController.SessionError sessionError, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onSessionError");
    }

    @Override
    public void onAudioAutoConfigProgressUpdate(double v) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onAudioAutoConfigProgressUpdate");
    }

    @Override
    public void onAudioAutoConfigCompleted(boolean b, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onAudioAutoConfigCompleted");
    }

    @Override
    public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioAutoConfigError) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onAudioAutoConfigError");
    }

    @Override
    public void onNoAudioDeviceDetected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onNoAudioDeviceDetected");
    }

    @Override
    public void onPowerButtonPressed() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onPowerButtonPressed");
    }

    @Override
    public void onDeviceReset() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onDeviceReset");
    }

    @Override
    public void onEnterStandbyMode() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onEnterStandbyMode");
    }

    @Override
    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnNfcDetectCardResult");
    }

    @Override
    public void onReturnControlLEDResult(boolean b, String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnControlLEDResult");
    }

    @Override
    public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnVasResult");
    }

    /**
     * Only logs; startDevice is the only place in this class that calls startEmv.
     */
    @Override
    public void onRequestStartEmv() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestStartEmv");
    }

    /**
     * The barcode reader callbacks below only log.
     */
    @Override
    public void onBarcodeReaderConnected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBarcodeReaderConnected");
    }

    @Override
    public void onBarcodeReaderDisconnected() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onBarcodeReaderDisconnected");
    }

    @Override
    public void onReturnBarcode(String s) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnBarcode");
    }

    @Override
    public void onReturnReadTerminalSettingResult(Hashtable<String, Object> hashtable) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnReadTerminalSettingResult");
    }

    @Override
    public void onReturnRemoveCAPKResult(boolean b) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnRemoveCAPKResult");
    }

    @Override
    public void onDeviceDisplayingPrompt() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onDeviceDisplayingPrompt");
    }

    @Override
    public void onRequestKeypadResponse() {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onRequestKeypadResponse");
    }

    /**
     * Logs only, like the other prompt and keypad callbacks above it.
     */
    @Override
    public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ On onReturnDisplayPromptResult");
    }
}
