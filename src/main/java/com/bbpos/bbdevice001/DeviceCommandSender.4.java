/*
 * Sends requests to a card-reading device through a CommLink and an AudioListener transport,
 * running each request on its own background thread. Each method's thread locks the instance lock
 * and runs the same gate: the transport must exist, the link must be ready, and an audio link must
 * have its audio started. After the gate, the request either goes to CommLink.virtualDevice when
 * one is set, or becomes a hex payload wrapped in an ApduCommand and passed to
 * transport.sendCommand. Failures are reported through commLink.onError on the worker thread
 * rather than thrown. Command state and flags live in static fields, so every instance shares them
 * and they outlive the thread.
 */
package com.bbpos.bbdevice001;
import java.util.Hashtable;

import com.bbpos.bbdevice001.CommLink.ConnectionType;
import com.bbpos.bbdevice001.CommLink.ErrorCode;

/**
 * Package-private, so only code in this package can create one. The request methods are protected,
 * and each returns as soon as its thread has started.
 */
class DeviceCommandSender {

    /**
     * Each request checks readiness through isReady and reportNotReady on this link, and reports
     * invalid input or unsupported commands through onError.
     */
    private static CommLink commLink;
    /**
     * The first gate in every request is a null check on this field; when it is null, the request
     * ends with COMM_LINK_UNINITIALIZED. It also carries the audio state, the sendCommand path and
     * the initSession path.
     */
    private static AudioListener transport;
    /**
     * Holds the last command built for sendCommand. Every sending method overwrites it, and
     * initSession sets it to null because that path hands a token to the transport instead of a
     * command.
     */
    private static ApduCommand pendingCommand;
    /**
     * This is a per-instance monitor, while the fields it guards are static. Each request body,
     * from the first check to the send, runs while holding it.
     */
    private final Object lock = new Object();

    /**
     * Reset to zero before every send, so each new request starts its retries from the beginning.
     */
    private static int retryCount;

    /**
     * Holds the raw "tsk" entry from loadKeyBundle. Its hex form, made by HexUtils.toHexString, is
     * the only part of the bundle that goes into the LOAD_KEY_BUNDLE payload.
     */
    private static Object tskValue;
    private static Object tkekValue;
    private static Object tcmackValue;
    /**
     * Together with tskValue, tkekValue and tcmackValue, this holds what loadKeyBundle received.
     * They are kept in static fields so later steps can use them after the first command is sent.
     */
    private static Object keyBundleValue;

    /**
     * Set to true only by isDeviceHere, after it sends. getDeviceInfo and queryDeviceInfo set it
     * back to false, so it records whether isDeviceHere issued the latest of the three
     * GET_DEVICE_INFO requests.
     */
    protected static boolean deviceHere = false;
    /**
     * Set to true only by queryDeviceInfo, before it sends. getDeviceInfo and isDeviceHere set it
     * to false after sending.
     */
    protected static boolean paused = false;

    /**
     * Written only by the two EMV card-data requests here: getEmvCardData clears it and
     * getEmvCardNumber sets it. Both send the same command, so this flag is what separates them.
     */
    private static boolean busy = false;

