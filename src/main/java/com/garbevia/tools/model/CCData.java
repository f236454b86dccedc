package com.garbevia.tools.model;

/**
 * Card tracks decoded from one swipe report of the USB swipe reader (vendor 0x0801, product
 * 0x0002), as broadcast by CardReaderPeripheral in the extra "EXTRA_TRACKS".
 * <p>
 * Report layout (340 bytes):
 * <pre>
 *   byte 0..2      decode status of track 1, 2, 3 (0 = decoded without error)
 *   byte 3..5      length of track 1, 2, 3 data (at most 110 each)
 *   byte 6         card encode type (not used here)
 *   byte 7..116    track 1 data block (110 bytes)
 *   byte 117..226  track 2 data block (110 bytes)
 *   byte 227..336  track 3 data block (110 bytes)
 *   byte 337..339  unused
 * </pre>
 * The broadcast string was made with {@code new String(buff, 0, n)}, that is the platform default
 * charset (UTF-8 on Android). Every byte below 0x80 becomes exactly one char of the same value,
 * so for ASCII track data, small status and length bytes and zero padding the offsets above hold
 * in the string and each byte is read back as {@code s.charAt(i) & 0xFF}. A byte of 0x80 or more
 * is replaced (and may merge with its neighbour) during that decoding, so such a report cannot be
 * recovered exactly; track data read from a magnetic stripe is ASCII, so this does not arise for a
 * good swipe.
 */
public class CCData {

    public static final int TRACK_COUNT = 3;
    public static final int TRACK_BLOCK_SIZE = 110;

    private static final int STATUS_OFFSET = 0;
    private static final int LENGTH_OFFSET = 3;
    private static final int TRACK_DATA_OFFSET = 7;

    private final String[] mTracks = new String[TRACK_COUNT];

    /**
     * Decodes a report string. A null or short string gives empty tracks for the parts it lacks.
     *
     * @param report the report as broadcast by CardReaderPeripheral
     */
    public CCData(String report) {
        for (int track = 0; track < TRACK_COUNT; track++) {
            int status = byteAt(report, STATUS_OFFSET + track);
            // Clamped so that a bad length byte cannot read into the next track's block.
            int length = Math.min(byteAt(report, LENGTH_OFFSET + track), TRACK_BLOCK_SIZE);
            // Track 1 starts at 7, track 2 at 117, track 3 at 227.
            int start = TRACK_DATA_OFFSET + track * TRACK_BLOCK_SIZE;
            // Clipped at the end of the string. A null report gives end == start and so an empty
            // track.
            int end = report == null ? start : Math.min(start + length, report.length());
            // A track the reader could not decode is left empty, so it never reaches the payment
            // parser as good data.
            if (status == 0 && end > start) {
                // report is not null here, because end > start requires it.
                mTracks[track] = report.substring(start, end);
            } else {
                mTracks[track] = "";
            }
        }
    }

    /**
     * Returns the three tracks in order (track 1, 2, 3). None is null; a track that is missing
     * or failed to decode is an empty string.
     *
     * @return a new array of the three tracks
     */
    public String[] getTracks() {
        // A copy, so callers cannot change the tracks held here.
        return mTracks.clone();
    }

    /**
     * Returns the byte value at the given offset of the report, or 0 past its end.
     */
    private static int byteAt(String report, int index) {
        // A missing byte reads as 0, which is status "decoded" with length 0, so the track still
        // ends up empty.
        if (report == null || index >= report.length()) {
            return 0;
        }
        // A char from a byte below 0x80 gives back that byte. A replacement char U+FFFD reads as
        // 0xFD.
        return report.charAt(index) & 0xFF;
    }
}
