package com.dalratec.overmobile.client.internal;

import java.io.ByteArrayOutputStream;

final class AvcBitstream {
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private AvcBitstream() {
    }

    /**
     * Null or empty input gives an empty array, and data already starting with a start code comes
     * back as the same array unless it also reads whole as 4-byte length prefixes. Otherwise 4-, 2-
     * then 1-byte length prefixes are tried, and data fitting none is returned unchanged.
     */
    static byte[] normalize(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return new byte[0];
        }
        // A 4-byte length of 256 to 511 also begins 00 00 01, so such a frame is converted below.
        if (startsWithAnnexB(bytes) && convertLengthPrefixed(bytes, 4).length == 0) {
            return bytes;
        }
        for (int lengthBytes : new int[]{4, 2, 1}) {
            byte[] converted = convertLengthPrefixed(bytes, lengthBytes);
            if (converted.length > 0) {
                return converted;
            }
        }
        return bytes;
    }

    static byte[] prependConfigToKeyFrame(byte[] keyFrame, byte[] config) {
        byte[] normalizedKeyFrame = normalize(keyFrame);
        if (normalizedKeyFrame.length == 0) {
            return normalizedKeyFrame;
        }
        // NAL type 7 is the sequence parameter set; the frame already carries its config
        if (containsNalType(normalizedKeyFrame, 7)) {
            return normalizedKeyFrame;
        }
        byte[] normalizedConfig = normalize(config);
        if (normalizedConfig.length == 0) {
            return normalizedKeyFrame;
        }
        byte[] output = new byte[normalizedConfig.length + normalizedKeyFrame.length];
        System.arraycopy(normalizedConfig, 0, output, 0, normalizedConfig.length);
        System.arraycopy(normalizedKeyFrame, 0, output, normalizedConfig.length, normalizedKeyFrame.length);
        return output;
    }

    /**
     * Null on either side counts as empty.
     */
    static byte[] join(byte[] first, byte[] second) {
        if (first == null) {
            first = new byte[0];
        }
        if (second == null) {
            second = new byte[0];
        }
        byte[] output = new byte[first.length + second.length];
        System.arraycopy(first, 0, output, 0, first.length);
        System.arraycopy(second, 0, output, first.length, second.length);
        return output;
    }

    static boolean containsNalType(byte[] bytes, int type) {
        if (bytes == null) {
            return false;
        }
        int offset = 0;
        while (true) {
            int start = findStartCode(bytes, offset);
            if (start < 0) {
                return false;
            }
            // The NAL header follows a 3- or 4-byte start code, and its low five bits are the
            // type.
            int header = start + (bytes[start + 2] == 1 ? 3 : 4);
            if (header < bytes.length && (bytes[header] & 31) == type) {
                return true;
            }
            offset = header + 1;
        }
    }

    // Converts length-prefixed NAL units to Annex B start codes; returns an empty array if the data doesn't fit.
    private static byte[] convertLengthPrefixed(byte[] bytes, int lengthBytes) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(bytes.length + 32);
        int offset = 0;
        int nalCount = 0;
        while (offset + lengthBytes <= bytes.length) {
            int nalLength = 0;
            for (int i = 0; i < lengthBytes; i++) {
                // Lengths are big-endian, so a 4-byte prefix 00 00 01 02 gives 258.
                nalLength = (nalLength << 8) | (bytes[offset + i] & 255);
            }
            offset += lengthBytes;
            // A zero length, or one running past the end, means this prefix width does not fit.
            if (nalLength <= 0 || nalLength > bytes.length - offset) {
                return new byte[0];
            }
            int nalType = bytes[offset] & 31;
            if (nalType <= 0 || nalType > 31) {
                return new byte[0];
            }
            output.write(START_CODE, 0, START_CODE.length);
            output.write(bytes, offset, nalLength);
            offset += nalLength;
            nalCount++;
        }
        // The whole buffer must be consumed, so trailing bytes shorter than a prefix also reject
        // this width.
        return nalCount > 0 && offset == bytes.length ? output.toByteArray() : new byte[0];
    }

    private static boolean startsWithAnnexB(byte[] bytes) {
        return bytes.length >= 4
                && bytes[0] == 0
                && bytes[1] == 0
                && (bytes[2] == 1 || (bytes[2] == 0 && bytes[3] == 1));
    }

    private static int findStartCode(byte[] bytes, int from) {
        int offset = Math.max(0, from);
        // Stopping three bytes short keeps offset + 3 in range, so a 3-byte start code in the
        // final three bytes is missed.
        while (offset + 3 < bytes.length) {
            if (bytes[offset] == 0
                    && bytes[offset + 1] == 0
                    && (bytes[offset + 2] == 1 || (bytes[offset + 2] == 0 && bytes[offset + 3] == 1))) {
                return offset;
            }
            offset++;
        }
        return -1;
    }
}
