/*
 * Wraps an engine object that lives on the Go side of the bridge and is identified by an integer
 * reference number. Each constructor registers that number with Seq for tracking. Every other
 * operation is a native call routed through that reference. The static block makes sure
 * Sharedengine's initializer runs before any native method here is used.
 */
package sharedengine;

import go.Seq;

import java.util.Arrays;

public final class Engine implements Seq.Proxy {
    static {
        // touch itself is empty, but calling it loads Sharedengine, and that class's static
        // initializer sets up the bridge.
        Sharedengine.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Engine(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Engine() {
        // Asks Go to create a new engine and stores the reference number it returns.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void bindTCP(String useId, long localPort, long remotePort) throws Exception;

    public native void close();

    public native void connect(String linkId, String peerKey, String peerAddress, String offer, boolean controlling) throws Exception;

    public native void connectTailscale(String linkId, String peerKey, String peerAddress, String host) throws Exception;

    public native boolean failed(String linkId, String stage);

    public native String prepare(String linkId, String servers, String replyTo) throws Exception;

    public native boolean ready(String linkId, String stage);

    public native void removePeer(String linkId);

    public native void setPermissions(String permissions) throws Exception;

    public native void startTailscale(String path, String name, SecureStore store) throws Exception;

    public native String tailscaleStatus(boolean requestLogin) throws Exception;

    // Engine has no exported fields, so all instances compare equal.
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Engine)) {
            return false;
        }
        Engine that = (Engine)o;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashing an empty array always gives the same value, which is consistent with equals
        // treating every Engine as equal.
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Engine").append("{");
        return b.append("}").toString();
    }
}
