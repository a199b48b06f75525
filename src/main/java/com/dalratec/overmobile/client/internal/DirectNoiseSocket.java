/*
 * Opens an encrypted, authenticated byte stream to a direct endpoint over TCP. connect first sends
 * a plain selector record. It then runs a two-message Noise NN handshake with a pre-shared key as
 * initiator and splits the result into send and receive cipher states. Finally it swaps an
 * authorization packet through those states and verifies the reply before returning the channel.
 * Every record on the wire, plain or encrypted, is a 4-byte big-endian length followed by that
 * many bytes, written by writeRecord and read by readRecord. Sends and receives take separate
 * locks, so one reader and one writer can run at the same time.
 */
package com.dalratec.overmobile.client.internal;

import com.southernstorm.noise.protocol.CipherState;
import com.southernstorm.noise.protocol.CipherStatePair;
import com.southernstorm.noise.protocol.HandshakeState;
import com.southernstorm.noise.protocol.SymmetricState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

public final class DirectNoiseSocket implements DirectChannel {
    /**
     * Bounds both the TCP connect and each blocking read during handshake and authorization. After
     * success the read timeout is set to 0, so later reads block indefinitely.
     */
    private static final int HANDSHAKE_TIMEOUT_MS = 5_000;

    private final Socket rawSocket;
    private final DataInputStream input;
    private final DataOutputStream output;
    /**
     * Encrypts outgoing records; its nonce advances with each record, so it is used only under
     * sendLock.
     */
    private final CipherState sender;
    /**
     * Decrypts incoming records; used only under receiveLock, which also guards pending and
     * pendingOffset.
     */
    private final CipherState receiver;
    private final Object sendLock = new Object();
    private final Object receiveLock = new Object();
    /**
     * Decrypted bytes of the last record not yet handed to a receive caller. pendingOffset is the
     * next unread index, and an empty array means the next receive must read a new record.
     */
    private byte[] pending = new byte[0];
    private int pendingOffset;
    /**
     * Volatile so that a close on one thread is seen by sending and receiving threads at their
     * next requireOpen check.
     */
    private volatile boolean closed;

    private DirectNoiseSocket(
        Socket rawSocket,
        DataInputStream input,
        DataOutputStream output,
        CipherState sender,
        CipherState receiver
    ) {
        this.rawSocket = rawSocket;
        this.input = input;
        this.output = output;
        this.sender = sender;
        this.receiver = receiver;
    }

    /**
     * Connects on a fresh socket with no cancel flag and an expiry of Long.MAX_VALUE, so the
     * expiry checks pass while the wall clock stays below that value.
     */
    public static DirectNoiseSocket connect(
        String directEndpoint,
        int directPort,
        String clientSessionId,
        long generation,
        String connectionAuth,
        String lane
    ) throws DirectNoiseException {
        return connect(
            new Socket(),
            directEndpoint,
            directPort,
            clientSessionId,
            generation,
            connectionAuth,
            lane,
            null,
            () -> Long.MAX_VALUE,
            System::currentTimeMillis
        );
    }

    /**
     * Returns an attempt that owns a new unconnected socket. A cancel from another thread closes
     * that socket, which makes a blocked connect or read inside connect() fail and ends the
     * attempt.
     */
    static MobileClientConnection.ChannelAttempt newAttempt(
        String directEndpoint,
        int directPort,
        String clientSessionId,
        long generation,
        String connectionAuth,
        String lane,
        LongSupplier endpointExpiresAtEpochMillis,
        LongSupplier nowMillis
    ) {
        return new PendingConnection(
            directEndpoint,
            directPort,
            clientSessionId,
            generation,
            connectionAuth,
            lane,
            endpointExpiresAtEpochMillis,
            nowMillis
        );
    }

