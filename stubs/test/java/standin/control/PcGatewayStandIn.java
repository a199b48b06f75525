// Stand-in for the PC side of Overview Control: the gateway program a Windows PC runs for one
// route. It listens on two loopback ports (main and input), takes the Noise NNpsk0 handshake and
// selector proof the phone makes for the route's lanes, pushes its name, video settings, input
// backend and stream, sends JPEG previews and, once asked for control, an H.264 stream (Annex B,
// encoded by jcodec, SPS/PPS on every key frame), answers pings, settings and backend requests,
// and applies every input command by printing it. It never calls the app's classes.
package standin.control;

import com.southernstorm.noise.protocol.CipherState;
import com.southernstorm.noise.protocol.CipherStatePair;
import com.southernstorm.noise.protocol.HandshakeState;
import com.southernstorm.noise.protocol.SymmetricState;

import java.awt.image.BufferedImage;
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
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.json.JSONObject;

/**
 * Serves the phone two loopback TCP lanes: start opens the main and input listeners, and each
 * accepted socket gets a daemon thread that runs handshake, then runMain or runInput. The
 * handshake checks a plaintext selector built from the route's context hash and lane number, keys
 * a Noise responder with an HMAC of the credential over that suffix, and wants the selector again
 * inside the encrypted Channel. Mode, stream id, settings and backend revision are shared under
 * this object's lock, so input commands apply only to the current control stream, epoch and
 * revision.
 */
public final class PcGatewayStandIn implements AutoCloseable {
    private static final int MAX_RECORD = 65535;
    private static final int INPUT_WIDTH = 1920;
    private static final int INPUT_HEIGHT = 1080;
    private static final int PREVIEW_WIDTH = 320;
    private static final int PREVIEW_HEIGHT = 180;

    private final byte[] credential;
    private final byte[] contextHash;
    private final String name;
    private final Consumer<String> log;
    private final List<AutoCloseable> open = new CopyOnWriteArrayList<>();
    private ServerSocket mainServer;
    private ServerSocket inputServer;

    // The PC's state, guarded by this object.
    private final String runtimeEpoch = UUID.randomUUID().toString();
    private long revision = 1;
    private String backend = "software";
    private JSONObject settings = new JSONObject()
            .put("resolution", "720p").put("targetFps", 30).put("bitrateKbps", 4000).put("previewFps", 1);
    private String streamId = "";
    private String mode = "preview";
    private int streams;
    private long frameSequence;
    private boolean keyFrameWanted = true;
    private H264Encoder encoder;
    private int frameCount;

    /**
     * routeValues: memberId, clientSessionId, managerSessionId, clientLeaseId, managerLeaseId,
     * clientSlot, managerSlot, routeEpoch, generation (what House hands both sides for the route).
     */
    public PcGatewayStandIn(String credential, List<String> routeValues, String name, Consumer<String> log)
            throws Exception {
        this.credential = Base64.getUrlDecoder().decode(credential);
        String context = "overhouse-overview-independent-control/v1\n"
                + String.join("\n", routeValues) + "\nmanager-to-client";
        this.contextHash = MessageDigest.getInstance("SHA-256").digest(context.getBytes(StandardCharsets.US_ASCII));
        this.name = name;
        this.log = log;
    }

    public PcGatewayStandIn start(int mainPort, int inputPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mainServer = new ServerSocket(mainPort, 8, loopback);
        inputServer = new ServerSocket(inputPort, 8, loopback);
        open.add(mainServer);
        open.add(inputServer);
        accept(mainServer, 1);
        accept(inputServer, 2);
        log.accept("gateway main=127.0.0.1:" + mainPort() + " input=127.0.0.1:" + inputPort());
        return this;
    }

    public int mainPort() {
        return mainServer.getLocalPort();
    }

    public int inputPort() {
        return inputServer.getLocalPort();
    }

    @Override
    public void close() {
        for (AutoCloseable item : open) {
            try { item.close(); } catch (Exception ignored) {}
        }
    }

    private void accept(ServerSocket server, int lane) {
        thread(() -> {
            while (!server.isClosed()) {
                Socket socket;
                try { socket = server.accept(); } catch (IOException closed) { return; }
                open.add(socket);
                thread(() -> serve(socket, lane));
            }
        });
    }

