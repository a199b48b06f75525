package sharedengine;

import go.Seq;

public abstract class Sharedengine {
    private Sharedengine() {
    } // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {
    }

    private static native void _init();

    static {
        // Initialize the Go runtime bridge before this package's natives are used.
        Seq.touch();
        // Runs once when the class loads, and only after Seq.touch has set up the bridge it
        // depends on.
        _init();
    }

    /**
     * Presents a store held on the native side as a plain SecureStore; calls go native using the
     * tracked refnum.
     */
    private static final class proxySecureStore implements Seq.Proxy, SecureStore {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxySecureStore(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native byte[] read(String p0) throws Exception;

        @Override
        public native void write(String p0, byte[] p1) throws Exception;
    }

    public static native String newPrivateKey() throws Exception;

    public static native String publicKey(String privateKey) throws Exception;

    public static native Engine start(long fd, String address, String privateKey) throws Exception;
}
