package com.dalratec.overmobile.control.internal;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Frame values and codec helpers shared by the direct client, the feature and the decoder.
 */
public final class OverviewProtocol {
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private OverviewProtocol() {
    }

    /**
     * One received frame. prefix is "VID:" for control video, "IMG:" for JPEG and "IMGW:" for
     * WebP previews.
     */
    public static final class FramePacket {
        public final String prefix;
        public final String codec;
        public final JSONObject metadata;
        public final byte[] payload;
        public final int streamWidth;
        public final int streamHeight;
        public final int inputWidth;
        public final int inputHeight;
        public final boolean keyFrame;
        public final int generation;
        /** System.nanoTime() at construction; the decoder ages and timestamps frames by it. */
        public final long receivedAtNs;

        public FramePacket(
                String prefix,
                String codec,
                JSONObject metadata,
                byte[] payload,
                int streamWidth,
                int streamHeight,
                int inputWidth,
                int inputHeight,
                boolean keyFrame,
                int generation) {
            this.prefix = prefix;
            this.codec = codec;
            this.metadata = metadata;
            this.payload = payload;
            this.streamWidth = streamWidth;
            this.streamHeight = streamHeight;
            this.inputWidth = inputWidth;
            this.inputHeight = inputHeight;
            this.keyFrame = keyFrame;
            this.generation = generation;
            this.receivedAtNs = System.nanoTime();
        }
    }

    /** "avc" and "h.264" give "h264", "hevc" and "h.265" give "h265"; other names come back lowercased. */
    public static String normalizeVideoCodec(String codec) {
        String value = codec == null ? "" : codec.trim().toLowerCase(Locale.US);
        switch (value) {
            case "h264":
            case "h.264":
            case "avc":
                return "h264";
            case "h265":
            case "h.265":
            case "hevc":
                return "h265";
            default:
                return value;
        }
    }

    public static boolean isHardwareVideoCodec(String codec) {
        String value = normalizeVideoCodec(codec);
        return value.equals("h264") || value.equals("h265");
    }

    /** An unknown codec has no MIME type and gives "". */
    public static String mediaMimeForCodec(String codec) {
        switch (normalizeVideoCodec(codec)) {
            case "h264":
                return "video/avc";
            case "h265":
                return "video/hevc";
            default:
                return "";
        }
    }

    /**
     * Annex B data comes back as it is; 4-byte length-prefixed NAL units are converted to start
     * codes. Anything else, or an unknown codec, gives an empty array and the frame is dropped.
     */
    public static byte[] normalizeBitstreamForDecoder(byte[] bytes, String codec) {
        if (bytes == null || bytes.length < 4 || !isHardwareVideoCodec(codec)) {
            return new byte[0];
        }
        if (bytes[0] == 0 && bytes[1] == 0 && (bytes[2] == 1 || (bytes[2] == 0 && bytes[3] == 1))) {
            return bytes;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(bytes.length + 32);
        int offset = 0;
        while (offset + 4 <= bytes.length) {
            // Lengths are big-endian, so 00 00 01 02 gives 258.
            int length = ((bytes[offset] & 255) << 24) | ((bytes[offset + 1] & 255) << 16)
                    | ((bytes[offset + 2] & 255) << 8) | (bytes[offset + 3] & 255);
            offset += 4;
            // The NAL header's forbidden bit is zero in both H.264 and HEVC.
            if (length <= 0 || length > bytes.length - offset || (bytes[offset] & 0x80) != 0) {
                return new byte[0];
            }
            output.write(START_CODE, 0, START_CODE.length);
            output.write(bytes, offset, length);
            offset += length;
        }
        return offset == bytes.length ? output.toByteArray() : new byte[0];
    }
}
