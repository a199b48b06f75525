/*
 * Stand-in for the Overview PC peer: the PC program that a phone running Overview Client shares
 * its screen with. It listens on 127.0.0.1 for the phone's main and input lanes, answers the
 * selector, Noise NNpsk0 handshake and authorization with the route values it was started with,
 * prints what the phone streams (video access units, previews, settings, input backend), asks for
 * the stream settings and the input backend, takes the input lease, sends a reset and a few input
 * batches (a click, a text) and prints each result, then changes the stream settings.
 * It never calls the app's classes: it is the other side of the wire.
 */
package standin.overview;

import com.southernstorm.noise.protocol.CipherState;
import com.southernstorm.noise.protocol.CipherStatePair;
import com.southernstorm.noise.protocol.HandshakeState;
import com.southernstorm.noise.protocol.SymmetricState;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * start runs two daemon threads that each accept one lane, check its clear selector, derive the
 * pre-shared key, run the responder handshake and echo the authorization. The main thread then
 * drives a scripted exchange from what it reads, and the input thread reacts to '|'-terminated
 * results. Every printed line is also stored, so await can wait for it.
 */
public final class OverviewPcPeer implements AutoCloseable {
    private final String sessionId;
    private final long generation;
    private final String connectionAuth;
    private final ServerSocket mainServer;
    private final ServerSocket inputServer;
    private final List<String> lines = new ArrayList<>();
    private final String pcSession = "pc-" + UUID.randomUUID().toString().substring(0, 8);
    private volatile Lane main;
    private volatile Lane input;
    private volatile boolean closed;
    private String settingsEpoch;
    private int settingsSeq;
    private long backendSeq;
    private long stateRevision;
    private long batchSeq;

    public OverviewPcPeer(String sessionId, long generation, String connectionAuth, int mainPort,
            int inputPort) throws IOException {
        this.sessionId = sessionId;
        this.generation = generation;
        this.connectionAuth = connectionAuth;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mainServer = new ServerSocket(mainPort, 4, loopback);
        inputServer = new ServerSocket(inputPort, 4, loopback);
    }

    public int mainPort() {
        return mainServer.getLocalPort();
    }

    public int inputPort() {
        return inputServer.getLocalPort();
    }

    /** Accepts the phone's lanes and plays the PC's part on its own threads. */
    public OverviewPcPeer start() {
        thread("main", () -> {
            main = accept(mainServer, "main");
            print("main lane authorized");
            main.send(packet("CONFIG_GET", new JSONObject().put("requestId", uuid()).put("requestSeq", ++settingsSeq)));
            main.send(packet("INPUT_BACKEND_GET", new JSONObject().put("requestId", uuid()).put("requestSeq", ++backendSeq)));
            while (!closed) onMain(main.readPacket());
        });
        thread("input", () -> {
            input = accept(inputServer, "input");
            print("input lane authorized");
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (!closed) {
                int value = input.readByte();
                if (value != '|') {
                    message.write(value);
                } else if (message.size() > 0) {
                    onResult(new JSONObject(message.toString(StandardCharsets.UTF_8.name())));
                    message.reset();
                }
            }
        });
        return this;
    }

