package com.garbevia.tools.devices.minime;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Base of the UHF "MiniMe" reader commands. A subclass sets mCmdHead in its constructor, fills
 * mParam in its setCmd, then calls composeCmd, delay and checkStatus.
 * <p>
 * Framing used on the bulk endpoints (this project's framing; all multi-byte fields are bytes):
 * <pre>
 *   request  (host to reader), always 16 bytes:
 *     [0] 0x43 'C'   [1] 0x49 'I'   [2] command code   [3] parameter count n (0..12)
 *     [4 .. 4+n)  parameters         [4+n .. 16)  zero padding
 *   response (reader to host), 4 to 64 bytes:
 *     [0] 0x52 'R'   [1] 0x49 'I'   [2] command code echoed   [3] status (0 = success)
 *     [4 ..)      command-specific data
 * </pre>
 * There is no checksum: USB bulk transfers are already CRC-checked on the wire.
 */
public abstract class MtiCmd {

    public static final int REQUEST_SIZE = 16;
    /**
     * 12 parameters, since 4 of the 16 bytes are header.
     */
    public static final int MAX_PARAM_COUNT = REQUEST_SIZE - 4;
    public static final byte REQUEST_HEADER = 0x43;
    public static final byte RESPONSE_HEADER = 0x52;
    public static final byte FRAME_TYPE = 0x49;
    public static final byte STATUS_SUCCESS = 0x00;
    /**
     * Offset of the first command-specific data byte in a response.
     */
    protected static final int RESPONSE_DATA_OFFSET = 4;

    protected CmdHead mCmdHead;
    protected ArrayList<Byte> mParam = new ArrayList<Byte>();

    /**
     * Last response read by checkStatus; empty until then.
     */
    protected byte[] mResponse = new byte[0];

    private final UsbCommunication mUsbCommunication;

    public MtiCmd(UsbCommunication usbCommunication) {
        mUsbCommunication = usbCommunication;
    }

    /**
     * Builds the request frame from mCmdHead and mParam and sends it.
     *
     * @return true when the frame was sent
     */
    protected boolean composeCmd() {
        // Too many parameters, no command code or no transport means nothing is sent.
        if (mCmdHead == null || mParam.size() > MAX_PARAM_COUNT || mUsbCommunication == null) {
            return false;
        }
        byte[] frame = new byte[REQUEST_SIZE];
        frame[0] = REQUEST_HEADER;
        frame[1] = FRAME_TYPE;
        frame[2] = mCmdHead.getCode();
        // Fits in one byte because the count is at most 12.
        frame[3] = (byte) mParam.size();
        for (int i = 0; i < mParam.size(); i++) {
            frame[4 + i] = mParam.get(i);
        }
        // A new command invalidates the previous response.
        mResponse = new byte[0];
        return mUsbCommunication.sendData(frame);
    }

    /**
     * Sleeps the calling thread; commands run off the main thread.
     *
     * @param ms milliseconds to wait
     */
    protected void delay(int ms) {
        // SystemClock.sleep does not end early when the thread is interrupted.
        SystemClock.sleep(ms);
    }

    /**
     * Reads the response to the last command into mResponse.
     *
     * @return true when the response echoes this command with status 0
     */
    protected boolean checkStatus() {
        // A missing transport gives an empty response, which fails the length check below.
        mResponse = mUsbCommunication == null ? new byte[0] : mUsbCommunication.receiveData();
        // The length is checked before any byte is indexed. The echoed code ties the answer to
        // this command type.
        return mCmdHead != null
                && mResponse.length >= RESPONSE_DATA_OFFSET
                && mResponse[0] == RESPONSE_HEADER
                && mResponse[1] == FRAME_TYPE
                && mResponse[2] == mCmdHead.getCode()
                && mResponse[3] == STATUS_SUCCESS;
    }

    /**
     * Command codes sent in byte 2 of the request.
     */
    public enum CmdHead {
        /**
         * These byte codes go out as request byte 2; changing one sends a different command to the
         * reader.
         */
        RFID_PowerEnterPowerState((byte) 0x10),
        RFID_PowerGetIdleTime((byte) 0x11),
        RFID_PowerSetIdleTime((byte) 0x12),
        RFID_AntennaPortSetPowerLevel((byte) 0x20),
        RFID_18K6CTagInventory((byte) 0x30);

        private final byte mCode;

        CmdHead(byte code) {
            mCode = code;
        }

        public byte getCode() {
            return mCode;
        }
    }
}
