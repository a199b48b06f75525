package com.dalratec.overmobile.control.internal;

/**
 * One PC as the direct client knows it; replaced whole when its name or input size changes.
 */
public final class RemotePcSession {
    public final String id;
    public final String name;
    public final String machineId;
    public final String peerIp;
    public final String platform;
    public final String deviceType;
    public final String version;
    public final int inputWidth;
    public final int inputHeight;

    public RemotePcSession(
            String id,
            String name,
            String machineId,
            String peerIp,
            String platform,
            String deviceType,
            String version,
            int inputWidth,
            int inputHeight) {
        this.id = id;
        this.name = name;
        this.machineId = machineId;
        this.peerIp = peerIp;
        this.platform = platform;
        this.deviceType = deviceType;
        this.version = version;
        this.inputWidth = inputWidth;
        this.inputHeight = inputHeight;
    }
}
