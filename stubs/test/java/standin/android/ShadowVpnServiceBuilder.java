// Stand-in for the device's VPN interface (VpnService.Builder), which Robolectric does not provide
// (the framework's builder parses addresses with Android-only calls and asks the system service for
// the interface): a Robolectric shadow that keeps the configuration it is given and, once the
// system's VPN grant (VpnService.prepare) is given, hands out a plain file's descriptor as the TUN
// device. Nothing is routed through it. A JVM has no raw descriptor numbers (detachFd/adoptFd), so
// detachFd numbers the device in a small table of its own, from which the engine adopts it.
package standin.android;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder real;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> applications = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu < 1280) throw new IllegalArgumentException("Bad mtu");
        return real;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        if (!packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            throw new IllegalArgumentException("unknown package");
        }
        applications.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            throw new SecurityException("VPN not granted");
        }
        if (addresses.isEmpty()) throw new IllegalArgumentException("no address");
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        return new Tun(new RandomAccessFile(device, "rw"));
    }

    private static final Map<Integer, Closeable> DETACHED = new HashMap<>();
    private static int nextFd = 100;

    /** Takes over a descriptor that detachFd gave out; null when it is unknown or taken. */
    public static synchronized Closeable adopt(int fd) {
        return DETACHED.remove(fd);
    }

    private static final class Tun extends ParcelFileDescriptor {
        private final RandomAccessFile device;

        Tun(RandomAccessFile device) throws IOException {
            super(device.getFD());
            this.device = device;
        }

        @Override
        public int detachFd() {
            synchronized (ShadowVpnServiceBuilder.class) {
                DETACHED.put(nextFd, device);
                return nextFd++;
            }
        }

        @Override
        public void close() throws IOException {
            device.close();
        }
    }
}
