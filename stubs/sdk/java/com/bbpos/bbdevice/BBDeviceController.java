/*
 * Stand-in for the card-reader SDK (not served by any registry): a plain device stand-in so the
 * program's code runs; it does not talk to hardware.
 *
 * Written from the calls EmvSwipeReader makes. It holds only those controller methods, the full
 * listener that EmvSwipeReader implements, and the enums that listener names.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Controller of the stand-in card reader. There is one instance; getInstance hands it the latest
 * listener. Every answer reaches the listener later, posted on the main looper (under Robolectric:
 * after the test idles the main looper), never inside the call that caused it.
 * <p>
 * The stand-in device: startUsb connects (onUsbConnected) while a device is attached, stopUsb
 * disconnects (onUsbDisconnected), getDeviceInfo answers onReturnDeviceInfo with the table set by
 * setDeviceInfo, and checkCard / startEmv answer onWaitingForCard, then onReturnCheckCardResult
 * once a card is presented with presentCard. A call that needs the device while it is not
 * connected answers onError(Error.DEVICE_NOT_CONNECTED, ...).
 * <p>
 * Test-only hooks (static): setDeviceInfo, setUsbAttached, presentCard, isWaitingForCard, reset.
 */
public class BBDeviceController {

    public enum CheckCardMode {
        SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP
    }

    public enum CheckCardResult {
        NONE, MSR, BAD_SWIPE, INSERTED_CARD, NOT_ICC, TAP_CARD_DETECTED, NO_RESPONSE
    }

    public enum TransactionResult {
        APPROVED, DECLINED, TERMINATED, CANCELED, CARD_REMOVED
    }

    public enum Error {
        UNKNOWN, TIMEOUT, DEVICE_BUSY, INPUT_INVALID, CMD_NOT_AVAILABLE, DEVICE_NOT_CONNECTED
    }

    public enum DisplayText {
        PRESENT_CARD, PROCESSING, REMOVE_CARD, APPROVED, DECLINED, TRY_AGAIN
    }

    public enum BatteryStatus {
        LOW, CRITICALLY_LOW
    }

    public enum TerminalSettingStatus {
        SUCCESS, LENGTH_INCORRECT, TAG_NOT_FOUND, FAILED
    }

    public enum PinEntryResult {
        ENTERED, BYPASS, CANCEL, TIMEOUT
    }

    public enum PrintResult {
        SUCCESS, NO_PAPER, FAILED
    }

    public enum AccountSelectionResult {
        SUCCESS, CANCEL, TIMEOUT
    }

    public enum PhoneEntryResult {
        ENTERED, CANCEL, TIMEOUT
    }

    public enum PinEntrySource {
        KEYPAD, PHONE
    }

    public enum ContactlessStatus {
        NOT_READY, IDLE, READY_TO_READ, PROCESSING, CARD_READ_SUCCESSFULLY, PROCESSING_ERROR
    }

    public enum ContactlessStatusTone {
        NONE, SUCCESS, ALERT
    }

    public enum SessionError {
        SESSION_NOT_INITIALIZED, INVALID_SESSION, FIRMWARE_NOT_SUPPORTED
    }

    public enum AudioAutoConfigError {
        PHONE_NOT_SUPPORTED, INTERRUPTED
    }

    public enum NfcDetectCardResult {
        DETECTED, NOT_DETECTED, TIMEOUT
    }

    public enum VASResult {
        SUCCESS, NO_DATA, FAILED
    }

    public enum DisplayPromptResult {
        SUCCESS, CANCEL, TIMEOUT
    }

