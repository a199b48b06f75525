/*
 * Carries direct-path failures as IOExceptions and records whether the underlying transport caused
 * them. wrap() returns an existing instance unchanged, marks any other IOException as a transport
 * failure, and wraps every other exception as a non-transport failure.
 */
package com.dalratec.overmobile.client.internal;

import java.io.IOException;

/** Direct-path failure with a fixed, non-secret message. */
public final class DirectNoiseException extends IOException {
    private final boolean transport;

    DirectNoiseException(String message) {
        this(message, null, false);
    }

    DirectNoiseException(String message, Throwable cause) {
        this(message, cause, false);
    }

    private DirectNoiseException(String message, Throwable cause, boolean transport) {
        super(message, cause);
        this.transport = transport;
    }

    /** True when the failure came from the underlying transport. */
    boolean isTransportFailure() {
        return transport;
    }

    static DirectNoiseException transport(String message, Throwable cause) {
        return new DirectNoiseException(message, cause, true);
    }

    /**
     * The order of checks matters: a DirectNoiseException is itself an IOException, so it must be
     * caught first to keep its own flag.
     */
    static DirectNoiseException wrap(String message, Exception cause) {
        if (cause instanceof DirectNoiseException) return (DirectNoiseException) cause;
        if (cause instanceof IOException) return transport(message, cause);
        return new DirectNoiseException(message, cause);
    }
}
