/*
 * Describes a video encoding target as a short-edge cap, a frame rate and a bitrate, with two
 * preset profiles looked up by id and an ad-hoc configured variant. resolveSize fits a source
 * frame to the cap and optional bounds, never upscaling, keeping the aspect ratio and even
 * dimensions.
 */
package com.dalratec.overmobile.client.internal;

final class MobileStreamProfile {
    static final int MIN_BITRATE_BPS = 500_000;
    static final int MAX_BITRATE_BPS = 8_000_000;
    private static final MobileStreamProfile DIRECT = new MobileStreamProfile(
            "direct_control_high",
            1080,
            60,
            MAX_BITRATE_BPS
    );
    private static final MobileStreamProfile RELAY = new MobileStreamProfile(
            "relay_control_high",
            720,
            30,
            4_000_000
    );

    final String id;
    final int shortEdge;
    final int fps;
    final int bitrateBps;

    private MobileStreamProfile(String id, int shortEdge, int fps, int bitrateBps) {
        this.id = id;
        this.shortEdge = shortEdge;
        this.fps = fps;
        this.bitrateBps = bitrateBps;
    }

    /**
     * A null or unknown id gives null.
     */
    static MobileStreamProfile parse(String id) {
        if (DIRECT.id.equals(id)) return DIRECT;
        if (RELAY.id.equals(id)) return RELAY;
        return null;
    }

    /**
     * The values are taken as given; MIN_BITRATE_BPS and MAX_BITRATE_BPS are not applied here.
     */
    static MobileStreamProfile configured(int shortEdge, int fps, int bitrateBps) {
        return new MobileStreamProfile(
                "android_configured",
                shortEdge,
                fps,
                bitrateBps
        );
    }

    int[] resolveSize(int sourceWidth, int sourceHeight) {
        return resolveSize(sourceWidth, sourceHeight, 0, 0);
    }

    /**
     * Source sides below 2 become 2, and zero or negative bounds mean unbounded. Example: 1366x768
     * with the relay cap 720 gives scale 0.9375, so 1280.625 rounds to 1281 and is cleared to even
     * 1280, with 720 for the other side. A 1920x1080 source with a 720 cap and a 960x960 bound
     * takes scale 0.5 and gives 960x540.
     */
    int[] resolveSize(
            int sourceWidth,
            int sourceHeight,
            int maximumWidth,
            int maximumHeight
    ) {
        int width = Math.max(2, sourceWidth);
        int height = Math.max(2, sourceHeight);
        int sourceShort = Math.min(width, height);
        float scale = Math.min(1f, shortEdge / (float) sourceShort);
        if (maximumWidth > 0 && maximumHeight > 0) {
            scale = Math.min(
                    scale,
                    Math.min(maximumWidth / (float) width, maximumHeight / (float) height)
            );
        }
        int targetWidth = Math.max(2, Math.round(width * scale)) & ~1;
        int targetHeight = Math.max(2, Math.round(height * scale)) & ~1;
        return new int[]{Math.max(2, targetWidth), Math.max(2, targetHeight)};
    }

    /**
     * Compares only the encoding values and ignores id, so a configured profile matching a preset
     * counts as the same; null gives false.
     */
    boolean sameEncodingAs(MobileStreamProfile other) {
        return other != null
                && shortEdge == other.shortEdge
                && fps == other.fps
                && bitrateBps == other.bitrateBps;
    }
}