    /** Waits until a printed line matches; what the peer saw is the test's evidence. */
    public boolean await(Predicate<String> wanted, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lines) {
            while (lines.stream().noneMatch(wanted)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                lines.wait(left);
            }
            return true;
        }
    }

    private void onMain(byte[] body) throws Exception {
        int colon = indexOf(body, (byte) ':');
        String head = new String(body, 0, colon, StandardCharsets.US_ASCII);
        if (head.equals("VID") || head.equals("IMG")) {
            int bar = indexOf(body, (byte) '|');
            JSONObject header = new JSONObject(new String(body, colon + 1, bar - colon - 1, StandardCharsets.UTF_8));
            int size = body.length - bar - 1;
            if (head.equals("VID")) {
                print("video " + size + " bytes key=" + header.getBoolean("kf") + " encoder=" + header.getString("encoder"));
            } else {
                print("preview " + header.getInt("w") + "x" + header.getInt("h") + " " + size + " bytes");
            }
            return;
        }
        String value = new String(body, colon + 1, body.length - colon - 1, StandardCharsets.UTF_8);
        print(head + " " + value);
        JSONObject json = new JSONObject(value);
        if (head.equals("CONFIG_STATE")) {
            boolean first = settingsEpoch == null;
            settingsEpoch = json.getString("runtimeEpoch");
            // One change once the settings are known: 720p at 30 fps.
            if (first) {
                main.send(packet("CONFIG_SET", new JSONObject().put("requestId", uuid())
                        .put("requestSeq", ++settingsSeq).put("runtimeEpoch", settingsEpoch)
                        .put("changes", new JSONObject().put("resolution", "720p").put("targetFps", 30))));
            }
        } else if (head.equals("INPUT_BACKEND_STATE") && stateRevision == 0 && json.getString("phase").equals("ready")) {
            takeLease(json.getString("runtimeEpoch"), json.getLong("revision"));
        } else if (head.equals("INPUT_STATE_RESULT") && json.getBoolean("accepted") && json.getLong("revision") == 1) {
            sendBatch("WINDOW_RESET", "", "");
        }
    }

    /** The input lease lasts 10 s on the phone, so the state is sent again every 5 s. */
    private void takeLease(String backendEpoch, long backendRevision) {
        thread("lease", () -> {
            while (!closed) {
                main.send(packet("INPUT_STATE", new JSONObject().put("sid", pcSession)
                        .put("revision", ++stateRevision).put("individual", "window-1").put("multi", "")
                        .put("multiDisplay", JSONObject.NULL).put("backendEpoch", backendEpoch)
                        .put("backendRevision", backendRevision)));
                Thread.sleep(5_000L);
            }
        });
    }

    private void onResult(JSONObject result) throws Exception {
        print("input result " + result.getLong("seq") + " " + result.getString("outcome"));
        if (result.getLong("seq") == 1 && result.getString("outcome").equals("applied")) {
            // A click at (120, 240), then a text.
            sendBatch("WINDOW_INPUT", "window-1", "\"MOV:120,240\",\"BTN:LD\",\"BTN:LU\"");
            sendBatch("WINDOW_INPUT", "window-1", "\"TEXT:안녕 PC\"");
        }
    }

    private void sendBatch(String kind, String epoch, String commands) throws Exception {
        String batch = "{\"sid\":\"" + pcSession + "\",\"seq\":" + ++batchSeq + ",\"kind\":\"" + kind
                + "\",\"epoch\":\"" + epoch + "\",\"commands\":[" + commands + "]}|";
        print("input batch " + batchSeq + " " + kind + " [" + commands + "]");
        // The input lane may still be finishing its authorization on the other thread.
        while (input == null) Thread.sleep(10L);
        input.send(batch.getBytes(StandardCharsets.UTF_8));
    }

    /** Selector in clear, Noise NNpsk0 as responder, then the authorization echoed back. */
    private Lane accept(ServerSocket server, String lane) throws Exception {
        Socket socket = server.accept();
        socket.setTcpNoDelay(true);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        byte[] selector = readRecord(in);
        String expected = "{\"clientSessionId\":" + JSONObject.quote(sessionId) + ",\"generation\":" + generation
                + ",\"lane\":\"" + lane + "\",\"schema\":\"overview.direct-noise/v1\"}";
        if (!Arrays.equals(selector, expected.getBytes(StandardCharsets.US_ASCII))) {
            socket.close();
            throw new IOException("unexpected selector " + new String(selector, StandardCharsets.US_ASCII));
        }
        ByteArrayOutputStream prologue = new ByteArrayOutputStream();
        prologue.write("OverView Direct Protocol v1\n".getBytes(StandardCharsets.US_ASCII));
        prologue.write(selector);
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec("OverView Direct Noise v1".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The key is HKDF-SHA256 cut to one block: extract with the fixed label as salt over the
        // trimmed authorization, then expand over the prologue with counter byte 1, giving 32
        // bytes.
        byte[] prk = hmac.doFinal(connectionAuth.trim().getBytes(StandardCharsets.UTF_8));
        hmac.init(new SecretKeySpec(prk, "HmacSHA256"));
        hmac.update(prologue.toByteArray());
        hmac.update((byte) 1);
        byte[] psk = hmac.doFinal();
        HandshakeState handshake = new HandshakeState("NoisePSK_NN_25519_ChaChaPoly_SHA256",
                new SymmetricState("Noise_NNpsk0_25519_ChaChaPoly_SHA256", "ChaChaPoly", "SHA256"),
                HandshakeState.RESPONDER);
        handshake.setPreSharedKey(psk, 0, psk.length);
        handshake.setPrologue(prologue.toByteArray(), 0, prologue.size());
        handshake.start();
        byte[] first = readRecord(in);
        // The first message's payload goes into a scratch buffer and is not read.
        handshake.readMessage(first, 0, first.length, new byte[first.length], 0);
        byte[] reply = new byte[256];
        int written = handshake.writeMessage(reply, 0, null, 0, 0);
        writeRecord(out, Arrays.copyOf(reply, written));
        CipherStatePair pair = handshake.split();
        Lane channel = new Lane(socket, in, out, pair.getSender(), pair.getReceiver());
        int length = ByteBuffer.wrap(channel.readExact(4)).getInt();
        byte[] auth = channel.readExact(length);
        JSONObject packet = new JSONObject(new String(auth, StandardCharsets.UTF_8));
        boolean matches = packet.getString("clientSessionId").equals(sessionId)
                && packet.getLong("generation") == generation && packet.getString("lane").equals(lane)
                && MessageDigest.isEqual(packet.getString("connectionAuth").getBytes(StandardCharsets.UTF_8),
                        connectionAuth.trim().getBytes(StandardCharsets.UTF_8));
        if (!matches) {
            socket.close();
            throw new IOException("authorization refused on " + lane);
        }
        channel.send(ByteBuffer.allocate(4 + auth.length).putInt(auth.length).put(auth).array());
        return channel;
    }

    private static byte[] packet(String head, JSONObject value) {
        byte[] body = (head + ":" + value).getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
    }

    private static byte[] readRecord(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 1 || length > 65_535) throw new IOException("bad record length");
        byte[] record = new byte[length];
        in.readFully(record);
        return record;
    }

    private static void writeRecord(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private static int indexOf(byte[] bytes, byte value) {
        for (int index = 0; index < bytes.length; index++) if (bytes[index] == value) return index;
        throw new IllegalArgumentException("separator missing");
    }

    private static String uuid() {
        return UUID.randomUUID().toString();
    }

    private void print(String line) {
        System.out.println("[pc-peer] " + line);
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    private void thread(String name, Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception failure) {
                if (!closed) print(name + " ended: " + failure);
            }
        }, "pc-peer-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        mainServer.close();
        inputServer.close();
        if (main != null) main.socket.close();
        if (input != null) input.socket.close();
    }

    /** One encrypted lane: records of ChaChaPoly ciphertext, read as a byte stream. */
    private static final class Lane {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final CipherState sender;
        final CipherState receiver;
        byte[] pending = new byte[0];
        int offset;

        Lane(Socket socket, DataInputStream in, DataOutputStream out, CipherState sender, CipherState receiver) {
            this.socket = socket;
            this.in = in;
            this.out = out;
            this.sender = sender;
            this.receiver = receiver;
        }

        synchronized void send(byte[] plaintext) throws Exception {
            for (int start = 0; start < plaintext.length; start += 65_519) {
                int length = Math.min(65_519, plaintext.length - start);
                byte[] record = new byte[length + 16];
                int written = sender.encryptWithAd(null, plaintext, start, record, 0, length);
                writeRecord(out, Arrays.copyOf(record, written));
            }
        }

        int readByte() throws Exception {
            while (offset >= pending.length) {
                byte[] record = readRecord(in);
                byte[] plain = new byte[record.length];
                int count = receiver.decryptWithAd(null, record, 0, plain, 0, record.length);
                pending = Arrays.copyOf(plain, count);
                offset = 0;
            }
            return pending[offset++] & 0xff;
        }

        byte[] readExact(int length) throws Exception {
            byte[] bytes = new byte[length];
            for (int index = 0; index < length; index++) bytes[index] = (byte) readByte();
            return bytes;
        }

        byte[] readPacket() throws Exception {
            int length = ByteBuffer.wrap(readExact(4)).getInt();
            return readExact(length);
        }
    }

    /**
     * java standin.overview.OverviewPcPeer <clientSessionId> <generation> <connectionAuth>
     * [mainPort inputPort]; the ports default to the manual-mode 18443 and 18446.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 && args.length != 5) {
            System.err.println("usage: OverviewPcPeer <clientSessionId> <generation> <connectionAuth> [mainPort inputPort]");
            System.exit(2);
        }
        OverviewPcPeer peer = new OverviewPcPeer(args[0], Long.parseLong(args[1]), args[2],
                args.length == 5 ? Integer.parseInt(args[3]) : 18_443,
                args.length == 5 ? Integer.parseInt(args[4]) : 18_446);
        System.out.println("[pc-peer] listening on 127.0.0.1 main " + peer.mainPort() + " input " + peer.inputPort());
        peer.start();
        Thread.currentThread().join();
    }
}