    /**
     * Callbacks of the controller.
     */
    public interface BBDeviceControllerListener {
        void onWaitingForCard(CheckCardMode checkCardMode);
        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
        void onReturnCancelCheckCardResult(boolean b);
        void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);
        void onReturnCAPKList(List<CAPK> list);
        void onReturnCAPKDetail(CAPK capk);
        void onReturnCAPKLocation(String s);
        void onReturnUpdateCAPKResult(boolean b);
        void onReturnEmvReportList(Hashtable<String, String> hashtable);
        void onReturnEmvReport(String s);
        void onReturnTransactionResult(TransactionResult transactionResult);
        void onReturnBatchData(String s);
        void onReturnReversalData(String s);
        void onReturnPowerOnIccResult(boolean b, String s, String s2, int i);
        void onReturnPowerOffIccResult(boolean b);
        void onReturnEmvCardDataResult(boolean b, String s);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);
        void onRequestSelectApplication(ArrayList<String> arrayList);
        void onRequestSetAmount();
        void onRequestOnlineProcess(String s);
        void onRequestTerminalTime();
        void onRequestDisplayText(DisplayText displayText);
        void onRequestClearDisplay();
        void onRequestFinalConfirm();
        void onBatteryLow(BatteryStatus batteryStatus);
        void onDeviceHere(boolean b);
        void onError(Error error, String s);
        void onPowerDown();
        void onUsbConnected();
        void onUsbDisconnected();
        void onReturnNfcDataExchangeResult(boolean b, Hashtable<String, String> hashtable);
        void onWaitingReprintOrPrintNext();
        void onBTReturnScanResults(List<BluetoothDevice> list);
        void onBTScanTimeout();
        void onBTScanStopped();
        void onBTConnected(BluetoothDevice bluetoothDevice);
        void onBTDisconnected();
        void onSerialConnected();
        void onSerialDisconnected();
        void onReturnAmountConfirmResult(boolean b);
        void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> hashtable);
        void onReturnPrintResult(PrintResult printResult);
        void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int i);
        void onReturnAmount(Hashtable<String, String> hashtable);
        void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> hashtable);
        void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, TerminalSettingStatus> hashtable);
        void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, TerminalSettingStatus> hashtable);
        void onReturnReadAIDResult(Hashtable<String, Object> hashtable);
        void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> hashtable);
        void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> hashtable);
        void onReturnEnableAccountSelectionResult(boolean b);
        void onReturnEnableInputAmountResult(boolean b);
        void onReturnDisableAccountSelectionResult(boolean b);
        void onReturnDisableInputAmountResult(boolean b);
        void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String s);
        void onReturnEmvCardNumber(boolean b, String s);
        void onReturnEncryptPinResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable);
        void onRequestPinEntry(PinEntrySource pinEntrySource);
        void onRequestDisplayAsterisk(int i);
        void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus);
        void onRequestProduceAudioTone(ContactlessStatusTone contactlessStatusTone);
        void onRequestPrintData(int i, boolean b);
        void onPrintDataCancelled();
        void onPrintDataEnd();
        void onAudioDevicePlugged();
        void onAudioDeviceUnplugged();
        void onSessionInitialized();
        void onSessionError(SessionError sessionError, String s);
        void onAudioAutoConfigProgressUpdate(double v);
        void onAudioAutoConfigCompleted(boolean b, String s);
        void onAudioAutoConfigError(AudioAutoConfigError audioAutoConfigError);
        void onNoAudioDeviceDetected();
        void onPowerButtonPressed();
        void onDeviceReset();
        void onEnterStandbyMode();
        void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> hashtable);
        void onReturnControlLEDResult(boolean b, String s);
        void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> hashtable);
        void onRequestStartEmv();
        void onBarcodeReaderConnected();
        void onBarcodeReaderDisconnected();
        void onReturnBarcode(String s);
        void onReturnReadTerminalSettingResult(Hashtable<String, Object> hashtable);
        void onReturnRemoveCAPKResult(boolean b);
        void onDeviceDisplayingPrompt();
        void onRequestKeypadResponse();
        void onReturnDisplayPromptResult(DisplayPromptResult displayPromptResult);
    }

    private static BBDeviceController sInstance;
    private static Hashtable<String, String> sDeviceInfo = new Hashtable<String, String>();
    private static boolean sUsbAttached = true;
    private static CheckCardResult sPresentedResult;
    private static Hashtable<String, String> sPresentedData;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BBDeviceControllerListener mListener;
    private boolean mConnected;
    /**
     * Mode of the pending check card; null while no card is awaited.
     */
    private CheckCardMode mWaitingMode;

    private BBDeviceController() {
    }

    /**
     * Returns the single controller and makes listener the one that receives its callbacks.
     */
    public static synchronized BBDeviceController getInstance(Context context,
                                                              BBDeviceControllerListener listener) {
        // The context is not used here; the real controller needs it to reach the reader over USB,
        // audio or Bluetooth.
        if (sInstance == null) {
            sInstance = new BBDeviceController();
        }
        sInstance.mListener = listener;
        return sInstance;
    }

    /**
     * Connects to the attached device: answers onUsbConnected, or nothing when already
     * connected, or onError when no device is attached.
     */
    public void startUsb() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!sUsbAttached) {
                    notConnected();
                } else if (!mConnected) {
                    mConnected = true;
                    mListener.onUsbConnected();
                }
            }
        });
    }

    /**
     * Disconnects: answers onUsbDisconnected when connected. A pending check card is dropped.
     */
    public void stopUsb() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    mConnected = false;
                    mWaitingMode = null;
                    mListener.onUsbDisconnected();
                }
            }
        });
    }

    /**
     * Answers onReturnDeviceInfo with a copy of the table set by setDeviceInfo.
     */
    public void getDeviceInfo() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mConnected) {
                    notConnected();
                } else {
                    mListener.onReturnDeviceInfo(copyOf(sDeviceInfo));
                }
            }
        });
    }

    /**
     * Waits for a card in the mode given under "checkCardMode" (SWIPE_OR_INSERT_OR_TAP when
     * absent); other entries are accepted and ignored.
     */
    public void checkCard(Hashtable<String, Object> data) {
        waitForCard(data);
    }

    /**
     * Starts a transaction. The stand-in covers only its check card step, as checkCard does.
     */
    public void startEmv(Hashtable<String, Object> data) {
        // Amount and the other transaction entries are dropped, so no onRequestSetAmount,
        // onRequestOnlineProcess or onReturnTransactionResult ever follows here. The real reader
        // carries the transaction on to those steps.
        waitForCard(data);
    }

    /**
     * Test-only: the table getDeviceInfo answers from now on (copied; null means empty).
     * EmvSwipeReader reads the key serial numbers "emvKsn" and "trackKsn" from it.
     */
    public static synchronized void setDeviceInfo(Hashtable<String, String> deviceInfo) {
        sDeviceInfo = copyOf(deviceInfo);
    }

    /**
     * Test-only: whether a reader is plugged in, which decides what startUsb answers (default
     * true).
     */
    public static synchronized void setUsbAttached(boolean attached) {
        sUsbAttached = attached;
    }

    /**
     * Test-only: presents a card to the reader. A pending checkCard or startEmv receives it as
     * onReturnCheckCardResult(result, decodeData); otherwise it waits for the next one. Each
     * presented card is delivered once, and a newer one replaces one not yet delivered.
     */
    public static synchronized void presentCard(CheckCardResult result,
                                                Hashtable<String, String> decodeData) {
        sPresentedResult = result;
        sPresentedData = decodeData == null ? null : copyOf(decodeData);
        if (sInstance != null) {
            sInstance.post(new Runnable() {
                @Override
                public void run() {
                    sInstance.deliverPresentedCard();
                }
            });
        }
    }

    /**
     * Test-only: true while a checkCard or startEmv awaits a card.
     */
    public static synchronized boolean isWaitingForCard() {
        return sInstance != null && sInstance.mWaitingMode != null;
    }

    /**
     * Test-only: back to a fresh attached device with empty device info and no card. A
     * connected controller is disconnected at once, calling onUsbDisconnected in this call. The
     * instance and its listener are kept.
     */
    public static synchronized void reset() {
        sDeviceInfo = new Hashtable<String, String>();
        sUsbAttached = true;
        sPresentedResult = null;
        sPresentedData = null;
        if (sInstance != null) {
            sInstance.mHandler.removeCallbacksAndMessages(null);
            sInstance.mWaitingMode = null;
            if (sInstance.mConnected) {
                sInstance.mConnected = false;
                if (sInstance.mListener != null) {
                    sInstance.mListener.onUsbDisconnected();
                }
            }
        }
    }

    private void waitForCard(Hashtable<String, Object> data) {
        Object mode = data == null ? null : data.get("checkCardMode");
        final CheckCardMode checkCardMode = mode instanceof CheckCardMode
                ? (CheckCardMode) mode : CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
        post(new Runnable() {
            @Override
            public void run() {
                if (!mConnected) {
                    notConnected();
                    return;
                }
                mWaitingMode = checkCardMode;
                mListener.onWaitingForCard(checkCardMode);
                deliverPresentedCard();
            }
        });
    }

    private void deliverPresentedCard() {
        CheckCardResult result;
        Hashtable<String, String> decodeData;
        synchronized (BBDeviceController.class) {
            if (mWaitingMode == null || sPresentedResult == null || !mConnected) {
                return;
            }
            result = sPresentedResult;
            decodeData = sPresentedData;
            sPresentedResult = null;
            sPresentedData = null;
            mWaitingMode = null;
        }
        if (mListener != null) {
            mListener.onReturnCheckCardResult(result, decodeData);
        }
    }

    private void notConnected() {
        mListener.onError(Error.DEVICE_NOT_CONNECTED, "Device is not connected");
    }

    /**
     * Runs the callback later on the main looper, unless no listener is set by then.
     */
    private void post(final Runnable callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    callback.run();
                }
            }
        });
    }

    private static Hashtable<String, String> copyOf(Hashtable<String, String> table) {
        return table == null ? new Hashtable<String, String>() : new Hashtable<String, String>(table);
    }
}
