// Stand-in for WebRTC's native media stack: a transceiver holds one receiver and its codec list.
package org.webrtc;

import java.util.List;

public class RtpTransceiver {
    final RtpTransceiverDirection direction;
    final RtpReceiver receiver = new RtpReceiver();
    List<RtpCapabilities.CodecCapability> codecs;

    RtpTransceiver(RtpTransceiverDirection direction) {
        this.direction = direction;
    }

    /**
     * An empty list fails here, whereas WebRTC clears the preferences and succeeds; other lists
     * are stored unchecked.
     */
    public RtcError setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        if (codecs.isEmpty()) return RtcError.error("no codecs");
        this.codecs = codecs;
        return RtcError.success();
    }

    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }
}
