/*
 * Declares the connection states and the callback interface used to report gateway events:
 * connection changes, PC list updates, video and preview frames, per-PC settings, transfer stats,
 * availability and errors. The outer class holds no state and cannot be instantiated.
 */
package com.dalratec.overmobile.control.internal;

import com.dalratec.overmobile.control.ControlTransferStats;
import com.dalratec.overmobile.control.ControlVideoSettings;
import com.dalratec.overmobile.control.InputBackendState;
import com.dalratec.overmobile.control.OverviewPc;
import com.dalratec.overmobile.runtime.CatalogStatus;

import java.util.List;

public final class ControlGatewayClient {
    private ControlGatewayClient() {
    }

    public enum ConnectionState { IDLE, CONNECTING, CONNECTED, RECONNECTING, FAILED }

    /**
     * Implementers must supply onConnectionState, onPcListChanged, onVideoFrame and onError. Every
     * other callback defaults to a no-op, so a listener only overrides the events it cares about.
     */
    public interface Listener {
        void onConnectionState(ConnectionState state);
        void onPcListChanged(List<OverviewPc> pcs, CatalogStatus status);
        void onVideoFrame(RemotePcSession session, OverviewProtocol.FramePacket frame);
        default void onPreviewFrame(RemotePcSession session, OverviewProtocol.FramePacket frame) {}
        default void onInputBackend(String pcId, InputBackendState state) {}
        default void onVideoSettings(String pcId, ControlVideoSettings settings) {}
        default void onSettingsPending(String pcId, boolean video, boolean input, String message) {}
        default void onTransferStats(String pcId, ControlTransferStats stats) {}
        default void onPcAvailability(String pcId, boolean available) {}
        void onError(String message);
    }
}
