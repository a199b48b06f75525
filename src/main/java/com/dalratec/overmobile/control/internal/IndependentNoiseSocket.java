/*
 * Builds an encrypted, authenticated channel over an already-open socket. connect first sends a
 * plain selector record, then runs a two-message Noise NN handshake as initiator, mixing in a
 * pre-shared key and a prologue. It splits the result into sender and receiver cipher states and
 * then requires the peer to echo the selector back through the encrypted channel. After that,
 * sendPacket and readPacket move length-prefixed packets that are cut into length-prefixed
 * encrypted records, so one packet may span several records. Sends serialize on sendLock, and any
 * send or receive failure closes the raw socket.
 */
package com.dalratec.overmobile.control.internal;

import com.dalratec.overmobile.runtime.ConnectionTrace;
import com.dalratec.overmobile.runtime.IndependentControlLane;
import com.southernstorm.noise.protocol.CipherState;
import com.southernstorm.noise.protocol.CipherStatePair;
import com.southernstorm.noise.protocol.HandshakeState;
import com.southernstorm.noise.protocol.SymmetricState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

public final class IndependentNoiseSocket implements AutoCloseable {
    /**
     * Largest packet payload accepted in either direction, 16 MiB (16777216 bytes), not counting
     * the 4-byte length prefix.
     */
    public static final int MAX_PACKET = 16 * 1024 * 1024;
    /**
     * Upper bound on each wire record body, including the 16-byte authentication tag once
     * encrypted.
     */
    private static final int MAX_RECORD = 65535;
    private final Socket raw;
    private final DataInputStream input;
    private final DataOutputStream output;
    private final CipherState sender;
    private final CipherState receiver;
    private final Object sendLock = new Object();
    /**
     * Decrypted plaintext of the current incoming record, with cursor marking the next unread
     * byte. It starts empty, so the first read always fetches a record. Only readPacket, which has
     * no lock, touches these fields.
     */
    private byte[] pending = new byte[0];
    private int cursor;

    private IndependentNoiseSocket(
            Socket raw,
            DataInputStream input,
            DataOutputStream output,
            CipherStatePair pair) {
        this.raw = raw;
        this.input = input;
        this.output = output;
        this.sender = pair.getSender();
        this.receiver = pair.getReceiver();
    }

    public static IndependentNoiseSocket connect(
            Socket socket,
            IndependentControlLane lane,
            BooleanSupplier active) throws IOException {
        try {
            requireValid(active);
            // A 5-second read timeout keeps a silent peer from stalling the handshake. It is
            // cleared to 0 (no timeout) only after the proof succeeds.
            socket.setSoTimeout(5_000);
            DataInputStream input = new DataInputStream(socket.getInputStream());
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            byte[] selector = lane.selector();
            byte[] psk = lane.psk();
            byte[] prologue = lane.prologue();
            // The selector goes out in the clear as a framed record before any handshake message.
            writeRecord(output, selector);
            SymmetricState symmetric = new SymmetricState(
                    "Noise_NNpsk0_25519_ChaChaPoly_SHA256",
                    "ChaChaPoly",
                    "SHA256");
            HandshakeState handshake = new HandshakeState(
                    "NoisePSK_NN_25519_ChaChaPoly_SHA256",
                    symmetric,
                    HandshakeState.INITIATOR);
            // The key is used at position 0 of the pattern, matching the psk0 in the protocol
            // name.
            handshake.setPreSharedKey(psk, 0, psk.length);
            handshake.setPrologue(prologue, 0, prologue.length);
            handshake.start();
            byte[] first = new byte[MAX_RECORD];
            // The first handshake message carries no payload. The MAX_RECORD buffer is large
            // enough for it.
            int firstLength = handshake.writeMessage(first, 0, null, 0, 0);
            writeRecord(output, Arrays.copyOf(first, firstLength));
            byte[] response = readRecord(input);
            // The route is checked again after each blocking step, so a route that goes inactive
            // mid-handshake aborts the connection.
            requireValid(active);
            // An empty payload buffer is passed, so the responder's message is expected to carry
            // no payload.
            handshake.readMessage(response, 0, response.length, new byte[0], 0);
            IndependentNoiseSocket noise = new IndependentNoiseSocket(
                    socket,
                    input,
                    output,
                    handshake.split());
            Arrays.fill(psk, (byte) 0);
            requireValid(active);
            noise.sendPacket(selector);
            // The echoed proof is capped at 38 bytes, and a longer reply fails the length check.
            // MessageDigest.isEqual compares without stopping at the first mismatch.
            byte[] proof = noise.readPacket(38);
            if (!MessageDigest.isEqual(proof, selector)) {
                throw new IOException("Direct proof rejected.");
            }
            requireValid(active);
            socket.setSoTimeout(0);
            return noise;
        } catch (Exception exception) {
            try { socket.close(); } catch (IOException ignored) {}
            throw new IOException("Independent Control authentication failed.");
        }
    }

