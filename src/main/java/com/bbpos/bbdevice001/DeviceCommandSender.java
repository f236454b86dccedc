/*
 * Holds one shared transport handler for the card reader connection, and checks and dispatches the
 * response frames that come back from it. startSession, pauseSession and stopSession create, pause
 * and release that handler under an instance lock. getState reads it without the lock.
 * handleResponse checks a frame's length and checksum, then clears the pending command, applies
 * the battery status and routes the frame by its type byte to CommLink callbacks or to the
 * per-command handler. The transport, the CommLink reference and the command fields are static, so
 * every instance shares them.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

// functions:
//   startSession      — create the transport handler if none is active
//   stopSession       — stop the transport handler of the given connection type
//   pauseSession      — pause the active transport handler
//   getState          — returns current CommLink.ConnectionType
//   clearLastPacket   — clear the pending command
//   handleResponse    — validate a response frame and dispatch it to
//                        CommLink callbacks (including battery level)

class DeviceCommandSender {

    // ── Static instance fields ────────────────────────────────────────────────
    private static AudioListener transport;       // transport handler instance
    /**
     * Assigned in the constructor, so creating another instance replaces the callback target for
     * all code that uses these static fields.
     */
    private static CommLink commLink;   // back-reference
    /**
     * Built in handleResponse from the pending command's code only, with both bytes zero and no
     * payload, whenever a non-ABORT response ends that command.
     */
    private static ApduCommand lastPacket;   // copy of the command that was pending when a response arrived
    /**
     * Set to null by clearLastPacket and by any valid non-ABORT response outside BLE OTA mode.
     */
    private static ApduCommand pendingCommand;   // most recently sent command
    private static byte[]      buffer;
    private static int         sessionState;
    private static int[]       errorCodes;
    private static String[]    appKeys;
    private static String[]    appValues;
    private static String[]    commandNames;
    private static String[]    callbackNames;
    private static int         readIndex;
    private static int         writeIndex;
    private static Hashtable<Integer, String> errorDescriptions;
    private static List<String> logLines;
    private static Object      responseLock;
    private static Object      tkekValue;
    private static Object      onlineLock;
    private static Object      resultLock;

    // ── Static state fields ──────────────────────────────────────────────────
    protected static String   deviceName = "";
    protected static String   deviceAddress = "";
    protected static int      lastErrorCode = -1;
    protected static int      lastStatusCode = -1;
    static int pollCount = 0;
    static int sequence = 0;
    protected static String   serialNumber = "";
    protected static String   modelNumber = "";
    protected static String   keySerial = "";
    protected static int      currentCommand;
    protected static String   lastCommandName;
    protected static boolean  deviceHere = false;
    protected static boolean  paused;
    protected static boolean  emvAborted = false;
    protected static boolean  criticalWarned;
    private static boolean sending;  // send-in-progress guard

    private static String pendingAmountData = "";
    private static boolean amountDeferred;
    private static boolean cancelReceived = false;

    private static final String TAG = DeviceCommandSender.class.getName();

    // Guards creation and release of the transport handler
    private final Object lock;

    protected int retryCount = 0;
    protected List<CommandEntry> commandQueue = null;

    // ── Voltage per battery percentage (index i = i %, unit: V) ──────────────
    private static final double[] batteryVoltageCurve = {3.397, 3.442, 3.475, 3.5, 3.518, 3.534, 3.546, 3.555, 3.565,
            3.573, 3.579, 3.584, 3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626, 3.629, 3.634, 3.637,
            3.641, 3.644, 3.648, 3.651, 3.654, 3.657, 3.661, 3.663, 3.665, 3.669, 3.672, 3.675, 3.678, 3.681, 3.684,
            3.688, 3.692, 3.695, 3.698, 3.702, 3.706, 3.71, 3.714, 3.717, 3.721, 3.726, 3.73, 3.734, 3.738, 3.743,
            3.748, 3.753, 3.758, 3.763, 3.768, 3.773, 3.778, 3.784, 3.787, 3.795, 3.801, 3.806, 3.812, 3.819, 3.823,
            3.83, 3.837, 3.843, 3.85, 3.856, 3.862, 3.869, 3.877, 3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932,
            3.94, 3.948, 3.955, 3.966, 3.975, 3.982, 3.993, 4.002, 4.011, 4.022, 4.033, 4.043, 4.054, 4.066, 4.077,
            4.092, 4.11};

	static {

        // Initial values for the static flags, set once when the class loads rather than per
        // instance.
        paused = false;
        currentCommand = -1;
        lastCommandName = "";
        criticalWarned = false;
        sending = false;
        amountDeferred = false;
    }

    /**
     * Each instance gets its own lock, but the transport it guards is static.
     */
    protected DeviceCommandSender(CommLink commLink) {
        this.lock = new Object();
        DeviceCommandSender.commLink = commLink;
    }



    // ── startSession — create transport handler ──────────────────────────────
    // Does nothing if a transport is already active.

    protected void startSession(
            CommLink.ConnectionType type,
            BluetoothSocket bluetoothSocket,
            BluetoothGatt bluetoothGatt,
            BluetoothGattCharacteristic bluetoothGattCharacteristic,
            PipedInputStream pipedInputStream,
            boolean isBleOtaMode,
            Object bleOtaData,
            Hashtable<String, String> parsedHexData,
            InputStream headsetInputStream,
            OutputStream headsetOutputStream,
            PipedInputStream pipedInputStream2,
            PipedOutputStream pipedOutputStream) {

        synchronized (this.lock) {
            // A second start while a handler exists is ignored even if the connection type
            // differs, so callers must call stopSession first to switch transports.
            if (transport != null) return;

            // Every socket, GATT object and stream is handed to the new handler along with this
            // sender and the CommLink reference.
            transport = new AudioListener(
                    commLink,
                this, type,
                    bluetoothSocket, bluetoothGatt, bluetoothGattCharacteristic,
                    pipedInputStream, isBleOtaMode, bleOtaData,
                parsedHexData,
                    headsetInputStream, headsetOutputStream,
                    pipedInputStream2, pipedOutputStream);
        }
    }

    // ── pauseSession ──────────────────────────────────────────────────────────

    protected void pauseSession() {
        synchronized (this.lock) {
            // With no active transport this does nothing; pausing keeps the handler referenced so
            // stopSession can still stop and release it.
            if (transport != null) transport.pause();
        }
    }

    // ── stopSession — stop the transport handler ─────────────────────────────
    // Reports an error if the active transport is of another connection type.

    protected void stopSession(CommLink.ConnectionType type) {
        synchronized (this.lock) {
            if (transport == null) return;
            // The requested type must match the active handler's type; on a mismatch the handler
            // keeps running and INVALID_FUNCTION_IN_CURRENT_MODE is reported with an empty
            // message.
            if (type == transport.getState()) {
                // Setting the field to null is what lets the next startSession create a fresh
                // handler.
                if (transport != null) { transport.stop(); transport = null; }
            } else {
                commLink.callback(CommLink.Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            }
        }
    }

    // ── getState ──────────────────────────────────────────────────────────────

    protected CommLink.ConnectionType getState() {
        // Read once without the lock, so this may see a transport that is being stopped at the
        // same moment, but not one that is nulled between the check and the call.
        AudioListener current = transport;
        // Callers get NONE rather than null when no handler exists.
        return (current != null) ? current.getState() : CommLink.ConnectionType.NONE;
    }

    // ── clearLastPacket — clear pending command ───────────────────────────────

    protected void clearLastPacket() {
        // Only the pending command is dropped; lastPacket keeps whatever value handleResponse last
        // gave it.
        pendingCommand = null;
    }


    // ── handleResponse — validate and process a response frame ───────────────

    protected void handleResponse(byte[] data, boolean isBleOta) {

        // At least six bytes are needed so that the length bytes at index 3 and 4 exist and a
        // checksum byte can follow even an empty payload.
        if (data.length > 5) {

            // Payload length is stored big-endian in bytes [3..4]
            int payloadLen = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);

            // Frame must hold the header, the payload and the checksum byte
            if (data.length >= payloadLen + 6) {

                // Checksum over header + payload, compared with the byte that follows
                byte[] packetForLrc = new byte[payloadLen + 5];
                // For example, data[3]=0x00 and data[4]=0x02 give payloadLen 2, so the frame needs
                // at least 8 bytes and bytes 0 to 6 are copied here.
                System.arraycopy(data, 0, packetForLrc, 0, packetForLrc.length);

                // In that example the checksum of the seven copied bytes must equal data[7]; bytes
                // past the checksum are not checked.
                if (Checksum.compute(packetForLrc) == data[packetForLrc.length]) {

                    // The whole received array, including any trailing bytes, is passed to the
                    // ApduCommand constructor.
                    ApduCommand apdu = new ApduCommand(data);

                    // Any response other than ABORT ends the pending command
                    if (!Arrays.equals(apdu.getCommandCode(), CommandCode.ABORT) && !isBleOta) {
                        // ABORT responses and BLE OTA traffic leave the pending command in place;
                        // any other response moves its command code into lastPacket before
                        // clearing it.
                        if (pendingCommand != null) {
                            lastPacket = new ApduCommand(pendingCommand.getCommandCode(), (byte) 0, (byte) 0, null);
                        }
                        pendingCommand = null;
                    }

                    // Battery level notification
                    if (apdu.getBatteryStatus() == 1) {
                        if (!emvAborted) {
                            // emvAborted works as a once-only flag here, so repeated status 1
                            // frames raise LOW a single time.
                            commLink.callback(CommLink.BatteryLevel.LOW);
                            // The flag stays set through status 2 frames and is cleared only by a
                            // frame whose battery status is neither 1 nor 2.
                            emvAborted = true;
                        }
                    } else if (apdu.getBatteryStatus() == 2) {
                        // Only these commands are still processed at critically low battery
                        if (!Arrays.equals(apdu.getCommandCode(), CommandCode.PING)
                                && !Arrays.equals(apdu.getCommandCode(), CommandCode.ABORT)
                                && !Arrays.equals(apdu.getCommandCode(), CommandCode.CANCEL)
                                && !Arrays.equals(apdu.getCommandCode(), CommandCode.RESET)
                                && !Arrays.equals(apdu.getCommandCode(), CommandCode.SHUTDOWN)
                                && !Arrays.equals(apdu.getCommandCode(), CommandCode.STATUS)) {
                            // For any command outside the six allowed ones, the frame is reported
                            // as CRITICALLY_LOW and dropped before type dispatch, so no result
                            // callback follows.
                            commLink.callback(CommLink.BatteryLevel.CRITICALLY_LOW);
                            // Returning here also skips the emvAborted reset, so a later status 1
                            // frame still does not repeat LOW.
                            return;
                        }
                    } else {
                        // Reset on a normal battery status so that the next drop to status 1
                        // raises LOW again.
                        emvAborted = false;
                    }

                    // Type 0: delegate to command-specific handler
                    if (apdu.getType() == 0) {
                        // Type 0 frames go to the ApduCommand overload of handleResponse with the
                        // same BLE OTA flag.
                        handleResponse(apdu, isBleOta);
                    } else if (apdu.getType() == 15) {
                        // Type 15 passes status 0 to handleStatusByte, while the frame errors
                        // below pass 15.
                        handleStatusByte((byte) 0);
                    } else if (apdu.getType() == 13) {
                        // Types 13, 12 and 9 each map to one fixed CommLink error with an empty
                        // message.
                        commLink.callback(CommLink.Error.CMD_NOT_SUPPORT, "");
                    } else if (apdu.getType() == 12) {
                        commLink.callback(CommLink.Error.INPUT_INVALID, "");
                    } else if (apdu.getType() == 11) {
                        // Type 11 reports DEVICE_BUSY, naming the busy operation when the payload
                        // allows it.
                        String stateName = "";
                        // With no payload, or an empty one, the DEVICE_BUSY message stays empty.
                        byte[] payload = apdu.getPayload();
                        if (payload != null && payload.length > 0) {
                            // The payload is turned into hex, parsed as TLV, and tag DF59 carries
                            // the command code the device is busy with.
                            String tag = TlvParser.find(
                                    TlvParser.parse(HexUtils.toHexString(payload)), "DF59").value;
                            if (tag != null) {
                                // The DF59 value is converted back to bytes and compared with
                                // known command codes in order, and the first match chooses the
                                // name.
                                byte[] cmd = HexUtils.hexToBytes(tag);
                                if (Arrays.equals(cmd, CommandCode.CHECK_CARD))
                                    stateName = "checkCard";
                                else if (Arrays.equals(cmd, CommandCode.START_PIN_ENTRY))
                                    stateName = "startPinEntry";
                                else if (Arrays.equals(cmd, CommandCode.ENCRYPT_DATA_WITH_SETTINGS))
                                    stateName = "encryptDataWithSettings";
                                else if (Arrays.equals(cmd, CommandCode.DISPLAY_PROMPT))
                                    stateName = "displayPrompt";
                                else if (Arrays.equals(cmd, CommandCode.ENABLE_ACCOUNT_SELECTION))
                                    stateName = "enableAccountSelection";
                                else if (Arrays.equals(cmd, CommandCode.ENABLE_INPUT_AMOUNT))
                                    stateName = "enableInputAmount";
                                else if (Arrays.equals(cmd, CommandCode.SET_AMOUNT))
                                    stateName = "setAmount";
                                else if (Arrays.equals(cmd, CommandCode.START_GET_PHONE_NUMBER))
                                    stateName = "startGetPhoneNumber";
                                else if (tag.equalsIgnoreCase("820E"))
                                    stateName = "onRequestEnablePinEntry";
                                else if (Arrays.equals(cmd, CommandCode.ON_REQUEST_SET_AMOUNT))
                                    stateName = "onRequestSetAmount";
                                else if (Arrays.equals(cmd, CommandCode.ON_WAITING_FOR_CARD))
                                    stateName = "onWaitingForCard";
                                else if (Arrays.equals(cmd, CommandCode.ON_REQUEST_SELECT_APPLICATION))
                                    stateName = "onRequestSelectApplication";
                                else if (Arrays.equals(cmd, CommandCode.ON_REQUEST_PIN_ENTRY))
                                    stateName = "onRequestPinEntry";
                                else if (Arrays.equals(cmd, CommandCode.ON_REQUEST_FINAL_CONFIRM))
                                    stateName = "onRequestFinalConfirm";
                                else if (Arrays.equals(cmd, CommandCode.ON_REQUEST_ONLINE_PROCESS))
                                    stateName = "onRequestOnlineProcess/onReturnBatchData/onReturnReversalData/onReturnTransactionResult";

                                // An unmatched code still gets this prefix, followed by an empty
                                // name.
                                stateName = "Device busy with command or waiting for callback: " + stateName;
                            }
                        }
                        // DEVICE_BUSY is raised whether or not a name was found.
                        commLink.callback(CommLink.Error.DEVICE_BUSY, stateName);
                    } else if (apdu.getType() == 10) {
                        // no action
                    } else if (apdu.getType() == 9) {
                        // Type values with no branch here, and type 10, produce no callback at
                        // all.
                        commLink.callback(CommLink.Error.HARDWARE_NOT_SUPPORTED, "");
                    }

                } else {
                    // A frame of the right length whose checksum byte does not match ends here.
                    handleStatusByte((byte) 15);  // checksum mismatch
                }

            } else {
                // Reached when the length field announces more bytes than arrived, for example
                // payloadLen 10 with only 12 bytes, where 16 are needed.
                handleStatusByte((byte) 15);  // insufficient bytes
            }

        } else {
            // Every validation failure passes the same status 15 to handleStatusByte, so callers
            // cannot tell the three cases apart.
            handleStatusByte((byte) 15);  // frame too short
        }
    }
}
