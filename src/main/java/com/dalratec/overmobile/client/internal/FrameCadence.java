/*
 * Limits frames to a fixed rate: a frame is accepted only once its slot is due.
 */
package com.dalratec.overmobile.client.internal;

final class FrameCadence {
    private final long interval;
    private long nextDue;

    FrameCadence(int fps) {
        if (fps <= 0 || fps > 60) throw new IllegalArgumentException("invalid fps");
        interval = 1_000_000_000L / fps;
    }

    boolean accept(long nowNanos) {
        if (nextDue == 0L) {
            nextDue = nowNanos + interval;
            return true;
        }
        if (nowNanos < nextDue) return false;
        // Missed slots are skipped: with interval 100, nextDue 1000 and now 1250, intervals is 3
        // and nextDue becomes 1300.
        long intervals = ((nowNanos - nextDue) / interval) + 1L;
        nextDue += intervals * interval;
        return true;
    }
}