    public void sendPacket(byte[] packet) throws IOException {
        if (packet.length < 1 || packet.length > MAX_PACKET) {
            throw new IOException("Direct packet length invalid.");
        }
        synchronized (sendLock) {
            // Builds a 4-byte big-endian length followed by the packet. This whole stream is what
            // gets chunked into records.
            ByteArrayOutputStream wire = new ByteArrayOutputStream(packet.length + 4);
            DataOutputStream framer = new DataOutputStream(wire);
            framer.writeInt(packet.length);
            framer.write(packet);
            byte[] source = wire.toByteArray();
            ConnectionTrace.Step failedStep = ConnectionTrace.Step.VIEW_RECORD_ENCRYPT;
            try {
                for (int offset = 0; offset < source.length;) {
                    failedStep = ConnectionTrace.Step.VIEW_RECORD_ENCRYPT;
                    // Each record holds at most 65519 plaintext bytes, so the plaintext plus the
                    // 16-byte tag fits in MAX_RECORD. For example, a 100000-byte packet becomes
                    // 100004 source bytes, sent as records of 65519 and 34485 plaintext bytes.
                    int plainLength = Math.min(MAX_RECORD - 16, source.length - offset);
                    byte[] encrypted = new byte[plainLength + sender.getMACLength()];
                    int encryptedLength = sender.encryptWithAd(
                            null,
                            source,
                            offset,
                            encrypted,
                            0,
                            plainLength);
                    // failedStep records which stage was running so the traced failure names
                    // encrypt or write.
                    failedStep = ConnectionTrace.Step.VIEW_RECORD_WRITE;
                    writeRecord(output, Arrays.copyOf(
                            encrypted,
                            encryptedLength));
                    offset += plainLength;
                }
            } catch (Exception e) {
                // A half-sent packet would leave the peer's framing and the cipher nonces out of
                // step, so the connection is abandoned.
                close();
                throw ConnectionTrace.safeFailure(failedStep, e);
            }
        }
    }

    /**
     * The length prefix is itself read through the decrypted stream. It must be at least 1 and at
     * most both the caller's maxPacket and MAX_PACKET.
     */
    public byte[] readPacket(int maxPacket) throws IOException {
        byte[] lengthBytes = receiveExact(4);
        int length = new DataInputStream(
                new ByteArrayInputStream(lengthBytes)).readInt();
        if (length < 1 || length > maxPacket || length > MAX_PACKET) {
            throw ConnectionTrace.safeFailure(
                    ConnectionTrace.Step.VIEW_PACKET_LENGTH,
                    new IOException());
        }
        return receiveExact(length);
    }

    private byte[] receiveExact(int length) throws IOException {
        byte[] result = new byte[length];
        int written = 0;
        ConnectionTrace.Step failedStep = ConnectionTrace.Step.VIEW_RECORD_READ;
        try {
            while (written < length) {
                // Fetches and decrypts a new record only once the buffered plaintext is used up.
                // Leftover bytes stay buffered for the next call.
                if (cursor == pending.length) {
                    failedStep = ConnectionTrace.Step.VIEW_RECORD_READ;
                    byte[] record = readRecord(input);
                    // This buffer is sized to the ciphertext, while the decrypted length is the
                    // record length minus the tag.
                    byte[] plaintext = new byte[record.length];
                    failedStep = ConnectionTrace.Step.VIEW_RECORD_DECRYPT;
                    int plaintextLength = receiver.decryptWithAd(
                            null,
                            record,
                            0,
                            plaintext,
                            0,
                            record.length);
                    // A record that decrypts to nothing is rejected. sendPacket never produces
                    // one, since each chunk holds at least 1 byte.
                    if (plaintextLength < 1) {
                        throw new IOException("Empty direct record.");
                    }
                    pending = Arrays.copyOf(plaintext, plaintextLength);
                    cursor = 0;
                }
                // Copies as much as both the request and the buffer allow. For example, reading a
                // 4-byte length from a fresh 65519-byte record copies 4 bytes and leaves cursor at
                // 4.
                int copy = Math.min(length - written, pending.length - cursor);
                System.arraycopy(pending, cursor, result, written, copy);
                written += copy;
                cursor += copy;
            }
            return result;
        } catch (Exception exception) {
            close();
            throw ConnectionTrace.safeFailure(failedStep, exception);
        }
    }

    private static byte[] readRecord(DataInputStream input) throws IOException {
        // readFully below blocks until the whole body arrives, or throws if the stream ends first.
        int length = input.readInt();
        if (length < 1 || length > MAX_RECORD) {
            throw new IOException("Direct record length invalid.");
        }
        byte[] record = new byte[length];
        input.readFully(record);
        return record;
    }

    private static void writeRecord(DataOutputStream output, byte[] record)
            throws IOException {
        if (record.length < 1 || record.length > MAX_RECORD) {
            throw new IOException("Direct record length invalid.");
        }
        output.writeInt(record.length);
        output.write(record);
        // Each record is flushed on its own, so handshake messages are not held in a buffer while
        // the peer waits for them.
        output.flush();
    }

    private static void requireValid(BooleanSupplier active) throws IOException {
        if (!active.getAsBoolean()) {
            throw new IOException("Direct route expired.");
        }
    }

    @Override
    public void close() {
        // Closing the socket also ends its streams. Errors are ignored, so repeated close calls
        // are harmless.
        try { raw.close(); } catch (IOException ignored) {}
    }

    @Override
    public String toString() {
        // Returns a fixed string, so logging the object reveals no socket or cipher details.
        return "IndependentNoiseSocket(**redacted**)";
    }
}
