package com.dalratec.overmobile.client.internal;

import android.util.Log;

/** Records why the client lost or refused an input channel, for the device log. */
final class ClientFailureTrace {
    enum Event {
        INPUT_WRITE_FAILED,
        INPUT_QUEUE_FULL,
        INPUT_EXECUTOR_UNAVAILABLE,
        INPUT_RETRY_FAILED,
        INPUT_AUTH_REJECTED,
        INPUT_EOF,
        INPUT_READ_FAILED,
        INPUT_PROTOCOL_REJECTED,
        INPUT_APPLY_FAILED,
        INPUT_RESET_FAILED,
        INPUT_KEYBOARD_APPLY_FAILED,
        INPUT_POINTER_APPLY_FAILED,
    }

    private final String route;

    ClientFailureTrace(String route) {
        this.route = route;
    }

    void record(Event event, Throwable failure) {
        // Only the exception type is logged; messages may carry endpoint details.
        Log.w("OverviewClient", route + " " + event
                + (failure == null ? "" : " " + failure.getClass().getSimpleName()));
    }
}
