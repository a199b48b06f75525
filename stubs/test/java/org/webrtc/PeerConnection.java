// Stand-in for WebRTC's native media stack: a receive-only peer connection. Its offer holds the
// transceivers' video sections and, once "gathered", one host candidate: a UDP socket on 127.0.0.1.
// After the answer is set it waits on that socket; each datagram "<width>x<height>" from the host
// connects the peer and gives every video track a frame of that size.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private DatagramSocket media;
    private SessionDescription local;
    private IceGatheringState gathering = IceGatheringState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * The media type is ignored, so every transceiver here is video, whereas WebRTC makes an audio
     * one for an audio type.
     */
    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(init.direction);
        transceivers.add(transceiver);
        return transceiver;
    }

    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        StringBuilder offer = new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (int mid = 0; mid < transceivers.size(); mid++) offer.append(' ').append(mid);
        offer.append("\r\n");
        // Each section holds only the first preferred codec, so setCodecPreferences must have run.
        // WebRTC lists every codec without that call, and calls onCreateSuccess later on its
        // signaling thread rather than at once.
        for (int mid = 0; mid < transceivers.size(); mid++) {
            RtpTransceiver transceiver = transceivers.get(mid);
            RtpCapabilities.CodecCapability codec = transceiver.codecs.get(0);
            StringBuilder fmtp = new StringBuilder();
            codec.parameters.forEach((key, value) -> fmtp.append(fmtp.length() == 0 ? "" : ";").append(key).append('=').append(value));
            offer.append("m=video 9 UDP/TLS/RTP/SAVPF ").append(codec.preferredPayloadType).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:desk\r\na=ice-pwd:overdeskstandinpassword\r\n")
                    .append("a=setup:actpass\r\na=mid:").append(mid).append("\r\n")
                    .append(transceiver.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY ? "a=recvonly" : "a=sendrecv").append("\r\n")
                    .append("a=rtcp-mux\r\na=rtpmap:").append(codec.preferredPayloadType).append(' ').append(codec.name).append('/').append(codec.clockRate).append("\r\n")
                    .append("a=fmtp:").append(codec.preferredPayloadType).append(' ').append(fmtp).append("\r\n");
        }
        sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer.toString()));
    }

    /**
     * Gathering happens inside this call: the observer sees GATHERING then COMPLETE at once and
     * gets no onIceCandidate.
     */
    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        local = description;
        sdp.onSetSuccess();
        try {
            media = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        } catch (IOException error) {
            observer.onIceConnectionChange(IceConnectionState.FAILED);
            return;
        }
        gathering = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(gathering);
        local = new SessionDescription(description.type, description.description
                + "a=candidate:1 1 udp 2122260223 127.0.0.1 " + media.getLocalPort() + " typ host\r\n");
        gathering = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(gathering);
    }

    /**
     * The answer is never read and never fails, whereas WebRTC parses it and reports onSetFailure
     * for a bad one.
     */
    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        sdp.onSetSuccess();
        observer.onSignalingChange(SignalingState.STABLE);
        for (RtpTransceiver transceiver : transceivers) observer.onTrack(transceiver);
        DatagramSocket socket = media;
        Thread thread = new Thread(() -> receive(socket), "WebRtcStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[64];
        boolean connected = false;
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException closed) {
                return;
            }
            String[] size = new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).split("x");
            if (!connected) {
                connected = true;
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                observer.onConnectionChange(PeerConnectionState.CONNECTED);
            }
            VideoFrame frame = new VideoFrame(new SizedBuffer(Integer.parseInt(size[0]), Integer.parseInt(size[1])), 0, System.nanoTime());
            for (RtpTransceiver transceiver : transceivers) transceiver.receiver.videoTrack.deliver(frame);
        }
    }

    public List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) receivers.add(transceiver.receiver);
        return receivers;
    }

    public SessionDescription getLocalDescription() {
        return local;
    }

    public IceGatheringState iceGatheringState() {
        return gathering;
    }

    public void dispose() {
        if (media != null) media.close();
    }

    /** A frame with a size and no pixels. */
    private static final class SizedBuffer implements VideoFrame.Buffer {
        private final int width;
        private final int height;

        SizedBuffer(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        /**
         * The buffer has no pixels: toI420 gives null and cropAndScale returns the same buffer,
         * unlike WebRTC's buffers.
         */
        @Override public VideoFrame.I420Buffer toI420() { return null; }
        @Override public void retain() { }
        @Override public void release() { }
        @Override public VideoFrame.Buffer cropAndScale(int x, int y, int w, int h, int sw, int sh) { return this; }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;

        public RTCConfiguration(List<?> iceServers) {
        }
    }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onConnectionChange(PeerConnectionState state);
        void onIceGatheringChange(IceGatheringState state);
        void onTrack(RtpTransceiver transceiver);
    }
}