    /**
     * Wraps a caller-supplied socket that may already be connected; in that case connect() skips
     * the TCP connect and starts with the selector record. cancel closes this socket as well.
     */
    static MobileClientConnection.ChannelAttempt connectedAttempt(
        Socket socket,
        String directEndpoint,
        int directPort,
        String clientSessionId,
        long generation,
        String connectionAuth,
        String lane,
        LongSupplier endpointExpiresAtEpochMillis,
        LongSupplier nowMillis
    ) {
        return new MobileClientConnection.ChannelAttempt() {
            private final AtomicBoolean cancelled = new AtomicBoolean();

            @Override
            public DirectChannel connect() throws DirectNoiseException {
                return DirectNoiseSocket.connect(
                    socket,
                    directEndpoint,
                    directPort,
                    clientSessionId,
                    generation,
                    connectionAuth,
                    lane,
                    cancelled,
                    endpointExpiresAtEpochMillis,
                    nowMillis
                );
            }

            @Override
            public void cancel() {
                cancelled.set(true);
                closeQuietly(socket);
            }
        };
    }

    /**
     * Runs the whole connection sequence on rawSocket. Cancellation and endpoint expiry are
     * rechecked after each step that may block, so a cancel or expiry during connect, handshake or
     * authorization aborts before a channel is returned. Any failure, even one after the channel
     * object exists, closes rawSocket. A DirectNoiseException is rethrown as is, and any other
     * exception is wrapped in one.
     */
    private static DirectNoiseSocket connect(
        Socket rawSocket,
        String directEndpoint,
        int directPort,
        String clientSessionId,
        long generation,
        String connectionAuth,
        String lane,
        AtomicBoolean cancelled,
        LongSupplier endpointExpiresAtEpochMillis,
        LongSupplier nowMillis
    ) throws DirectNoiseException {
        // A null or blank endpoint becomes the empty host. It is rejected, as are ports outside 1
        // to 65_535, before any key material is derived or any network work starts.
        String host = directEndpoint == null ? "" : directEndpoint.trim();
        if (host.isEmpty() || directPort < 1 || directPort > 65_535) {
            throw new DirectNoiseException("Direct Noise endpoint is invalid.");
        }
        // Selector, PSK and prologue all derive from the same session id, generation and lane; the
        // PSK also takes connectionAuth, so both sides must agree on all four for the handshake to
        // complete.
        byte[] selector = DirectNoiseProtocol.selector(clientSessionId, generation, lane);
        byte[] psk = DirectNoiseProtocol.derivePsk(connectionAuth, clientSessionId, generation, lane);
        byte[] prologue = DirectNoiseProtocol.prologue(clientSessionId, generation, lane);
        try {
            requireNotCancelled(cancelled);
            requireEndpointActive(endpointExpiresAtEpochMillis, nowMillis);
            rawSocket.setTcpNoDelay(true);
            rawSocket.setKeepAlive(true);
            // A socket handed in already connected is reused without reconnecting.
            if (!rawSocket.isConnected()) {
                rawSocket.connect(new InetSocketAddress(host, directPort), HANDSHAKE_TIMEOUT_MS);
            }
            requireNotCancelled(cancelled);
            requireEndpointActive(endpointExpiresAtEpochMillis, nowMillis);
            // Handshake and authorization reads use the same timeout as the connect, so a silent
            // peer makes the attempt fail instead of hanging.
            rawSocket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            DataInputStream input = new DataInputStream(rawSocket.getInputStream());
            DataOutputStream output = new DataOutputStream(rawSocket.getOutputStream());
            requireEndpointActive(endpointExpiresAtEpochMillis, nowMillis);
            // The selector goes out as a plain framed record before any Noise message.
            writeRecord(output, selector);

            SymmetricState symmetric = new SymmetricState(
                DirectNoiseProtocol.NOISE_PROTOCOL,
                "ChaChaPoly",
                "SHA256"
            );
            // As initiator in the NN pattern, the client writes the first handshake message and
            // reads the responder's reply; after those two messages split() yields the transport
            // keys.
            HandshakeState handshake = new HandshakeState(
                "NoisePSK_NN_25519_ChaChaPoly_SHA256",
                symmetric,
                HandshakeState.INITIATOR
            );
            handshake.setPreSharedKey(psk, 0, psk.length);
            handshake.setPrologue(prologue, 0, prologue.length);
            handshake.start();
            byte[] out = new byte[DirectNoiseProtocol.MAX_NOISE_RECORD_BYTES];
            // The first message carries no payload; out is sized to the largest record, the same
            // bound writeRecord enforces.
            int written = handshake.writeMessage(out, 0, null, 0, 0);
            writeRecord(output, Arrays.copyOf(out, written));
            byte[] peerMessage = readRecord(input);
            requireNotCancelled(cancelled);
            requireEndpointActive(endpointExpiresAtEpochMillis, nowMillis);
            // The responder's message is read into a zero-length payload buffer, and the handshake
            // state then holds what split needs.
            handshake.readMessage(peerMessage, 0, peerMessage.length, new byte[0], 0);
            // split gives the initiator's send and receive cipher states; the handshake object is
            // not used after this.
            CipherStatePair pair = handshake.split();
            DirectNoiseSocket channel = new DirectNoiseSocket(
                rawSocket,
                input,
                output,
                pair.getSender(),
                pair.getReceiver()
            );
            requireNotCancelled(cancelled);
            requireEndpointActive(endpointExpiresAtEpochMillis, nowMillis);
            // The authorization packet is the first encrypted traffic; sendAll may spread it over
            // several records if it is large.
            channel.sendAll(DirectNoiseProtocol.authPacket(
                clientSessionId,
                generation,
                connectionAuth,
                lane
            ));
            // The reply is read as a 4-byte length, then the body. The length must be 1 to
            // MAX_AUTH_BYTES, so a bad length is rejected before a buffer of that size is
            // allocated.
            byte[] lengthBytes = channel.receiveExact(4);
            int authLength = DirectNoiseProtocol.readInt(lengthBytes, 0);
            if (authLength <= 0 || authLength > DirectNoiseProtocol.MAX_AUTH_BYTES) {
                throw new DirectNoiseException("Direct authorization confirmation is invalid.");
            }
            byte[] payload = channel.receiveExact(authLength);
            requireNotCancelled(cancelled);
            // verifyAuthPacket takes the packet with its length prefix, so the 4 length bytes are
            // copied back in front of the payload; a 40-byte body gives a 44-byte array.
            byte[] authPacket = new byte[payload.length + 4];
            System.arraycopy(lengthBytes, 0, authPacket, 0, 4);
            System.arraycopy(payload, 0, authPacket, 4, payload.length);
            DirectNoiseProtocol.verifyAuthPacket(
                authPacket,
                clientSessionId,
                generation,
                connectionAuth,
                lane
            );
            // From here on reads have no timeout, so a receive waits for as long as the peer stays
            // silent.
            rawSocket.setSoTimeout(0);
            requireNotCancelled(cancelled);
            requireEndpointActive(endpointExpiresAtEpochMillis, nowMillis);
            return channel;
        } catch (Exception exception) {
            closeQuietly(rawSocket);
            if (exception instanceof DirectNoiseException) {
                throw (DirectNoiseException) exception;
            }
            throw DirectNoiseException.wrap("Direct Noise connection failed.", exception);
        }
    }

