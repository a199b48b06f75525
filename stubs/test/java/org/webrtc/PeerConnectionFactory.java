// Stand-in for WebRTC's native media stack (io.github.webrtc-sdk:android, whose natives never load
// on a desktop JVM): the factory members the OverDesk video receiver calls. It offers one codec,
// H.264 constrained baseline, and builds the stand-in PeerConnection.
package org.webrtc;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PeerConnectionFactory {
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    /**
     * Gives H264 alone, with no header extensions, for any media type; WebRTC's factory lists
     * every codec it can receive for that type.
     */
    public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType type) {
        RtpCapabilities.CodecCapability h264 = new RtpCapabilities.CodecCapability();
        h264.preferredPayloadType = 96;
        h264.name = "H264";
        h264.kind = type;
        h264.clockRate = 90_000;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("level-asymmetry-allowed", "1");
        parameters.put("packetization-mode", "1");
        parameters.put("profile-level-id", "42e01f");
        h264.parameters = parameters;
        h264.mimeType = "video/H264";
        return new RtpCapabilities(Collections.singletonList(h264), Collections.emptyList());
    }

    public void dispose() {
    }

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Options {
        public int networkIgnoreMask;
    }

    public static class Builder {
        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }
}
