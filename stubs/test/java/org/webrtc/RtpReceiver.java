// Stand-in for WebRTC's native media stack: a receiver with its video track.
package org.webrtc;

public class RtpReceiver {
    final VideoTrack videoTrack = new VideoTrack(1);

    public MediaStreamTrack track() {
        return videoTrack;
    }
}
