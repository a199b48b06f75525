// Stand-in for gomobile's Java runtime (go.Seq), which `gomobile bind` ships inside the engine's AAR.
// Only the members the sharedengine binding calls; it loads no native library. The references it
// tracks are kept in a plain table, since there is no Go side here to count them.
package go;

import java.util.IdentityHashMap;
import java.util.Map;

public final class Seq {
    /** A Java object that stands for an object held on the Go side under a refnum. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Proxy, Integer> tracked = new IdentityHashMap<>();

    private Seq() {
    }

    // Initializes the bridge; here there is nothing to load.
    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        tracked.put(proxy, refnum);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        tracked.put(proxy, refnum);
    }
}
