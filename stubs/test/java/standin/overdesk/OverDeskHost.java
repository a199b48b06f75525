// Stand-in for the OverDesk host, the PC-side program that a phone reaches directly once House has
// approved its request. It speaks the direct protocol on 127.0.0.1: a control port (Noise NNpsk0
// keyed by the connection authorization; hello with a WebRTC offer, host state with an answer and
// the screen size, heartbeats) and an input port (Noise keyed by the hello's token; one ack per
// event). While a session lasts it streams to the phone's media port UDP datagrams that carry
// only the frame size. Input events are printed and kept; nothing is applied to a real screen.
package standin.overdesk;

import com.southernstorm.noise.protocol.CipherState;
import com.southernstorm.noise.protocol.CipherStatePair;
import com.southernstorm.noise.protocol.HandshakeState;
import com.southernstorm.noise.protocol.SymmetricState;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Each accepted socket runs on its own daemon thread. A control connection does the handshake,
 * reads the hello and replies with the host state, then starts a datagram thread and a ping thread
 * and keeps answering media switches. An input connection is keyed from the inputKey and
 * sessionToken that the latest hello stored, so it must connect after its control hello, and any
 * later hello replaces both values.
 */
public final class OverDeskHost implements Closeable {
    private static final byte[] PROLOGUE = "overhouse-desk-direct/v1".getBytes(StandardCharsets.US_ASCII);

    private final String connectionAuth;
    private final int width;
    private final int height;
    private final ServerSocket control;
    private final ServerSocket input;
    /** Every accepted input event, as the JSON line the phone sent. */
    public final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private volatile byte[] inputKey;
    private volatile String sessionToken;
    private volatile String nextRejection;
    private volatile boolean closed;

    public OverDeskHost(String connectionAuth, int controlPort, int width, int height) throws IOException {
        this.connectionAuth = connectionAuth;
        this.width = width;
        this.height = height;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        control = new ServerSocket(controlPort, 4, loopback);
        input = new ServerSocket(0, 4, loopback);
        daemon(() -> accept(control, true));
        daemon(() -> accept(input, false));
    }

    public int controlPort() {
        return control.getLocalPort();
    }

