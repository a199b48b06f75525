package com.dalratec.overmobile.client.internal;

import android.util.Log;

import com.dalratec.overmobile.runtime.GatewayEndpoint;
import com.dalratec.overmobile.runtime.HouseServerTime;
import com.dalratec.overmobile.runtime.OverviewClientRoute;
import com.dalratec.overmobile.runtime.OverviewConnectionDialer;

import java.io.EOFException;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONObject;

/**
 * One route's connection to its PC: owns the main lane (video, previews, settings and input
 * authority) and the input lane (batches applied through the accessibility service and the remote
 * keyboard). It dials on its own thread and closes itself on the first failure.
 */
final class MobileClientConnection implements AutoCloseable {
    interface ChannelAttempt {
        DirectChannel connect() throws Exception;

        void cancel();
    }

    interface Listener {
        void onInputLaneChanged(long epoch, boolean connected);

        void onInputApply(InputApplyProtocol.Batch batch, long epoch);

        void onReadFailure(String lane, String reason);
    }

    /** What the capture service hears from a connection. */
    interface Events {
        void onConnected(MobileClientConnection connection);

        void onClosed(MobileClientConnection connection, boolean failed);
    }

    final OverviewClientRoute route;
    private final ScreenCapturePipeline pipeline;
    private final Events events;
    private final ClientFailureTrace trace;
    private final Object dispatchLock = new Object();
    private final Object sendLock = new Object();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(work -> {
        Thread thread = new Thread(work, "overmobile-client-tick");
        thread.setDaemon(true);
        return thread;
    });
    private volatile int captureWidth;
    private volatile int captureHeight;
    private volatile OverviewConnectionDialer.Connection dial;
    private volatile DirectChannel main;
    private volatile MobileClientInputLane lane;
    private DesktopInputAuthority authority;
    private MobileStreamSettings settings;
    private String connectionAuth;

    private final ScreenCapturePipeline.VideoListener video = new ScreenCapturePipeline.VideoListener() {
        @Override public void onAccessUnit(byte[] bytes, boolean keyFrame, long capturedAtEpochMillis,
                String encoderName) {
            sendMedia("VID", json("kf", keyFrame, "ts", capturedAtEpochMillis, "encoder", encoderName), bytes);
        }

        @Override public void onIdle(long capturedAtEpochMillis) {
            send("VIDEO_IDLE", json("ts", capturedAtEpochMillis));
        }

        @Override public void onError(String reason) {
            send("VIDEO_ERROR", json("reason", reason));
        }
    };

    private final Listener laneListener = new Listener() {
        @Override public void onInputLaneChanged(long epoch, boolean connected) {
            // Readiness follows from the reset result; nothing else hangs on the lane's state.
        }

        /** Runs under dispatchLock on the input reader thread. */
        @Override public void onInputApply(InputApplyProtocol.Batch batch, long epoch) {
            MobileClientInputLane current = lane;
            if (!authority.allows(batch)) {
                current.result(batch, epoch, "discarded");
                return;
            }
            boolean applied = true;
            for (InputApplyProtocol.Command command : batch.commands) {
                boolean keyboard = "KBD".equals(command.head) || "TEXT".equals(command.head)
                        || "CLIP_PASTE_B64".equals(command.head);
                applied &= keyboard
                        ? RemoteKeyboardService.apply(command)
                        : RemoteInputAccessibilityService.apply(command);
            }
            current.result(batch, epoch, applied ? "applied" : "failed");
        }

        @Override public void onReadFailure(String laneName, String reason) {
            Log.w("OverviewClient", laneName + " lane read failed: " + reason);
        }
    };

    private final DesktopInputAuthority.Listener authorityListener = new DesktopInputAuthority.Listener() {
        @Override public void send(String type, JSONObject body) {
            MobileClientConnection.this.send(type, body);
        }

        @Override public void ownerChanged(String sessionId, boolean gained, boolean leased) {
            syncLane();
        }

        @Override public void retryRequested(String sessionId, long requestSeq) {
            lane.requestRetry(sessionId, requestSeq);
        }
    };

    MobileClientConnection(OverviewClientRoute route, ScreenCapturePipeline pipeline, int captureWidth,
            int captureHeight, Events events) {
        this.route = route;
        this.pipeline = pipeline;
        this.captureWidth = captureWidth;
        this.captureHeight = captureHeight;
        this.events = events;
        this.trace = new ClientFailureTrace("route " + route.getId());
    }

