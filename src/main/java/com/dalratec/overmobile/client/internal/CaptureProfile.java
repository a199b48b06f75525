/*
 * Holds one capture setting of width, height, frame rate and bits per second, compared by value,
 * so two profiles with the same four numbers are equal and hash alike.
 */
package com.dalratec.overmobile.client.internal;

import java.util.Objects;

final class CaptureProfile {
    final int bitrateBps;
    final int fps;
    final int height;
    final int width;

    CaptureProfile(int width, int height, int fps, int bitrateBps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrateBps = bitrateBps;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false with no separate check.
        if (!(other instanceof CaptureProfile)) {
            return false;
        }
        CaptureProfile profile = (CaptureProfile) other;
        return width == profile.width
                && height == profile.height
                && fps == profile.fps
                && bitrateBps == profile.bitrateBps;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, as equal profiles must give equal
        // hashes.
        return Objects.hash(width, height, fps, bitrateBps);
    }
}