    /**
     * A null flag means the attempt cannot be cancelled; the public connect passes null.
     */
    private static void requireNotCancelled(AtomicBoolean cancelled) throws DirectNoiseException {
        if (cancelled != null && cancelled.get()) {
            throw new DirectNoiseException("Direct Noise connection cancelled.");
        }
    }

    /**
     * Missing suppliers, a non-positive expiry and an expiry at or before now all count as
     * expired. For example, expiresAt 1_000 fails with now 1_000 and passes with now 999.
     */
    private static void requireEndpointActive(
        LongSupplier endpointExpiresAtEpochMillis,
        LongSupplier nowMillis
    ) throws DirectNoiseException {
        if (nowMillis == null || endpointExpiresAtEpochMillis == null) {
            throw new DirectNoiseException("Direct Noise endpoint expired.");
        }
        long expiresAt = endpointExpiresAtEpochMillis.getAsLong();
        if (expiresAt <= 0L || expiresAt <= nowMillis.getAsLong()) {
            throw new DirectNoiseException("Direct Noise endpoint expired.");
        }
    }

    @Override
    public void sendAll(byte[] plaintext) throws DirectNoiseException {
        byte[] safe = plaintext == null ? new byte[0] : plaintext;
        if (safe.length == 0) {
            return;
        }
        synchronized (sendLock) {
            requireOpen();
            try {
                // Chunk size leaves room for the MAC within the maximum record length.
                // For example, 100_000 bytes go out as two records carrying 65_519 and 34_481
                // plaintext bytes.
                for (int offset = 0; offset < safe.length; offset += DirectNoiseProtocol.MAX_PLAINTEXT_BYTES) {
                    int payloadLength = Math.min(DirectNoiseProtocol.MAX_PLAINTEXT_BYTES, safe.length - offset);
                    // The buffer holds the chunk plus the MAC; only the bytes actually written are
                    // framed.
                    byte[] output = new byte[payloadLength + sender.getMACLength()];
                    int written = sender.encryptWithAd(
                        null,
                        safe,
                        offset,
                        output,
                        0,
                        payloadLength
                    );
                    writeRecord(this.output, Arrays.copyOf(output, written));
                }
            } catch (Exception exception) {
                // Any failure closes the channel, because a partly written record would leave the
                // peer's framing out of step.
                close();
                throw DirectNoiseException.wrap("Direct Noise send failed.", exception);
            }
        }
    }