    void start() {
        Thread thread = new Thread(this::run, "overmobile-client-main");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        try {
            connectionAuth = route.getConnectionAuthSource().issue().getValue();
            dial = OverviewConnectionDialer.connect(route, () -> !closed.get(), sockets::add);
            if (closed.get()) throw new EOFException("Connection closed while dialing.");
            GatewayEndpoint mainEndpoint = dial.getEndpoints().getMainEndpoint();
            main = DirectNoiseSocket.connectedAttempt(dial.getMain(), mainEndpoint.getHost(),
                    mainEndpoint.getPort(), route.getClientSessionId(), route.getGeneration(),
                    connectionAuth, "main", expiry(), HouseServerTime::nowMillis).connect();
            DirectChannel input = inputAttempt(dial.getInput(), () -> !closed.get()).connect();
            synchronized (dispatchLock) {
                authority = new DesktopInputAuthority(UUID.randomUUID().toString(),
                        RemoteInputAccessibilityService::isAvailable, MobileClientConnection::now,
                        authorityListener);
                settings = new MobileStreamSettings(state -> send("CONFIG_STATE", state));
                lane = new MobileClientInputLane(
                        current -> inputAttempt(new Socket(), current),
                        laneListener,
                        snapshot -> send("INPUT_RECOVERY", snapshot),
                        () -> close(true),
                        trace,
                        dispatchLock,
                        ack -> {
                            // Render acknowledgements carry nothing the phone acts on.
                        });
            }
            send("CONFIG_CAPABILITIES", MobileStreamSettings.capabilities());
            send("CONFIG_STATE", settings.snapshot());
            send("SIZE", json("w", captureWidth, "h", captureHeight));
            synchronized (dispatchLock) {
                authority.publish();
            }
            lane.start(input);
            pipeline.setVideo(this, profile(settings.current()), video);
            // Lease expiry and permission changes are applied even while the PC is silent.
            ticker.scheduleWithFixedDelay(() -> {
                synchronized (dispatchLock) {
                    authority.tick();
                    syncLane();
                }
            }, 500L, 500L, TimeUnit.MILLISECONDS);
            if (closed.get()) return;
            events.onConnected(this);
            while (!closed.get()) {
                ClientProtocol.Command command = ClientProtocol.read(main);
                if (command == null) throw new EOFException("Main lane closed.");
                dispatch(command);
            }
        } catch (Exception failure) {
            if (!closed.get()) Log.w("OverviewClient", "route " + route.getId() + " failed: "
                    + failure.getClass().getSimpleName());
            close(true);
        }
    }

    private void dispatch(ClientProtocol.Command command) {
        synchronized (dispatchLock) {
            if (authority.command(command)) {
                syncLane();
                return;
            }
        }
        if ("CONFIG_GET".equals(command.head) || "CONFIG_SET".equals(command.head)) {
            MobileStreamSettings.Request request = settings.begin(this, command.head, command.value,
                    reply -> send("CONFIG_STATE", reply));
            if (request == null) return;
            // The stream switches first; the settings become applied only if it did.
            pipeline.replaceVideos(
                    Collections.singletonList(new ScreenCapturePipeline.VideoRequest(this,
                            profile(request.settings), video)),
                    () -> settings.isPending(request),
                    ready -> settings.finish(request, ready && settings.commit(request)));
        }
        // Other heads belong to later protocol revisions and are ignored.
    }

    /** Runs under dispatchLock: the lane follows the PC that holds the input lease. */
    private void syncLane() {
        MobileClientInputLane current = lane;
        if (current == null) return;
        current.authority(authority.sessionId(), !authority.activeSessionId().isEmpty(),
                authority.permissionReady());
    }

    private ChannelAttempt inputAttempt(Socket socket, BooleanSupplier current) {
        OverviewConnectionDialer.Connection connection = dial;
        GatewayEndpoint endpoint = connection.getEndpoints().getInputEndpoint();
        ChannelAttempt attempt = DirectNoiseSocket.connectedAttempt(socket, endpoint.getHost(),
                endpoint.getPort(), route.getClientSessionId(), route.getGeneration(), connectionAuth,
                "input", expiry(), HouseServerTime::nowMillis);
        return new ChannelAttempt() {
            @Override public DirectChannel connect() throws Exception {
                // A reconnect dials the same input endpoint, over the shared path if there is one.
                if (!socket.isConnected()) connection.connectInput(socket, current);
                return attempt.connect();
            }

            @Override public void cancel() {
                attempt.cancel();
            }
        };
    }

    private LongSupplier expiry() {
        OverviewConnectionDialer.Connection connection = dial;
        return () -> connection.getValidity().endpointExpiresAt().toEpochMilli();
    }

    private CaptureProfile profile(MobileStreamSettings.Settings applied) {
        MobileStreamProfile profile = applied.profile();
        int[] size = profile.resolveSize(captureWidth, captureHeight);
        return new CaptureProfile(size[0], size[1], profile.fps, profile.bitrateBps);
    }

    void preview(byte[] jpeg, int width, int height, long capturedAtEpochMillis) {
        sendMedia("IMG", json("w", width, "h", height, "ts", capturedAtEpochMillis), jpeg);
    }

    /** The video follows the new screen size at the applied settings. */
    void captureSizeChanged(int width, int height) {
        captureWidth = width;
        captureHeight = height;
        if (lane == null) return;
        send("SIZE", json("w", width, "h", height));
        pipeline.setVideo(this, profile(settings.current()), video);
    }

    private void send(String head, JSONObject value) {
        write(ClientProtocol.message(head, value));
    }

    private void sendMedia(String head, JSONObject header, byte[] payload) {
        write(ClientProtocol.media(head, header, payload));
    }

    private void write(byte[] packet) {
        DirectChannel channel = main;
        if (channel == null || closed.get()) return;
        try {
            synchronized (sendLock) {
                channel.sendAll(packet);
            }
        } catch (Exception failure) {
            close(true);
        }
    }

    private static JSONObject json(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int index = 0; index < pairs.length; index += 2) {
                object.put((String) pairs[index], pairs[index + 1]);
            }
            return object;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Monotonic milliseconds for the input lease. */
    private static long now() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    @Override
    public void close() {
        close(false);
    }

    private void close(boolean failed) {
        if (!closed.compareAndSet(false, true)) return;
        ticker.shutdownNow();
        pipeline.stopVideo(this);
        MobileClientInputLane current = lane;
        if (current != null) current.close();
        synchronized (dispatchLock) {
            if (authority != null) authority.close();
        }
        if (settings != null) settings.disconnect(this);
        DirectChannel channel = main;
        if (channel != null) channel.close();
        OverviewConnectionDialer.Connection connection = dial;
        if (connection != null) connection.close();
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        events.onClosed(this, failed);
    }
}