    /** The next input event is refused with this detail ("input_device_failed" asks for a reconnect). */
    public void rejectNextInput(String detail) {
        nextRejection = detail;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: OverDeskHost <connection-auth> [control-port] [width] [height]");
            System.exit(2);
        }
        OverDeskHost host = new OverDeskHost(args[0],
                args.length > 1 ? Integer.parseInt(args[1]) : 45300,
                args.length > 2 ? Integer.parseInt(args[2]) : 1920,
                args.length > 3 ? Integer.parseInt(args[3]) : 1080);
        System.out.println("OverDesk host on 127.0.0.1:" + host.controlPort() + " (input " + host.input.getLocalPort() + ")");
        Thread.currentThread().join();
    }

    private void accept(ServerSocket server, boolean isControl) {
        while (!closed) {
            try {
                Socket socket = server.accept();
                daemon(() -> {
                    try (Socket s = socket) {
                        if (isControl) control(s); else input(s);
                    } catch (Exception error) {
                        if (!closed) System.out.println("OverDesk host: " + (isControl ? "control" : "input") + " ended: " + error);
                    }
                });
            } catch (IOException error) {
                return;
            }
        }
    }

    private void control(Socket socket) throws Exception {
        Channel channel = Channel.respond(socket, hmac(connectionAuth.getBytes(StandardCharsets.UTF_8), "overhouse-desk-direct-control/v1"));
        JSONObject hello = new JSONObject(channel.readLine());
        if (!"direct_hello".equals(hello.getString("kind"))) throw new IOException("hello expected");
        String sessionId = hello.getString("session_id");
        sessionToken = base64(hmac(connectionAuth.getBytes(StandardCharsets.UTF_8), "overhouse-desk-direct-session/v1\n" + sessionId));
        inputKey = hmac(Base64.getUrlDecoder().decode(hello.getString("input_token")), "overhouse-desk-direct-input/v1");
        System.out.println("OverDesk host: hello from " + hello.getString("controller_code") + " over " + hello.getString("path"));
        channel.writeLine(new JSONObject()
                .put("kind", "direct_host_state")
                .put("media_answer_sdp", answer(hello.getString("offer_sdp")))
                .put("input_allowed", true)
                .put("remote_width", width)
                .put("remote_height", height)
                .put("input_port", input.getLocalPort())
                .put("selected_monitor", 0)
                .put("monitors", new org.json.JSONArray().put(new JSONObject()
                        .put("index", 0).put("left", 0).put("top", 0).put("width", width).put("height", height)
                        .put("label", "Display 1").put("primary", true)))
                .put("control_path", hello.getString("path")));
        int[] mediaPort = {hello.getInt("media_port")};
        daemon(() -> stream(socket, mediaPort));
        daemon(() -> {
            // A ping every 10 s keeps the phone's 50 s silence limit away.
            for (long id = 1; !closed && !socket.isClosed(); id++) {
                try {
                    Thread.sleep(10_000);
                    channel.writeLine(new JSONObject().put("kind", "direct_heartbeat_ping").put("ping_id", id));
                } catch (Exception error) {
                    return;
                }
            }
        });
        while (true) {
            JSONObject message = new JSONObject(channel.readLine());
            if ("direct_switch_shared_media".equals(message.getString("kind"))) {
                channel.writeLine(new JSONObject().put("kind", "direct_command_ack")
                        .put("request_id", message.getLong("request_id"))
                        .put("media_answer_sdp", answer(message.getString("offer_sdp"))));
                // Writing into the shared one-element array sends the running stream thread's
                // datagrams to the new port without restarting it; the ack goes out before the
                // switch.
                mediaPort[0] = message.getInt("shared_media_port");
            }
        }
    }

    private void input(Socket socket) throws Exception {
        Channel channel = Channel.respond(socket, inputKey);
        while (true) {
            JSONObject event = new JSONObject(channel.readLine());
            String rejection = nextRejection;
            nextRejection = null;
            if (rejection == null && !event.getString("session_token").equals(sessionToken)) rejection = "session_invalid";
            System.out.println("OverDesk host: input " + event.getString("type") + " " + (rejection == null ? "applied" : "refused " + rejection));
            if (rejection == null) events.add(event);
            channel.writeLine(new JSONObject().put("kind", "direct_input_ack")
                    .put("event_id", event.getLong("event_id"))
                    .put("accepted", rejection == null)
                    .put("detail", rejection == null ? "" : rejection));
        }
    }

    // The answer mirrors the offer's single video section: the host sends what the phone receives.
    private static String answer(String offer) {
        StringBuilder answer = new StringBuilder();
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("a=candidate:")) continue;
            // Every line except candidates is copied, so any ICE credentials or DTLS fingerprint
            // in the offer come back unchanged, where a WebRTC answerer puts its own; only the
            // direction and the setup role are turned around.
            answer.append(line.replace("a=recvonly", "a=sendonly").replace("a=setup:actpass", "a=setup:active")).append("\r\n");
        }
        return answer.toString();
    }

    // Five "frames" a second to the phone's current media port while the session lasts, each
    // carrying only the frame size.
    private void stream(Socket session, int[] mediaPort) {
        byte[] frame = (width + "x" + height).getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket udp = new DatagramSocket()) {
            while (!closed && !session.isClosed()) {
                udp.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), mediaPort[0]));
                Thread.sleep(200);
            }
        } catch (Exception error) {
            // The session ended.
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        control.close();
        input.close();
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body, "OverDeskHost");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] hmac(byte[] key, String label) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** One Noise connection: 4-byte big-endian record lengths, JSON lines inside the records. */
    private static final class Channel {
        private final DataInputStream in;
        private final DataOutputStream out;
        private final CipherState sender;
        private final CipherState receiver;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        private Channel(Socket socket, CipherStatePair pair) throws IOException {
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            sender = pair.getSender();
            receiver = pair.getReceiver();
        }

        static Channel respond(Socket socket, byte[] psk) throws Exception {
            HandshakeState handshake = new HandshakeState("NoisePSK_NN_25519_ChaChaPoly_SHA256",
                    new SymmetricState("Noise_NNpsk0_25519_ChaChaPoly_SHA256", "ChaChaPoly", "SHA256"),
                    HandshakeState.RESPONDER);
            handshake.setPreSharedKey(psk, 0, psk.length);
            handshake.setPrologue(PROLOGUE, 0, PROLOGUE.length);
            handshake.start();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] first = new byte[in.readInt()];
            in.readFully(first);
            handshake.readMessage(first, 0, first.length, new byte[0], 0);
            byte[] reply = new byte[65535];
            int length = handshake.writeMessage(reply, 0, null, 0, 0);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(length);
            out.write(reply, 0, length);
            out.flush();
            return new Channel(socket, handshake.split());
        }

        String readLine() throws Exception {
            while (true) {
                byte[] buffered = pending.toByteArray();
                for (int i = 0; i < buffered.length; i++) {
                    if (buffered[i] == '\n') {
                        pending.reset();
                        pending.write(buffered, i + 1, buffered.length - i - 1);
                        return new String(buffered, 0, i, StandardCharsets.UTF_8);
                    }
                }
                int size;
                try {
                    size = in.readInt();
                } catch (EOFException end) {
                    throw new EOFException("phone closed the connection");
                }
                byte[] record = new byte[size];
                in.readFully(record);
                byte[] plain = new byte[size];
                pending.write(plain, 0, receiver.decryptWithAd(null, record, 0, plain, 0, size));
            }
        }

        synchronized void writeLine(JSONObject message) throws Exception {
            byte[] line = (message + "\n").getBytes(StandardCharsets.UTF_8);
            for (int offset = 0; offset < line.length; offset += 65519) {
                int size = Math.min(65519, line.length - offset);
                byte[] record = new byte[size + sender.getMACLength()];
                int length = sender.encryptWithAd(null, line, offset, record, 0, size);
                out.writeInt(length);
                out.write(record, 0, length);
            }
            out.flush();
        }
    }
}