    @Override
    public int receive(byte[] destination, int offset, int length) throws DirectNoiseException {
        if (destination == null || offset < 0 || length < 0 || offset + length > destination.length) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        synchronized (receiveLock) {
            requireOpen();
            try {
                if (pendingOffset >= pending.length) {
                    byte[] record = readRecord(input);
                    // The buffer is the size of the whole record, which covers the plaintext; the
                    // next copy trims it to count.
                    byte[] plaintext = new byte[record.length];
                    int count = receiver.decryptWithAd(
                        null,
                        record,
                        0,
                        plaintext,
                        0,
                        record.length
                    );
                    pending = Arrays.copyOf(plaintext, count);
                    pendingOffset = 0;
                }
                // For example, a record that decrypts to 100 bytes, read with length 30, returns
                // 30 and leaves pendingOffset at 30; the fourth such call returns the last 10
                // bytes and resets pending.
                int copied = Math.min(length, pending.length - pendingOffset);
                System.arraycopy(pending, pendingOffset, destination, offset, copied);
                pendingOffset += copied;
                if (pendingOffset >= pending.length) {
                    pending = new byte[0];
                    pendingOffset = 0;
                }
                return copied;
            } catch (SocketTimeoutException exception) {
                throw DirectNoiseException.transport("Direct Noise receive timed out.", exception);
            } catch (Exception exception) {
                close();
                throw DirectNoiseException.wrap("Direct Noise receive failed.", exception);
            }
        }
    }