    /**
     * Asks the device for a fixed list of 32 tags with GET_DEVICE_INFO, then clears deviceHere and
     * paused. The virtual device, when set, takes the request instead.
     */
    protected void getDeviceInfo() {
        // A new thread is started for every call. Two calls made back to back may reach the lock
        // in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding the lock for the whole check-and-send keeps two requests from
                // interleaving their writes to pendingCommand and retryCount.
                synchronized (lock) {
                    // Returning here leaves pendingCommand and retryCount untouched, so an earlier
                    // command's state stays in place.
                    if (transport == null) {
                        commLink.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    // When the link is not ready, the link reports it through its own
                    // reportNotReady call and nothing is sent.
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    // Audio is only started for an AUDIO connection whose audio is not ready, and
                    // only when no virtual device will take the request.
                    if (transport
                            .getConnectionType() == ConnectionType.AUDIO
                            && !transport.audioReady
                            && CommLink.virtualDevice == null) {
                        // audioReady is read again at once after startAudio. If it is still false,
                        // the request ends with no error callback, so the caller hears nothing
                        // back.
                        transport.startAudio();
                        // give up if the audio link is still not ready
                        if (!transport.audioReady
                                && CommLink.virtualDevice == null)
                            return;
                    }
                    // The virtual device gets the whole request. No payload is built, and
                    // retryCount, pendingCommand and the flags keep their current values.
                    if (CommLink.virtualDevice != null) {
                        // call virtual CommLink's function
                        CommLink.virtualDevice.getDeviceInfo();
                        return;
                    }

                    // The tag list is built as hex text, with the tags packed back to back and no
                    // separators. The 32 entries come to 132 hex characters.
                    String key = "";
                    key += "D3";
                    key += "DF12";
                    key += "D7";
                    key += "D6";
                    key += "D8";
                    key += "D9";
                    key += "DF8239";
                    key += "DA";
                    key += "DB";
                    key += "DF05";
                    key += "DF06";
                    key += "DF07";
                    key += "DF31";
                    key += "DF3F";
                    key += "DF40";
                    key += "D4";
                    key += "DF5D";
                    key += "DF5E";
                    key += "DF25";
                    key += "DF10";
                    key += "DF0F";
                    key += "DF826E";
                    key += "DF8328";
                    key += "DF8237";
                    key += "DF08";
                    key += "DF8349";
                    key += "DF834A";
                    key += "DF834F";
                    key += "DF8363";
                    key += "DF5F";
                    key += "DF8625";
                    key += "DF8626";
                    // The length counts bytes, not characters: two hex characters make one byte.
                    // Here 132 / 2 = 66 is passed to encodeLength.
                    String keyLength = HexUtils.encodeLength(key
                            .length() / 2);

                    // The payload is "DF0A", then the encoded length, then the tag list.
                    // hexToBytes turns this whole text into the command's data bytes.
                    String data = "";
                    data += "DF0A";
                    data += keyLength;
                    data += key;

                    // retryCount is reset and pendingCommand is assigned before sendCommand, so
                    // both already hold their values by the time any reply for this command comes
                    // back.
                    retryCount = 0;
                    pendingCommand = new ApduCommand(
                            CommandCode.GET_DEVICE_INFO, (byte) 0x00,
                            (byte) 0x00, HexUtils
                            .hexToBytes(data));
                    transport.sendCommand(pendingCommand);

                    // Both flags are written after sendCommand returns, still inside the lock.
                    deviceHere = false;
                    paused = false;
                }
            }
        }).start();
    }

    // device info query with its own tag list; sets the paused flag
    protected void queryDeviceInfo() {
        // Like getDeviceInfo, this starts one thread per call, runs the same readiness gate and
        // sends GET_DEVICE_INFO.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (transport == null) {
                        commLink.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport
                            .getConnectionType() == ConnectionType.AUDIO
                            && !transport.audioReady
                            && CommLink.virtualDevice == null) {
                        transport.startAudio();
                        // give up if the audio link is still not ready
                        if (!transport.audioReady
                                && CommLink.virtualDevice == null)
                            return;
                    }
                    // The virtual path calls getDeviceInfo, the same call getDeviceInfo makes. The
                    // virtual device therefore cannot tell the two requests apart, and paused is
                    // not changed on this path.
                    if (CommLink.virtualDevice != null) {
                        // call virtual CommLink's function
                        CommLink.virtualDevice.getDeviceInfo();
                        return;
                    }

                    // This list has 29 entries, 116 hex characters and so 58 bytes. Compared with
                    // getDeviceInfo it drops DF8363, DF5F, DF8625 and DF8626, adds DF8629, and
                    // moves DF08 after DF834A.
                    String key = "";
                    key += "D3";
                    key += "DF12";
                    key += "D7";
                    key += "D6";
                    key += "D8";
                    key += "D9";
                    key += "DF8239";
                    key += "DA";
                    key += "DB";
                    key += "DF05";
                    key += "DF06";
                    key += "DF07";
                    key += "DF31";
                    key += "DF3F";
                    key += "DF40";
                    key += "D4";
                    key += "DF5D";
                    key += "DF5E";
                    key += "DF25";
                    key += "DF10";
                    key += "DF0F";
                    key += "DF826E";
                    key += "DF8328";
                    key += "DF8237";
                    key += "DF8349";
                    key += "DF834A";
                    key += "DF08";
                    key += "DF834F";
                    key += "DF8629";

                    String keyLength = HexUtils.encodeLength(key
                            .length() / 2);

                    String data = "";
                    data += "DF0A";
                    data += keyLength;
                    data += key;

                    retryCount = 0;
                    // Unlike the other flag writes, paused is set before sendCommand, so it is
                    // already true when the send begins.
                    paused = true;
                    pendingCommand = new ApduCommand(
                            CommandCode.GET_DEVICE_INFO, (byte) 0x00,
                            (byte) 0x00, HexUtils
                            .hexToBytes(data));
                    transport.sendCommand(pendingCommand);

                    deviceHere = false;
                }
            }
        }).start();
    }

    /**
     * Asks for EMV card data with GET_EMV_CARD_DATA and null data. It clears busy first; see
     * getEmvCardNumber for the only other writer.
     */
    protected void getEmvCardData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (transport == null) {
                        commLink.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport
                            .getConnectionType() == ConnectionType.AUDIO
                            && !transport.audioReady
                            && CommLink.virtualDevice == null) {
                        transport.startAudio();
                        // give up if the audio link is still not ready
                        if (!transport.audioReady
                                && CommLink.virtualDevice == null)
                            return;
                    }
                    if (CommLink.virtualDevice != null) {
                        // call virtual CommLink's function
                        CommLink.virtualDevice.getEmvCardData();
                        return;
                    }

                    // Cleared before pendingCommand is replaced and sent, so the flag already
                    // matches this request when the send happens.
                    busy = false;

                    retryCount = 0;
                    pendingCommand = new ApduCommand(
                            CommandCode.GET_EMV_CARD_DATA, (byte) 0x00,
                            (byte) 0x00, null);
                    transport.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends the same GET_EMV_CARD_DATA command with null data as getEmvCardData. It differs in
     * setting busy to true, and in calling getEmvCardNumber on the virtual device.
     */
    protected void getEmvCardNumber() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (transport == null) {
                        commLink.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport
                            .getConnectionType() == ConnectionType.AUDIO
                            && !transport.audioReady
                            && CommLink.virtualDevice == null) {
                        transport.startAudio();
                        // give up if the audio link is still not ready
                        if (!transport.audioReady
                                && CommLink.virtualDevice == null)
                            return;
                    }
                    if (CommLink.virtualDevice != null) {
                        // call virtual CommLink's function
                        CommLink.virtualDevice.getEmvCardNumber();
                        return;
                    }

                    // Set before the send, in the same order getEmvCardData uses, so the flag is
                    // in place when the request goes out.
                    busy = true;

                    retryCount = 0;
                    pendingCommand = new ApduCommand(
                            CommandCode.GET_EMV_CARD_DATA, (byte) 0x00,
                            (byte) 0x00, null);
                    transport.sendCommand(pendingCommand);

                }
            }
        }).start();
    }

    /**
     * Sends GET_EMV_REPORT with the caller's hex text wrapped under tag DF24. The text is only
     * checked on the real-device path.
     */
    protected void getEmvReport(final String emvReportHex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (transport == null) {
                        commLink.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport
                            .getConnectionType() == ConnectionType.AUDIO
                            && !transport.audioReady
                            && CommLink.virtualDevice == null) {
                        transport.startAudio();
                        // give up if the audio link is still not ready
                        if (!transport.audioReady
                                && CommLink.virtualDevice == null)
                            return;
                    }

                    // The virtual device receives emvReportHex before the hex check below, so
                    // invalid text still reaches it.
                    if (CommLink.virtualDevice != null) {
                        // call virtual CommLink's function
                        CommLink.virtualDevice.getEmvReport(emvReportHex);
                        return;
                    }

                    String data = "";

                    // Text that is not hex ends the request with INPUT_INVALID. Nothing is sent,
                    // and pendingCommand keeps its earlier value.
                    if (!HexUtils.isHexString(emvReportHex)) {
                        commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }

                    data = emvReportHex;

                    // The payload is "DF24", then the byte length, then the report text. For
                    // "0A1B", 4 characters give 2 bytes, so encodeLength(2) goes between the tag
                    // and the text.
                    String key = "";
                    key += "DF24";
                    key += HexUtils.encodeLength(data
                            .length() / 2);
                    key += data;

                    retryCount = 0;
                    pendingCommand = new ApduCommand(
                            CommandCode.GET_EMV_REPORT, (byte) 0x00,
                            (byte) 0x00, HexUtils
                            .hexToBytes(key));
                    transport.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends GET_EMV_REPORT_LIST with null data after the usual gate, or passes the request to the
     * virtual device.
     */
    protected void getEmvReportList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (transport == null) {
                        commLink.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport
                            .getConnectionType() == ConnectionType.AUDIO
                            && !transport.audioReady
                            && CommLink.virtualDevice == null) {
                        transport.startAudio();
                        // give up if the audio link is still not ready
                        if (!transport.audioReady
                                && CommLink.virtualDevice == null)
                            return;
                    }
                    if (CommLink.virtualDevice != null) {
                        // call virtual CommLink's function
                        CommLink.virtualDevice.getEmvReportList();
                        return;
                    }

                    retryCount = 0;
                    pendingCommand = new ApduCommand(
                            CommandCode.GET_EMV_REPORT_LIST, (byte) 0x00,
                            (byte) 0x00, null);
                    transport.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Asks for an EMV report summary, using the same "DF0A" + length + tag-list wrapper as the
     * device-info requests.
     */
    protected void getEmvReportSummary() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (transport == null) {
                        commLink.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport
                            .getConnectionType() == ConnectionType.AUDIO
                            && !transport.audioReady
                            && CommLink.virtualDevice == null) {
                        transport.startAudio();
                        // give up if the audio link is still not ready
                        if (!transport.audioReady
                                && CommLink.virtualDevice == null)
                            return;
                    }
                    if (CommLink.virtualDevice != null) {
                        // call virtual CommLink's function
                        CommLink.virtualDevice.getEmvReportSummary();
                        return;
                    }

                    // Five tags come to 4+4+4+2+4 = 18 hex characters, so encodeLength receives 18
                    // / 2 = 9.
                    String key = "";
                    key += "DF05";
                    key += "DF06";
                    key += "DF07";
                    key += "D8";
                    key += "DF31";
                    String keyLength = HexUtils.encodeLength(key
                            .length() / 2);

                    String data = "";
                    data += "DF0A";
                    data += keyLength;
                    data += key;

                    retryCount = 0;
                    pendingCommand = new ApduCommand(
                            CommandCode.GET_EMV_REPORT_SUMMARY, (byte) 0x00,
                            (byte) 0x00, HexUtils
                            .hexToBytes(data));
                    transport.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Takes a key bundle from params and sends only the hex of its "tsk" entry with
     * LOAD_KEY_BUNDLE. The other entries are stored in static fields.
     */
    protected void loadKeyBundle(final Hashtable<String, Object> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (transport == null) {
                        commLink.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport
                            .getConnectionType() == ConnectionType.AUDIO
                            && !transport.audioReady
                            && CommLink.virtualDevice == null) {
                        transport.startAudio();
                        // give up if the audio link is still not ready
                        if (!transport.audioReady
                                && CommLink.virtualDevice == null)
                            return;
                    }
                    // The virtual device cannot take this command. It gets CMD_NOT_SUPPORT before
                    // any parameter is read, so the stored key values keep their earlier contents.
                    if (CommLink.virtualDevice != null) {
                        // not supported by the virtual device
                        commLink.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }
                    // The static fields are written before the command is built. Values read from
                    // this call stay in place even if the send does not go ahead.
                    tskValue = params.get("tsk");
                    String tsk = HexUtils.toHexString(tskValue,
                            byte[].class);
                    // A null hex form becomes an empty string, so the command is still sent, built
                    // from "".
                    if (tsk == null) {
                        tsk = "";
                    }
                    // These three values are stored but not added to this command's payload.
                    tkekValue = params.get("tkek");
                    tcmackValue = params.get("tcmack");
                    keyBundleValue = params.get("keyBundle");

                    retryCount = 0;
                    pendingCommand = new ApduCommand(
                            CommandCode.LOAD_KEY_BUNDLE, (byte) 0x00,
                            (byte) 0x00, HexUtils
                            .hexToBytes(tsk));
                    transport.sendCommand(pendingCommand);
                }
            }
        }).start();
    }

    /**
     * Sends one of two key commands, chosen by which keys params contains. Each value is
     * TLV-encoded under a fixed tag and appended in a fixed order.
     */
    protected void injectSessionKey(final Hashtable<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (transport == null) {
                        commLink.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport
                            .getConnectionType() == ConnectionType.AUDIO
                            && !transport.audioReady
                            && CommLink.virtualDevice == null) {
                        transport.startAudio();
                        // give up if the audio link is still not ready
                        if (!transport.audioReady
                                && CommLink.virtualDevice == null)
                            return;
                    }
                    if (CommLink.virtualDevice != null) {
                        // not supported by the virtual device
                        commLink.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    String data = "";
                    // Only when all three of "index", "encSK" and "kcv" are present does the
                    // request become INJECT_SESSION_KEY. Any other mix, even two of the three,
                    // falls through to the encrypted-keys branch.
                    if (params.containsKey("index") && params.containsKey("encSK") && params.containsKey("kcv")) {
                        if (params != null) {
                            try {
                                Object value = params.get("index");
                                if (value != null) {
                                    // A null result from encodeTlv rejects the whole request. Any
                                    // fragments already appended to data are dropped, and nothing
                                    // is sent.
                                    String tlv = HexUtils.encodeTlv(value, "DF47");
                                    if (tlv == null) {
                                        commLink.onError(ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += tlv;
                                }
                                value = params.get("encSK");
                                if (value != null) {
                                    String tlv = HexUtils.encodeTlv(value, "DF4A");
                                    if (tlv == null) {
                                        commLink.onError(ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += tlv;
                                }
                                value = params.get("kcv");
                                if (value != null) {
                                    String tlv = HexUtils.encodeTlv(value, "DF4B");
                                    if (tlv == null) {
                                        commLink.onError(ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += tlv;
                                }
                            } catch (Exception e) {
                                // Any exception while encoding is reported as INPUT_INVALID with
                                // no detail. The command is not sent.
                                commLink.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        // The payload order is DF47, DF4A, DF4B, following the order of the checks
                        // above.
                        retryCount = 0;
                        pendingCommand = new ApduCommand(
                                CommandCode.INJECT_SESSION_KEY, (byte) 0x00,
                                (byte) 0x00, HexUtils
                                .hexToBytes(data));
                        transport.sendCommand(pendingCommand);
                    }
                    else {
                        // In this branch every key is optional: a missing key makes get return
                        // null, and that value is skipped. Each value present is appended in the
                        // order below.
                        if (params != null) {
                            try {
                                // Appended in order: encDataKey as DF8255, encPinKey as DF8254,
                                // encMacKey as DF8256, and data as DF827D. For example, params
                                // holding only encPinKey and data produce DF8254 followed by
                                // DF827D.
                                Object value = params.get("encDataKey");
                                if (value != null) {
                                    String tlv = HexUtils.encodeTlv(value, "DF8255");
                                    if (tlv == null) {
                                        commLink.onError(ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += tlv;
                                }
                                value = params.get("encPinKey");
                                if (value != null) {
                                    String tlv = HexUtils.encodeTlv(value, "DF8254");
                                    if (tlv == null) {
                                        commLink.onError(ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += tlv;
                                }
                                value = params.get("encMacKey");
                                if (value != null) {
                                    String tlv = HexUtils.encodeTlv(value, "DF8256");
                                    if (tlv == null) {
                                        commLink.onError(ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += tlv;
                                }
                                value = params.get("data");
                                if (value != null) {
                                    String tlv = HexUtils.encodeTlv(value, "DF827D");
                                    if (tlv == null) {
                                        commLink.onError(ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    data += tlv;
                                }
                            } catch (Exception e) {
                                commLink.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        // Sent with whatever data holds, even when none of the optional keys was
                        // present and data is still "".
                        retryCount = 0;
                        pendingCommand = new ApduCommand(
                                CommandCode.INJECT_ENCRYPTED_KEYS, (byte) 0x00,
                                (byte) 0x00, HexUtils
                                .hexToBytes(data));
                        transport.sendCommand(pendingCommand);
                    }

                }
            }
        }).start();
    }

    /**
     * Checks the vendor token and hands it to transport.initSession. No ApduCommand is built.
     */
    protected void initSession(final String vendorToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (transport == null) {
                        commLink.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport
                            .getConnectionType() == ConnectionType.AUDIO
                            && !transport.audioReady
                            && CommLink.virtualDevice == null) {
                        transport.startAudio();
                        // give up if the audio link is still not ready
                        if (!transport.audioReady
                                && CommLink.virtualDevice == null)
                            return;
                    }
                    if (CommLink.virtualDevice != null) {
                        // not supported by the virtual device
                        commLink.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    // The checks run in a fixed order: null, then empty, then non-hex. Each has
                    // its own message, and the first one that fails ends the request.
                    if (vendorToken == null) {
                        commLink.onError(ErrorCode.INPUT_INVALID, "Vendor Token is null");
                        return;
                    }

                    if (vendorToken.equalsIgnoreCase("")) {
                        commLink.onError(ErrorCode.INPUT_INVALID, "Vendor Token is empty");
                        return;
                    }

                    if (!HexUtils.isHexString(vendorToken)) {
                        commLink.onError(CommLink.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }

                    retryCount = 0;
                    // Cleared because this path does not go through sendCommand. The previous
                    // command no longer stays in pendingCommand after a session starts.
                    pendingCommand = null;
                    // The token is passed on as the caller's text; no hex-to-bytes conversion
                    // happens here.
                    transport.initSession(vendorToken);
                }
            }
        }).start();
    }

    /**
     * Sends a shorter GET_DEVICE_INFO, then sets deviceHere to true. The virtual device, when set,
     * takes the request through its own isDeviceHere.
     */
    protected void isDeviceHere() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (transport == null) {
                        commLink.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }
                    if (!commLink.isReady()) {
                        commLink.reportNotReady();
                        return;
                    }
                    if (transport
                            .getConnectionType() == ConnectionType.AUDIO
                            && !transport.audioReady
                            && CommLink.virtualDevice == null) {
                        transport.startAudio();
                        // give up if the audio link is still not ready
                        if (!transport.audioReady
                                && CommLink.virtualDevice == null)
                            return;
                    }
                    if (CommLink.virtualDevice != null) {
                        // call virtual CommLink's function
                        CommLink.virtualDevice.isDeviceHere();
                        return;
                    }

                    // This list has 15 entries, 48 hex characters and so 24 bytes. It is
                    // getDeviceInfo's list without D6 and without the tags that follow DF40 there,
                    // apart from DF10 and DF0F.
                    String key = "";
                    key += "D3";
                    key += "DF12";
                    key += "D7";
                    key += "D8";
                    key += "D9";
                    key += "DA";
                    key += "DB";
                    key += "DF05";
                    key += "DF06";
                    key += "DF07";
                    key += "DF31";
                    key += "DF3F";
                    key += "DF40";
                    key += "DF10";
                    key += "DF0F";
                    String keyLength = HexUtils.encodeLength(key
                            .length() / 2);

                    String data = "";
                    data += "DF0A";
                    data += keyLength;
                    data += key;

                    retryCount = 0;
                    pendingCommand = new ApduCommand(
                            CommandCode.GET_DEVICE_INFO, (byte) 0x00,
                            (byte) 0x00, HexUtils
                            .hexToBytes(data));
                    transport.sendCommand(pendingCommand);

                    // The only place deviceHere becomes true. It is written after the send and
                    // together with clearing paused.
                    deviceHere = true;
                    paused = false;
                }
            }
        }).start();
    }

}