    private void serve(Socket socket, int lane) {
        String label = lane == 1 ? "main" : "input";
        try (socket) {
            Channel channel = handshake(socket, lane);
            log.accept(label + " lane authenticated");
            if (lane == 1) runMain(channel); else runInput(channel);
        } catch (Exception failure) {
            log.accept(label + " lane refused or failed: " + failure);
        } finally {
            log.accept(label + " lane closed");
        }
    }

    // Responder side of Noise_NNpsk0_25519_ChaChaPoly_SHA256, keyed for this route and lane.
    private Channel handshake(Socket socket, int lane) throws Exception {
        socket.setSoTimeout(5_000);
        DataInputStream input = new DataInputStream(socket.getInputStream());
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        byte[] suffix = concat(contextHash, new byte[] {(byte) lane});
        byte[] selector = concat("OVIC".getBytes(StandardCharsets.US_ASCII), new byte[] {1}, suffix);
        if (!Arrays.equals(readRecord(input), selector)) throw new IOException("unknown selector");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(credential, "HmacSHA256"));
        byte[] psk = mac.doFinal(concat("overhouse-overview-lane/v1\0".getBytes(StandardCharsets.US_ASCII), suffix));
        byte[] prologue = concat("overhouse-overview-noise/v1\0".getBytes(StandardCharsets.US_ASCII), suffix);
        HandshakeState handshake = new HandshakeState(
                "NoisePSK_NN_25519_ChaChaPoly_SHA256",
                new SymmetricState("Noise_NNpsk0_25519_ChaChaPoly_SHA256", "ChaChaPoly", "SHA256"),
                HandshakeState.RESPONDER);
        handshake.setPreSharedKey(psk, 0, psk.length);
        handshake.setPrologue(prologue, 0, prologue.length);
        handshake.start();
        byte[] first = readRecord(input);
        // A wrong credential gives another psk, so the tag of message 1 fails here.
        handshake.readMessage(first, 0, first.length, new byte[MAX_RECORD], 0);
        byte[] second = new byte[MAX_RECORD];
        int length = handshake.writeMessage(second, 0, null, 0, 0);
        writeRecord(output, Arrays.copyOf(second, length));
        Channel channel = new Channel(input, output, handshake.split());
        // The phone proves the lane by sending the selector encrypted; the PC echoes it.
        if (!Arrays.equals(channel.read(), selector)) throw new IOException("proof rejected");
        channel.send(selector);
        socket.setSoTimeout(0);
        return channel;
    }

    private void runMain(Channel main) throws Exception {
        main.send(json(new JSONObject().put("type", "peer.info").put("name", name).put("platform", "windows")));
        synchronized (this) {
            main.send(json(new JSONObject().put("type", "stream.settings").put("settings", settings)));
            main.send(json(new JSONObject().put("type", "input.backend.state").put("state", backendState("state", null))));
            reset(main, "preview");
        }
        Thread sender = thread(() -> sendFrames(main));
        try {
            while (true) {
                JSONObject message = new JSONObject(new String(main.read(), StandardCharsets.UTF_8).substring(5));
                String type = message.getString("type");
                synchronized (this) {
                    switch (type) {
                        case "stream.mode" -> {
                            log.accept("stream.mode " + message.getString("mode") + " " + message.getString("codec"));
                            reset(main, message.getString("mode"));
                        }
                        case "stream.keyframe" -> keyFrameWanted = true;
                        case "stream.configure" -> {
                            settings = message.getJSONObject("settings");
                            log.accept("stream.configure " + settings);
                            keyFrameWanted = true;
                            main.send(json(new JSONObject().put("type", "stream.configured")
                                    .put("requestId", message.getString("requestId"))
                                    .put("status", "applied").put("code", "").put("settings", settings)));
                        }
                        case "stream.settings.get" ->
                            main.send(json(new JSONObject().put("type", "stream.settings").put("settings", settings)));
                        case "input.backend.set", "input.backend.get" -> main.send(json(new JSONObject()
                                .put("type", "input.backend.state")
                                .put("state", backendRequest(message.getJSONObject("request")))));
                        case "frame.ack", "pong" -> { }
                        default -> throw new IOException("unknown event " + type);
                    }
                }
            }
        } finally {
            sender.interrupt();
        }
    }

    // A set switches the backend when it names the current epoch and revision; a get reports.
    private JSONObject backendRequest(JSONObject request) throws Exception {
        String code = null;
        if (request.has("backend")) {
            if (!request.getString("runtimeEpoch").equals(runtimeEpoch) || request.getLong("revision") != revision) {
                code = "backend_revision_changed";
            } else if (!List.of("software", "umdf").contains(request.getString("backend"))) {
                code = "backend_unavailable";
            } else {
                backend = request.getString("backend");
                revision++;
                log.accept("input backend " + backend);
            }
        }
        JSONObject state = backendState(code == null ? "ok" : "error", code)
                .put("requestId", request.getString("requestId"))
                .put("requestSeq", request.getLong("requestSeq"));
        return state;
    }

    private JSONObject backendState(String status, String code) throws Exception {
        JSONObject state = new JSONObject().put("status", status).put("runtimeEpoch", runtimeEpoch)
                .put("revision", revision).put("backend", backend).put("phase", "ready")
                .put("availability", new JSONObject().put("software", "ready").put("umdf", "ready"))
                .put("error", "");
        return code == null ? state : state.put("code", code);
    }

    private void reset(Channel main, String nextMode) throws Exception {
        mode = nextMode;
        streamId = nextMode + "-" + (++streams);
        frameSequence = 0;
        keyFrameWanted = true;
        main.send(json(new JSONObject().put("type", "stream.reset").put("mode", mode).put("streamId", streamId)));
    }

    // Previews at previewFps, control video at 10 fps, and a ping every 5 s.
    private void sendFrames(Channel main) {
        long lastPing = System.nanoTime();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                long delay;
                synchronized (this) {
                    if (mode.equals("control")) {
                        sendVideo(main);
                        delay = 100;
                    } else {
                        sendPreview(main);
                        delay = 1000 / settings.getInt("previewFps");
                    }
                    if (System.nanoTime() - lastPing > 5_000_000_000L) {
                        lastPing = System.nanoTime();
                        main.send(json(new JSONObject().put("type", "ping").put("sequence", lastPing / 1_000_000)));
                    }
                }
                Thread.sleep(delay);
            }
        } catch (Exception stopped) {
            // The lane has closed.
        }
    }

    private void sendPreview(Channel main) throws Exception {
        BufferedImage image = new BufferedImage(PREVIEW_WIDTH, PREVIEW_HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < PREVIEW_HEIGHT; y++) {
            for (int x = 0; x < PREVIEW_WIDTH; x++) image.setRGB(x, y, (x * 255 / PREVIEW_WIDTH) << 16 | (y * 255 / PREVIEW_HEIGHT) << 8 | 0x40);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", jpeg);
        main.send(frame("jpeg", PREVIEW_WIDTH, PREVIEW_HEIGHT, true, jpeg.toByteArray()));
    }

    // The encoded size is half the chosen resolution, which keeps the stand-in light.
    private void sendVideo(Channel main) throws Exception {
        boolean full = settings.getString("resolution").equals("1080p");
        int width = full ? 960 : 640;
        int height = full ? 544 : 368;
        if (encoder == null || keyFrameWanted) encoder = H264Encoder.createH264Encoder();
        Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
        byte[] luma = picture.getPlaneData(0);
        // A bar moving across the screen, so consecutive frames differ.
        int bar = (frameCount++ * 8) % width;
        for (int i = 0; i < luma.length; i++) luma[i] = (byte) (Math.abs(i % width - bar) < 16 ? 100 : -60);
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 2);
        // A fresh encoder starts on an IDR frame with SPS and PPS in front of it.
        VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, buffer);
        keyFrameWanted = false;
        ByteBuffer data = encoded.getData();
        byte[] payload = new byte[data.remaining()];
        data.get(payload);
        main.send(frame("h264", width, height, encoded.isKeyFrame(), payload));
    }

    private byte[] frame(String codec, int width, int height, boolean key, byte[] payload) throws Exception {
        JSONObject header = new JSONObject().put("streamId", streamId).put("mode", mode).put("codec", codec)
                .put("w", width).put("h", height).put("in_w", INPUT_WIDTH).put("in_h", INPUT_HEIGHT)
                .put("kf", key).put("generation", 1).put("sequence", ++frameSequence);
        return concat(("FRAME:" + header + "|").getBytes(StandardCharsets.UTF_8), payload);
    }

    private void runInput(Channel input) throws Exception {
        while (true) {
            JSONObject message = new JSONObject(new String(input.read(), StandardCharsets.UTF_8).substring(5));
            String status;
            synchronized (this) {
                if (message.getString("type").equals("input.release")) {
                    log.accept("release");
                    status = "applied";
                } else if (message.getString("streamId").equals(streamId) && mode.equals("control")
                        && message.getString("runtimeEpoch").equals(runtimeEpoch) && message.getLong("revision") == revision) {
                    String command = message.getString("command");
                    log.accept("apply " + command + text(command));
                    status = "applied";
                } else {
                    status = "discarded";
                }
            }
            input.send(json(new JSONObject().put("type", "input.result").put("streamId", message.getString("streamId"))
                    .put("sequence", message.getLong("sequence")).put("status", status)));
        }
    }

    private static String text(String command) {
        String prefix = "CLIP_PASTE_B64:";
        if (!command.startsWith(prefix)) return "";
        return " (text \"" + new String(Base64.getDecoder().decode(command.substring(prefix.length())), StandardCharsets.UTF_8) + "\")";
    }

    private static byte[] json(JSONObject value) throws Exception {
        return ("JSON:" + value).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] readRecord(DataInputStream input) throws IOException {
        int length = input.readInt();
        if (length < 1 || length > MAX_RECORD) throw new IOException("record length");
        byte[] record = new byte[length];
        input.readFully(record);
        return record;
    }

    private static void writeRecord(DataOutputStream output, byte[] record) throws IOException {
        output.writeInt(record.length);
        output.write(record);
        output.flush();
    }

    private static Thread thread(Runnable body) {
        Thread thread = new Thread(body, "pc-gateway-stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    // Packets (u32 length ‖ body) cut into records of at most 65,519 plaintext bytes each.
    private static final class Channel {
        private final DataInputStream input;
        private final DataOutputStream output;
        private final CipherState sender;
        private final CipherState receiver;
        private byte[] pending = new byte[0];
        private int cursor;

        Channel(DataInputStream input, DataOutputStream output, CipherStatePair pair) {
            this.input = input;
            this.output = output;
            this.sender = pair.getSender();
            this.receiver = pair.getReceiver();
        }

        synchronized void send(byte[] packet) throws IOException {
            byte[] source = concat(ByteBuffer.allocate(4).putInt(packet.length).array(), packet);
            try {
                for (int offset = 0; offset < source.length;) {
                    int plain = Math.min(MAX_RECORD - 16, source.length - offset);
                    byte[] record = new byte[plain + 16];
                    int length = sender.encryptWithAd(null, source, offset, record, 0, plain);
                    writeRecord(output, Arrays.copyOf(record, length));
                    offset += plain;
                }
            } catch (java.security.GeneralSecurityException failure) {
                throw new IOException(failure);
            }
        }

        byte[] read() throws IOException {
            int length = ByteBuffer.wrap(exact(4)).getInt();
            if (length < 1 || length > 16 * 1024 * 1024) throw new IOException("packet length");
            return exact(length);
        }

        private byte[] exact(int length) throws IOException {
            byte[] result = new byte[length];
            for (int written = 0; written < length;) {
                if (cursor == pending.length) {
                    byte[] record = readRecord(input);
                    byte[] plain = new byte[record.length];
                    try {
                        pending = Arrays.copyOf(plain, receiver.decryptWithAd(null, record, 0, plain, 0, record.length));
                    } catch (java.security.GeneralSecurityException failure) {
                        throw new IOException(failure);
                    }
                    cursor = 0;
                }
                int copy = Math.min(length - written, pending.length - cursor);
                System.arraycopy(pending, cursor, result, written, copy);
                written += copy;
                cursor += copy;
            }
            return result;
        }
    }

    /**
     * Start: credential memberId clientSessionId managerSessionId clientLeaseId managerLeaseId
     * clientSlot managerSlot routeEpoch generation mainPort inputPort [name]
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 12) {
            System.err.println("args: credential memberId clientSessionId managerSessionId clientLeaseId"
                    + " managerLeaseId clientSlot managerSlot routeEpoch generation mainPort inputPort [name]");
            System.exit(2);
        }
        List<String> values = new ArrayList<>(Arrays.asList(args).subList(1, 10));
        PcGatewayStandIn gateway = new PcGatewayStandIn(args[0], values, args.length > 12 ? args[12] : "Office", System.out::println);
        gateway.start(Integer.parseInt(args[10]), Integer.parseInt(args[11]));
        Thread.currentThread().join();
    }
}