    /**
     * Loops over receive until exactly length bytes are gathered and treats a zero return as a
     * closed connection. A length of 0 returns an empty array without reading.
     */
    public byte[] receiveExact(int length) throws DirectNoiseException {
        if (length < 0) {
            throw new IllegalArgumentException("length must not be negative");
        }
        byte[] output = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = receive(output, offset, length - offset);
            if (read <= 0) {
                throw DirectNoiseException.transport("Direct Noise connection closed.", null);
            }
            offset += read;
        }
        return output;
    }

    @Override
    public boolean isClosed() {
        // Also true when the socket was closed directly, as cancel and closeQuietly do, without
        // setting closed.
        return closed || rawSocket.isClosed();
    }

    @Override
    public void close() {
        // Repeat calls return early. Closing the socket makes any read or write blocked on it in
        // another thread fail.
        if (closed) {
            return;
        }
        closed = true;
        closeQuietly(rawSocket);
    }

    @Override
    public String toString() {
        return "DirectNoiseSocket(" + (isClosed() ? "closed" : "open") + ")";
    }

    private void requireOpen() throws DirectNoiseException {
        if (isClosed()) {
            throw DirectNoiseException.transport("Direct Noise socket is closed.", null);
        }
    }

    /**
     * Reads one frame: a 4-byte big-endian length, then exactly that many bytes. End of stream
     * before the length is reported as a transport close. A length that is zero, negative or above
     * MAX_NOISE_RECORD_BYTES is rejected before allocation. End of stream inside the body surfaces
     * as readFully's EOFException.
     */
    private static byte[] readRecord(DataInputStream input) throws IOException, DirectNoiseException {
        int length;
        try {
            length = input.readInt();
        } catch (EOFException exception) {
            throw DirectNoiseException.transport("Direct Noise connection closed.", exception);
        }
        if (length <= 0 || length > DirectNoiseProtocol.MAX_NOISE_RECORD_BYTES) {
            throw new DirectNoiseException("Direct Noise record length is invalid.");
        }
        byte[] output = new byte[length];
        input.readFully(output);
        return output;
    }

    /**
     * Writes the framing readRecord expects and flushes after every record, so each record reaches
     * the socket before the caller goes on to read.
     */
    private static void writeRecord(DataOutputStream output, byte[] bytes)
        throws IOException, DirectNoiseException {
        if (bytes == null || bytes.length <= 0 || bytes.length > DirectNoiseProtocol.MAX_NOISE_RECORD_BYTES) {
            throw new DirectNoiseException("Direct Noise record length is invalid.");
        }
        output.writeInt(bytes.length);
        output.write(bytes);
        output.flush();
    }

    /**
     * Holds everything one connect needs plus its own fresh socket and cancel flag. A closed
     * socket cannot reconnect, so after a failure or cancel a second connect call fails as well.
     */
    private static final class PendingConnection implements MobileClientConnection.ChannelAttempt {
        private final Socket socket = new Socket();
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final String directEndpoint;
        private final int directPort;
        private final String clientSessionId;
        private final long generation;
        private final String connectionAuth;
        private final String lane;
        private final LongSupplier endpointExpiresAtEpochMillis;
        private final LongSupplier nowMillis;

        PendingConnection(
            String directEndpoint,
            int directPort,
            String clientSessionId,
            long generation,
            String connectionAuth,
            String lane,
            LongSupplier endpointExpiresAtEpochMillis,
            LongSupplier nowMillis
        ) {
            this.directEndpoint = directEndpoint;
            this.directPort = directPort;
            this.clientSessionId = clientSessionId;
            this.generation = generation;
            this.connectionAuth = connectionAuth;
            this.lane = lane;
            this.endpointExpiresAtEpochMillis = endpointExpiresAtEpochMillis;
            this.nowMillis = nowMillis;
        }

        @Override
        public DirectChannel connect() throws DirectNoiseException {
            return DirectNoiseSocket.connect(
                socket,
                directEndpoint,
                directPort,
                clientSessionId,
                generation,
                connectionAuth,
                lane,
                cancelled,
                endpointExpiresAtEpochMillis,
                nowMillis
            );
        }

        @Override
        public void cancel() {
            cancelled.set(true);
            closeQuietly(socket);
        }
    }

    /**
     * Close errors are dropped; this runs only on paths that are already failing or shutting down.
     */
    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }
}
