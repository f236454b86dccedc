/*
 * Stand-in for the ACS contactless reader (vendor 0x072F, product 0x2200, CCID class): it answers
 * the CCID messages the program writes on slot 0 (power on, the "get data" APDU FF CA 00 00 00 for
 * the UID, power off) for the tag a test put on the reader.
 */
package com.garbevia.stubs.devices;

import java.util.Arrays;

public class AcsReaderStandIn extends UsbStandIn {

    private static final byte[] ATR = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01};
    private static final byte[] GET_UID = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};

    private volatile byte[] tagUid;

    public AcsReaderStandIn() {
        super(0x072F, 0x2200);
    }

    /** A tag with this UID is put on the reader; null takes it away. */
    public void putTag(byte[] uid) {
        tagUid = uid;
    }

    @Override
    protected void onWrite(byte[] message) {
        if (message.length < 10) {
            return;
        }
        byte[] uid = tagUid;
        byte sequence = message[6];
        switch (message[0]) {
            case 0x62: // PC_to_RDR_IccPowerOn
                hold(uid == null ? answer(0x80, sequence, 0x42, 0xFE, new byte[0])
                        : answer(0x80, sequence, 0, 0, ATR));
                break;
            case 0x6F: // PC_to_RDR_XfrBlock
                if (uid == null) {
                    hold(answer(0x80, sequence, 0x42, 0xFE, new byte[0]));
                } else if (Arrays.equals(GET_UID,
                        Arrays.copyOfRange(message, 10, message.length))) {
                    byte[] data = Arrays.copyOf(uid, uid.length + 2);
                    data[uid.length] = (byte) 0x90;
                    hold(answer(0x80, sequence, 0, 0, data));
                } else {
                    hold(answer(0x80, sequence, 0, 0, new byte[] {0x6A, (byte) 0x81}));
                }
                break;
            case 0x63: // PC_to_RDR_IccPowerOff: RDR_to_PC_SlotStatus
                hold(answer(0x81, sequence, uid == null ? 0x02 : 0x01, 0, new byte[0]));
                break;
            default: // command not supported
                hold(answer(0x81, sequence, 0x40, 0x00, new byte[0]));
        }
    }

    /** A CCID answer: type, dwLength (little endian), slot 0, sequence, bStatus, bError, 0, data. */
    private static byte[] answer(int type, byte sequence, int status, int error, byte[] data) {
        byte[] answer = new byte[10 + data.length];
        answer[0] = (byte) type;
        answer[1] = (byte) data.length;
        // Byte 5, the slot, stays 0 whatever slot the command named, while a CCID reader echoes
        // the command's slot.
        answer[6] = sequence;
        answer[7] = (byte) status;
        answer[8] = (byte) error;
        System.arraycopy(data, 0, answer, 10, data.length);
        return answer;
    }
}
