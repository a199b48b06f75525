package com.dalratec.overmobile.client.internal;

/** Small byte transport used by the direct channel. */
interface DirectChannel extends AutoCloseable {
    int receive(byte[] bytes, int offset, int length) throws Exception;

    void sendAll(byte[] bytes) throws Exception;

    boolean isClosed();

    /**
     * Narrows AutoCloseable.close so closing throws no checked exception.
     */
    @Override
    void close();
}
