/*
 * Stand-in for the UHF RFID reader (vendor 0x1325, product 0xC029): it answers the MiniMe command
 * frames the program writes (see MtiCmd's framing): set power level, and tag inventory with the
 * tag a test put in its field.
 */
package com.garbevia.stubs.devices;

public class UhfReaderStandIn extends UsbStandIn {

    private volatile byte[] tagInField;
    private volatile int powerLevel = -1;

    public UhfReaderStandIn() {
        super(0x1325, 0xC029);
    }

    /** A tag with this EPC (hex) comes into the field; null takes it away. */
    public void putTag(String epcHex) {
        byte[] epc = null;
        if (epcHex != null) {
            epc = new byte[epcHex.length() / 2];
            for (int i = 0; i < epc.length; i++) {
                epc[i] = (byte) Integer.parseInt(epcHex.substring(2 * i, 2 * i + 2), 16);
            }
        }
        tagInField = epc;
    }

    /** The power level last set by the program, -1 before. */
    public int powerLevel() {
        return powerLevel;
    }

    @Override
    protected void onWrite(byte[] frame) {
        if (frame.length < 4 || frame[0] != 'C' || frame[1] != 'I') {
            return;
        }
        byte code = frame[2];
        byte[] data = new byte[0];
        byte status = 0;
        if (code == 0x20 && frame[3] == 1) {
            powerLevel = frame[4];
        } else if (code == 0x30) {
            byte[] epc = tagInField;
            if (epc == null) {
                data = new byte[] {0};
            } else {
                data = new byte[2 + epc.length];
                data[0] = 1;
                data[1] = (byte) epc.length;
                System.arraycopy(epc, 0, data, 2, epc.length);
            }
        } else {
            status = 1;
        }
        byte[] answer = new byte[4 + data.length];
        answer[0] = 'R';
        answer[1] = 'I';
        answer[2] = code;
        answer[3] = status;
        System.arraycopy(data, 0, answer, 4, data.length);
        hold(answer);
    }
}
