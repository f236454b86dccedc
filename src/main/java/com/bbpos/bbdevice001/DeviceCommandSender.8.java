/*
 * Builds device commands from caller-supplied settings and sends them to the terminal through the
 * static transport, reporting most rejected requests through commLink instead of throwing. Each
 * method first runs the same guard sequence: the transport must exist, the link must be ready, an
 * audio device must be detected, and no delegate may be set. It then encodes any inputs as hex
 * tag, length and value text, converts that text to bytes, resets retryCount, stores the command
 * as pendingCommand and hands it to transport.sendCommand. All methods except stopSession do this
 * on a newly started thread, so they return at once, and the instance lock serialises those
 * threads around the shared static command state.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.CommLink.ConnectionType;
import com.bbpos.bbdevice001.CommLink.ErrorCode;

import java.util.Hashtable;

/**
 * All eight methods start with the same readiness guard and differ only in how they build the
 * payload and which CommandCode they send. Failures are signalled through commLink.reportError or
 * commLink.reportNotReady and the method simply returns. loadCapk is the only method that does
 * something other than report CMD_NOT_SUPPORT when a delegate is installed.
 */
class DeviceCommandSender {
    /**
     * Static and shared by all instances; no method here assigns it, so it has to be set before
     * any command is requested, since every guard reports through it.
     */
    private static CommLink commLink;
    /**
     * Static channel to the device: it supplies the connection type, the deviceDetected flag and
     * detectDevice used by the guard, plus sendCommand, which every path except updateAID calls
     * directly. A null value is the first thing each method rejects, with COMM_LINK_UNINITIALIZED.
     */
    private static AudioListener transport;

    /**
     * Every send path holds this lock, so resetting retryCount, replacing pendingCommand and
     * calling sendCommand happen as one step per call and do not interleave with another command
     * from this instance.
     */
    private final Object lock = new Object();

    /**
     * Static, so shared with any other instance; the send paths here only ever write 0 to it.
     */
    private static int retryCount;
    /**
     * Static reference to the most recently built ApduCommand; it stays set after sendCommand
     * returns and is only replaced by the next successful send path, while updateAID does not
     * assign it here.
     */
    private static ApduCommand pendingCommand;

