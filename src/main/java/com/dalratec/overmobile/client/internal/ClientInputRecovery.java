package com.dalratec.overmobile.client.internal;

import org.json.JSONObject;

/**
 * Decides when the input lane may dial again and describes its state to the PC. Attempts begin
 * only after the initial connection phase, back off 1, 2, 4 then 8 s, and a PC retry request for
 * the current session lets the next one start at once. Not thread-safe: the lane calls it under
 * its lock.
 */
final class ClientInputRecovery {
    private static final long MAX_BACKOFF_MS = 8_000L;

    private String sid = "";
    private boolean connected;
    private boolean ready;
    private boolean initial;
    private boolean denied;
    private long request;
    private int attempts;
    private long nextAttemptAt;

    /**
     * A new session starts over. A connection clears the backoff; denial lasts until the next
     * observation, so the caller re-applies it while permission is still missing.
     */
    JSONObject observe(String sessionId, boolean nextConnected, boolean nextReady, long nowMs) {
        if (!sid.equals(sessionId)) {
            sid = sessionId;
            request = 0L;
            attempts = 0;
            nextAttemptAt = 0L;
        }
        if (nextConnected) {
            attempts = 0;
            nextAttemptAt = 0L;
        }
        connected = nextConnected;
        ready = nextReady;
        denied = false;
        return snapshot();
    }

    void connectedInitially() {
        initial = true;
    }

    void deny() {
        denied = true;
    }

    JSONObject snapshot() {
        try {
            return new JSONObject()
                    .put("sid", sid)
                    .put("state", denied ? "denied" : ready ? "ready" : connected ? "connected"
                            : initial ? "recovering" : "connecting")
                    .put("request", request)
                    .put("attempts", attempts);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Only a newer request for the current session counts. */
    void request(String sessionId, long generation) {
        if (!sid.equals(sessionId) || generation <= request) return;
        request = generation;
        nextAttemptAt = 0L;
    }

    boolean beginAttempt(long nowMs) {
        if (!initial || denied || connected || sid.isEmpty() || nowMs < nextAttemptAt) return false;
        attempts++;
        nextAttemptAt = nowMs + Math.min(MAX_BACKOFF_MS, 1_000L << Math.min(3, attempts - 1));
        return true;
    }
}
