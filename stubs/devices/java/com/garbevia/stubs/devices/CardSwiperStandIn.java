/*
 * Stand-in for the USB card swipe reader (vendor 0x0801, product 0x0002): a swipe becomes the
 * reader's 340-byte HID swipe report, read by the program from the IN endpoint.
 */
package com.garbevia.stubs.devices;

import java.nio.charset.StandardCharsets;

public class CardSwiperStandIn extends UsbStandIn {

    public CardSwiperStandIn() {
        super(0x0801, 0x0002);
    }

    /**
     * A card swiped through the reader. Report: decode status of tracks 1-3 (0 = read, 1 = read
     * error), their lengths, the card encode type, then three 110-byte track blocks.
     *
     * @param tracks track 1, 2 and 3 with their sentinels; a null track failed to read
     */
    public void swipe(String... tracks) {
        byte[] report = new byte[340];
        for (int i = 0; i < 3; i++) {
            String track = i < tracks.length ? tracks[i] : null;
            if (track == null) {
                report[i] = 1;
                continue;
            }
            byte[] data = track.getBytes(StandardCharsets.US_ASCII);
            report[3 + i] = (byte) data.length;
            System.arraycopy(data, 0, report, 7 + i * 110, data.length);
        }
        report[6] = 1;
        hold(report);
    }
}