    /**
     * Sends RECEIPT_SETTINGS with up to two optional settings from receiptOptions: numOfReceipt
     * under tag DF19 and then reprintTimeout under tag DF62, always in that order. Other keys are
     * ignored, and if neither key is present the command is still sent with a payload built from
     * an empty hex string.
     */
    protected void setReceiptPrintOptions(final Hashtable<String, Object> receiptOptions) {
        // A fresh thread per call lets the caller return immediately; because Java monitor locks
        // are not fair, two quick calls may reach the device in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {

                    // Guard step one: without a transport nothing can be sent, so
                    // COMM_LINK_UNINITIALIZED is reported with an empty message.
                    if (transport == null) {
                        commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    // Guard step two: the link must report itself ready; otherwise
                    // commLink.reportNotReady is called and no command is built.
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    // Guard step three applies only to an audio connection with no device detected
                    // yet and no delegate, and detectDevice is called while the lock is held, so
                    // other waiting commands stay blocked until it returns.
                    if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.deviceDetected && CommLink.delegate==null) {
                        transport.detectDevice();
                        // Both conditions are read again after detection. If the device is still
                        // missing and no delegate appeared, the method returns without reporting
                        // anything itself; if a delegate was set meanwhile, control falls through
                        // to the delegate check below.
                        if (!transport.deviceDetected && CommLink.delegate==null) {
                            return;
                        }
                    }
                    // Guard step four: this command has no delegate form, so an installed delegate
                    // causes CMD_NOT_SUPPORT instead of any use of the transport.
                    if (CommLink.delegate != null) {
                        commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }


                    // Hex text accumulates here and is converted to bytes only after both options
                    // encode successfully, so a bad second option leaves no partial command
                    // behind.
                    String formattedData = "";
                    try {
                        // Hashtable.get on a null receiptOptions throws inside the try, and the
                        // catch below turns that into INPUT_INVALID instead of ending this thread
                        // with an exception.
                        Object numOfReceipt = receiptOptions.get("numOfReceipt");
                        if (numOfReceipt != null) {
                            String data = HexUtils.encodeTlv(numOfReceipt, "DF19");
                            // A null result from encodeTlv rejects the whole command with
                            // INPUT_INVALID; numOfReceipt is handled first, so reprintTimeout is
                            // never examined in that case.
                            if (data == null) {
                                commLink.reportError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            formattedData += data;
                        }

                        Object reprintTimeout = receiptOptions.get("reprintTimeout");
                        if (reprintTimeout != null) {
                            String data = HexUtils.encodeTlv(reprintTimeout, "DF62");
                            if (data == null) {
                                commLink.reportError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            formattedData += data;
                        }
                    } catch (Exception e) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    // retryCount is reset before pendingCommand is replaced, so the resends of the
                    // new command are counted from zero.
                    retryCount = 0;
                    // Both header bytes after the command code are 0x00 for every command built in
                    // this class; only the code and the payload differ.
                    pendingCommand = new ApduCommand(CommandCode.RECEIPT_SETTINGS, (byte) 0x00, (byte) 0x00, HexUtils.toByteArray(formattedData));
                    transport.sendCommand(pendingCommand);
                }
            }
        }).start();

    }

    /**
     * Sends STOP_NFC_DETECTION, optionally carrying nfcCardRemovalTimeout encoded under tag DF60.
     * Without that key the command goes out with a payload built from an empty hex string, so the
     * stop request never depends on the option being supplied.
     */
    protected void stopNfcDetection(final Hashtable<String, Object> nfcDetectionOptions) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {

                    if (transport == null) {
                        commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.deviceDetected && CommLink.delegate==null) {
                        transport.detectDevice();
                        if (!transport.deviceDetected && CommLink.delegate==null) {
                            return;
                        }
                    }
                    if (CommLink.delegate != null) {
                        commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }


                    // Holds the encoded DF60 element rather than the raw timeout value, and stays
                    // empty when the option is absent.
                    String nfcCardRemovalTimeout = "";
                    try {
                        // A null nfcDetectionOptions throws here inside the try and ends as
                        // INPUT_INVALID.
                        Object nfcCardRemovalTimeoutObj = nfcDetectionOptions.get("nfcCardRemovalTimeout");
                        if (nfcCardRemovalTimeoutObj != null) {
                            String data = HexUtils.encodeTlv(nfcCardRemovalTimeoutObj, "DF60");
                            if (data == null) {
                                commLink.reportError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            nfcCardRemovalTimeout += data;
                        }
                    } catch (Exception e) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    // Reset before the new command replaces pendingCommand, the same order every
                    // other send path uses.
                    retryCount = 0;
                    pendingCommand = new ApduCommand(CommandCode.STOP_NFC_DETECTION, (byte) 0x00, (byte) 0x00, HexUtils.toByteArray(nfcCardRemovalTimeout));
                    transport.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends POWER_DOWN after the common guard; with no inputs to validate, the four guard checks
     * are the only ways it is refused.
     */
    protected void powerDown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {

                    if (transport == null) {
                        commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.deviceDetected && CommLink.delegate==null) {
                        transport.detectDevice();
                        if (!transport.deviceDetected && CommLink.delegate==null) {
                            return;
                        }
                    }
                    if (CommLink.delegate != null) {
                        commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }


                    retryCount = 0;
                    // A null payload is passed here, whereas the option-carrying methods pass the
                    // bytes of a possibly empty hex string.
                    pendingCommand = new ApduCommand(CommandCode.POWER_DOWN, (byte) 0x00, (byte) 0x00, null);
                    transport.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends ENTER_STANDBY with a null payload, using the same background thread and guard sequence
     * as powerDown.
     */
    protected void enterStandbyMode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {

                    if (transport == null) {
                        commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.deviceDetected && CommLink.delegate==null) {
                        transport.detectDevice();
                        if (!transport.deviceDetected && CommLink.delegate==null) {
                            return;
                        }
                    }
                    if (CommLink.delegate != null) {
                        commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }


                    retryCount = 0;
                    pendingCommand = new ApduCommand(CommandCode.ENTER_STANDBY, (byte) 0x00, (byte) 0x00, null);
                    transport.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends STOP_SESSION on the calling thread rather than a new one, so the caller blocks while
     * another command holds the lock and while detectDevice or sendCommand runs. It is the only
     * method here whose guard errors are reported before it returns to its caller.
     */
    protected void stopSession() {
        synchronized (lock) {

            if (transport == null) {
                commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                return;
            }
            if (!commLink.isReady()) {
                commLink.reportNotReady();
                return;
            }
            // On an audio link this can run device detection on the caller's own thread before the
            // stop command is built.
            if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.deviceDetected && CommLink.delegate==null) {
                transport.detectDevice();
                if (!transport.deviceDetected && CommLink.delegate==null) {
                    return;
                }
            }
            if (CommLink.delegate != null) {
                commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
                return;
            }


            retryCount = 0;
            pendingCommand = new ApduCommand(CommandCode.STOP_SESSION, (byte) 0x00, (byte) 0x00, null);
            transport.sendCommand(pendingCommand);
        }
    }

    /**
     * Sends UPDATE_CAPK built from seven CapkData fields. When a delegate is installed, the key is
     * instead encoded by CapkEncoder and handed to the delegate, skipping both the format and
     * checksum checks that the transport path applies.
     */
    protected void loadCapk(final CapkData capkData) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {

                    if (transport == null) {
                        commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.deviceDetected && CommLink.delegate==null) {
                        transport.detectDevice();
                        if (!transport.deviceDetected && CommLink.delegate==null) {
                            return;
                        }
                    }
                    // This is the only guard step that does not refuse: the delegate receives the
                    // encoded key, the transport is not used, and retryCount and pendingCommand
                    // keep their previous values.
                    if (CommLink.delegate != null) {
                        CommLink.delegate.send(CapkEncoder.encode(capkData));
                        return;
                    }


                    // The format check runs before the checksum check, so a key that fails both is
                    // reported with the format message.
                    if (!HexUtils.isValidCapk(capkData)) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid input. CAPK format error");
                        return;
                    }

                    // The checksum is recomputed from capkData and compared case-insensitively
                    // with the checksum field, so upper- and lower-case hex spellings of the same
                    // value both pass, while a null checksum field never matches because
                    // equalsIgnoreCase returns false for null.
                    if (!HexUtils.computeCapkChecksum(capkData).equalsIgnoreCase(capkData.checksum)) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid input. CAPK checksum error");
                        return;
                    }

                    // Fields are appended in a fixed order: checksum DF824F, exponent DF824D,
                    // index 9F22, location DF824A, modulus DF824E, rid DF824B, size DF8250. A null
                    // field is left out rather than rejected.
                    String formattedData = "";
                    try {
                        String checksum = capkData.checksum;
                        if (checksum != null) {
                            // The cast to Object makes the call bind at compile time to an
                            // encodeTlv(Object, String) signature, the same one the
                            // Hashtable-based methods use, even if a String-typed overload exists.
                            String data = HexUtils.encodeTlv((Object) checksum, "DF824F");
                            if (data == null) {
                                commLink.reportError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            formattedData += data;
                        }

                        String exponent = capkData.exponent;
                        if (exponent != null) {
                            String data = HexUtils.encodeTlv((Object) exponent, "DF824D");
                            if (data == null) {
                                commLink.reportError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            formattedData += data;
                        }

                        String index = capkData.index;
                        if (index != null) {
                            String data = HexUtils.encodeTlv((Object) index, "9F22");
                            if (data == null) {
                                commLink.reportError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            formattedData += data;
                        }

                        String location = capkData.location;
                        if (location != null) {
                            String data = HexUtils.encodeTlv((Object) location, "DF824A");
                            if (data == null) {
                                commLink.reportError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            formattedData += data;
                        }

                        String modulus = capkData.modulus;
                        if (modulus != null) {
                            String data = HexUtils.encodeTlv((Object) modulus, "DF824E");
                            if (data == null) {
                                commLink.reportError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            formattedData += data;
                        }

                        String rid = capkData.rid;
                        if (rid != null) {
                            String data = HexUtils.encodeTlv((Object) rid, "DF824B");
                            if (data == null) {
                                commLink.reportError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            formattedData += data;
                        }

                        String size = capkData.size;
                        if (size != null) {
                            String data = HexUtils.encodeTlv((Object) size, "DF8250");
                            if (data == null) {
                                commLink.reportError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            formattedData += data;
                        }
                    } catch (Exception e) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    retryCount = 0;
                    pendingCommand = new ApduCommand(CommandCode.UPDATE_CAPK, (byte) 0x00, (byte) 0x00, HexUtils.toByteArray(formattedData));
                    transport.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends a parameter set for one application entry. appIndex is mandatory, and every other
     * recognised key is optional, hex-checked and appended as tag, length and value in the fixed
     * order of the checks below, regardless of the Hashtable's iteration order. Unknown keys are
     * ignored, and the first invalid value aborts the whole request with a message naming that
     * key.
     */
    protected void updateAID(final Hashtable<String, String> dataList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {

                    if (transport == null) {
                        commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.deviceDetected && CommLink.delegate==null) {
                        transport.detectDevice();
                        if (!transport.deviceDetected && CommLink.delegate==null) {
                            return;
                        }
                    }
                    if (CommLink.delegate != null) {
                        commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }


                    // appIndex is normalised to exactly eight hex characters, four bytes: longer
                    // values keep their last eight characters and shorter ones are left-padded
                    // with zeros.
                    String appIndex = "";
                    if (dataList.containsKey("appIndex")) {
                        appIndex = dataList.get("appIndex");
                        if (!HexUtils.isHexString(appIndex)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (appIndex)");
                            return;
                        } else {
                            // For example, 123456789 becomes 23456789, keeping the least
                            // significant end of the value.
                            if (appIndex.length() > 8) {
                                appIndex = appIndex.substring(appIndex.length() - 8);
                            }
                            // For example, 1A becomes 0000001A after six passes of this loop.
                            for (; appIndex.length() < 8; ) {
                                appIndex = "0" + appIndex;
                            }
                        }
                    } else {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Missing appIndex");
                        return;
                    }
                    // appIndex is always eight characters here, so encodeLength is always given 4
                    // and the DF837C index element always opens the payload.
                    String formattedData = "DF837C" + HexUtils.encodeLength(appIndex.length() / 2) + appIndex;

                    // The aid element is added only when the key exists; an absent key sends no
                    // 9F06 element at all, while an empty value is replaced by the default below.
                    if (dataList.containsKey("aid")) {
                        String aid = dataList.get("aid");
                        // An empty aid becomes 32 F characters, 16 bytes of 0xFF, so 9F06 is
                        // written with encodeLength given 16.
                        if (aid == null || aid.equalsIgnoreCase(""))
                            aid = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
                        if (!HexUtils.isHexString(aid)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (aid)");
                            return;
                        } else
                            formattedData += "9F06" + HexUtils.encodeLength(aid.length() / 2) + aid;
                    }
                    // Each optional field follows the same pattern: a hex check, then the tag,
                    // encodeLength of half the character count, and the value, so a 6-character
                    // value such as 000100 is written with encodeLength given 3.
                    if (dataList.containsKey("appVersion")) {
                        String appVersion = dataList.get("appVersion");
                        if (!HexUtils.isHexString(appVersion)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (appVersion)");
                            return;
                        } else
                            formattedData += "9F09" + HexUtils.encodeLength(appVersion.length() / 2) + appVersion;
                    }
                    if (dataList.containsKey("terminalFloorLimit")) {
                        String terminalFloorLimit = dataList.get("terminalFloorLimit");
                        if (!HexUtils.isHexString(terminalFloorLimit)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (terminalFloorLimit)");
                            return;
                        } else
                            formattedData += "9F1B" + HexUtils.encodeLength(terminalFloorLimit.length() / 2) + terminalFloorLimit;
                    }
                    // Contact action codes use the three-byte tags DF8120 to DF8122, while the
                    // contactless ones further down use the two-byte tags DF20 to DF22.
                    if (dataList.containsKey("contactTACDefault")) {
                        String contactTACDefault = dataList.get("contactTACDefault");
                        if (!HexUtils.isHexString(contactTACDefault)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACDefault)");
                            return;
                        } else
                            formattedData += "DF8120" + HexUtils.encodeLength(contactTACDefault.length() / 2) + contactTACDefault;
                    }
                    if (dataList.containsKey("contactTACDenial")) {
                        String contactTACDenial = dataList.get("contactTACDenial");
                        if (!HexUtils.isHexString(contactTACDenial)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACDenial)");
                            return;
                        } else
                            formattedData += "DF8121" + HexUtils.encodeLength(contactTACDenial.length() / 2) + contactTACDenial;
                    }
                    if (dataList.containsKey("contactTACOnline")) {
                        String contactTACOnline = dataList.get("contactTACOnline");
                        if (!HexUtils.isHexString(contactTACOnline)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACOnline)");
                            return;
                        } else
                            formattedData += "DF8122" + HexUtils.encodeLength(contactTACOnline.length() / 2) + contactTACOnline;
                    }
                    // The default TDOL uses the one-byte tag 97, so its element header is shorter
                    // than those of the other fields.
                    if (dataList.containsKey("defaultTDOL")) {
                        String defaultTDOL = dataList.get("defaultTDOL");
                        if (!HexUtils.isHexString(defaultTDOL)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (defaultTDOL)");
                            return;
                        } else
                            formattedData += "97" + HexUtils.encodeLength(defaultTDOL.length() / 2) + defaultTDOL;
                    }
                    if (dataList.containsKey("defaultDDOL")) {
                        String defaultDDOL = dataList.get("defaultDDOL");
                        if (!HexUtils.isHexString(defaultDDOL)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (defaultDDOL)");
                            return;
                        } else
                            formattedData += "9F49" + HexUtils.encodeLength(defaultDDOL.length() / 2) + defaultDDOL;
                    }


                    // Contactless limits and action codes follow; their tags are appended in the
                    // order DF24, DF26, DF23, DF20, DF21, DF22, not in tag order.
                    if (dataList.containsKey("contactlessTransactionLimit")) {
                        String contactlessTransactionLimit = dataList.get("contactlessTransactionLimit");
                        if (!HexUtils.isHexString(contactlessTransactionLimit)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimit)");
                            return;
                        } else
                            formattedData += "DF24" + HexUtils.encodeLength(contactlessTransactionLimit.length() / 2) + contactlessTransactionLimit;
                    }
                    if (dataList.containsKey("contactlessCVMRequiredLimit")) {
                        String contactlessCVMRequiredLimit = dataList.get("contactlessCVMRequiredLimit");
                        if (!HexUtils.isHexString(contactlessCVMRequiredLimit)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessCVMRequiredLimit)");
                            return;
                        } else
                            formattedData += "DF26" + HexUtils.encodeLength(contactlessCVMRequiredLimit.length() / 2) + contactlessCVMRequiredLimit;
                    }
                    if (dataList.containsKey("contactlessFloorLimit")) {
                        String contactlessFloorLimit = dataList.get("contactlessFloorLimit");
                        if (!HexUtils.isHexString(contactlessFloorLimit)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessFloorLimit)");
                            return;
                        } else
                            formattedData += "DF23" + HexUtils.encodeLength(contactlessFloorLimit.length() / 2) + contactlessFloorLimit;
                    }
                    if (dataList.containsKey("contactlessTACDefault")) {
                        String contactlessTACDefault = dataList.get("contactlessTACDefault");
                        if (!HexUtils.isHexString(contactlessTACDefault)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACDefault)");
                            return;
                        } else
                            formattedData += "DF20" + HexUtils.encodeLength(contactlessTACDefault.length() / 2) + contactlessTACDefault;
                    }
                    if (dataList.containsKey("contactlessTACDenial")) {
                        String contactlessTACDenial = dataList.get("contactlessTACDenial");
                        if (!HexUtils.isHexString(contactlessTACDenial)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACDenial)");
                            return;
                        } else
                            formattedData += "DF21" + HexUtils.encodeLength(contactlessTACDenial.length() / 2) + contactlessTACDenial;
                    }
                    if (dataList.containsKey("contactlessTACOnline")) {
                        String contactlessTACOnline = dataList.get("contactlessTACOnline");
                        if (!HexUtils.isHexString(contactlessTACOnline)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACOnline)");
                            return;
                        } else
                            formattedData += "DF22" + HexUtils.encodeLength(contactlessTACOnline.length() / 2) + contactlessTACOnline;
                    }

                    // DF25 is appended last, after every other optional element.
                    if (dataList.containsKey("contactlessTransactionLimitODCV")) {
                        String contactlessTransactionLimitODCV = dataList.get("contactlessTransactionLimitODCV");
                        if (!HexUtils.isHexString(contactlessTransactionLimitODCV)) {
                            commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimitODCV)");
                            return;
                        } else
                            formattedData += "DF25" + HexUtils.encodeLength(contactlessTransactionLimitODCV.length() / 2) + contactlessTransactionLimitODCV;
                    }

                    if (formattedData.equalsIgnoreCase("")) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    // Unlike the other paths, this one does not reset retryCount or build
                    // pendingCommand itself; the finished hex text goes to sendHexCommand while
                    // the lock is still held.
                    sendHexCommand(formattedData);
                }
            }
        }).start();
    }

    /**
     * Sends UPDATE_GPRS_SETTINGS carrying operator, apn, username and password. All four keys must
     * be present; operator and apn must be 1 to 63 characters, and username and password 0 to 63,
     * so each count fits the single length byte written for it. The strings are packed into one
     * DF8238 element, which is then wrapped in an E0 element.
     */
    protected void updateGprsSettings(final Hashtable<String, String> apnSettings) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (transport == null) {
                        commLink.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport.getConnectionType() == ConnectionType.AUDIO && !transport.deviceDetected && CommLink.delegate==null) {
                        transport.detectDevice();
                        if (!transport.deviceDetected && CommLink.delegate==null) {
                            return;
                        }
                    }
                    if (CommLink.delegate != null) {
                        commLink.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }


                    // Presence of all four keys is checked before any length check, in the order
                    // operator, apn, username, password, so the first missing key is the one
                    // reported.
                    if (!apnSettings.containsKey("operator")) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Missing key \"operator\"");
                        return;
                    }
                    if (!apnSettings.containsKey("apn")) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Missing key \"apn\"");
                        return;
                    }
                    if (!apnSettings.containsKey("username")) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Missing key \"username\"");
                        return;
                    }
                    if (!apnSettings.containsKey("password")) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Missing key \"password\"");
                        return;
                    }

                    // A Hashtable cannot hold null values, so after the containsKey checks these
                    // get calls return non-null strings.
                    String operator = apnSettings.get("operator");
                    if (operator.length() <= 0) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
                        return;
                    }
                    if (operator.length() >= 64) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
                        return;
                    }

                    String apn = apnSettings.get("apn");
                    if (apn.length() <= 0) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
                        return;
                    }
                    if (apn.length() >= 64) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
                        return;
                    }

                    // username and password may be empty; an empty value is written as a zero
                    // length byte with no characters after it.
                    String username = apnSettings.get("username");
                    if (username.length() >= 64) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid length \"username\". Length should be smaller than 64");
                        return;
                    }

                    String password = apnSettings.get("password");
                    if (password.length() >= 64) {
                        commLink.reportError(ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be smaller than 64");
                        return;
                    }

                    // The payload is built as hex text with two characters per byte, which is why
                    // the element lengths below are data.length() / 2.
                    String data = "";

                    // operator
                    data += HexUtils.byteToHex((byte) (operator.length() + 1));
                    // This 01 byte sits between the operator's length byte and its text and is
                    // counted in that length, which is why the length written just above is
                    // operator.length() + 1; a 63-character operator therefore yields 64.
                    data += "01";
                    data += HexUtils.stringToHex(operator);

                    // apn
                    data += HexUtils.byteToHex((byte) apn.length());
                    // apn, username and password get no marker byte: each is written as its
                    // character count followed by stringToHex of the text.
                    data += HexUtils.stringToHex(apn);

                    // username
                    data += HexUtils.byteToHex((byte) username.length());
                    data += HexUtils.stringToHex(username);

                    // password
                    data += HexUtils.byteToHex((byte) password.length());
                    data += HexUtils.stringToHex(password);

                    // As an example, assuming stringToHex gives one byte per character: operator
                    // AB, apn x, and empty username and password give 03, 01 and two bytes, then
                    // 01 and one byte, then two zero length bytes, 8 bytes in total, so
                    // encodeLength is given 8 here.
                    data = "DF8238" + HexUtils.encodeLength(data.length() / 2) + data;
                    // The DF8238 block is then wrapped in an E0 block whose length is the byte
                    // count of the DF8238 block.
                    data = "E0" + HexUtils.encodeLength(data.length() / 2) + data;

                    // Reset only after all validation and encoding has succeeded, so a rejected
                    // request leaves the previous pendingCommand and its count untouched.
                    retryCount = 0;
                    // The whole hex string, the E0 block, becomes the command payload.
                    pendingCommand = new ApduCommand(CommandCode.UPDATE_GPRS_SETTINGS, (byte) 0x00, (byte) 0x00, HexUtils.toByteArray(data));

                    transport.sendCommand(pendingCommand);
                }
            }
        }).start();
    }
}
