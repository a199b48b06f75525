// Stand-in for the Go engine (sharedengine.Engine's natives in libgojni.so), as a Robolectric
// shadow. This machine has no tunnel: the engine holds the VPN's descriptor without moving packets,
// keeps the permissions, offers, carriers and TCP binds it is given, and checks each call against
// them. Its embedded Tailscale reports a login URL until the user completes that login
// (completeLogin, the browser's side), then runs with an address kept in the SecureStore.
package sharedengine;

import java.io.Closeable;
import java.io.File;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import standin.android.ShadowVpnServiceBuilder;

@Implements(Engine.class)
public class ShadowEngine {
    private static final List<ShadowEngine> RUNNING = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PROFILE = "tailscale-profile";
    private static int nextRefnum = 1;

    private Closeable tun;
    private String address;
    // linkId -> permitted link ({id, peerAddress, peerPublicKey, uses}).
    private final Map<String, JSONObject> links = new HashMap<>();
    // linkId -> carrier stage; a carrier in failed is down until removePeer.
    private final Map<String, String> carriers = new HashMap<>();
    private final Map<String, String> failed = new HashMap<>();
    private final Map<String, List<DatagramSocket>> candidates = new HashMap<>();
    private final Map<Long, String> binds = new HashMap<>();
    private SecureStore store;
    private String hostname;
    private String authUrl;

    static synchronized Engine open(int fd, String address, String privateKey) {
        Engine engine = new Engine();
        ShadowEngine shadow = Shadow.extract(engine);
        // The engine owns the descriptor from here on and closes it on close().
        shadow.tun = ShadowVpnServiceBuilder.adopt(fd);
        if (shadow.tun == null) throw new IllegalArgumentException("bad file descriptor");
        shadow.address = address;
        RUNNING.add(shadow);
        return engine;
    }

    /** The engines started and not yet closed. */
    public static synchronized List<ShadowEngine> running() {
        return new ArrayList<>(RUNNING);
    }

    public String address() {
        return address;
    }

    /** Whether the engine still holds its TUN descriptor open. */
    public boolean holdsTunnel() {
        return tun != null;
    }

    /** The user finishes, in a browser, the Tailscale login that authUrl opened. */
    public static synchronized void completeLogin(String url) throws Exception {
        for (ShadowEngine engine : RUNNING) {
            if (url != null && url.equals(engine.authUrl)) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(engine.hostname.getBytes(StandardCharsets.UTF_8));
                // A node address in 100.64.0.0/10, fixed by the host name.
                String node = "100." + (64 + (digest[0] & 63)) + "." + (digest[1] & 255) + "." + (1 + (digest[2] & 127));
                engine.store.write(PROFILE, new JSONObject().put("address", node).toString().getBytes(StandardCharsets.UTF_8));
                engine.authUrl = null;
                return;
            }
        }
        throw new IllegalArgumentException("unknown login");
    }

    @Resetter
    public static synchronized void reset() {
        RUNNING.clear();
    }

    @Implementation
    protected static int __New() {
        synchronized (ShadowEngine.class) {
            return nextRefnum++;
        }
    }

    @Implementation
    protected synchronized void setPermissions(String permissions) throws Exception {
        JSONArray values = new JSONArray(permissions);
        Map<String, JSONObject> next = new HashMap<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject link = values.getJSONObject(i);
            link.getString("peerAddress");
            decodeKey(link.getString("peerPublicKey"));
            link.getJSONArray("uses");
            next.put(link.getString("id"), link);
        }
        links.clear();
        links.putAll(next);
        // A carrier to a peer that is no longer permitted goes down.
        for (String id : new ArrayList<>(carriers.keySet())) {
            if (!links.containsKey(id)) failed.put(id, carriers.remove(id));
        }
        binds.values().removeIf(use -> findUse(use) == null);
    }

    // An ICE offer (replyTo "") or answer, with a host candidate per local IPv4 address.
    @Implementation
    protected synchronized String prepare(String linkId, String servers, String replyTo) throws Exception {
        new JSONArray(servers);
        closeCandidates(linkId);
        List<DatagramSocket> sockets = new ArrayList<>();
        JSONArray lines = new JSONArray();
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || nic.isLoopback()) continue;
            for (InetAddress local : Collections.list(nic.getInetAddresses())) {
                if (!(local instanceof Inet4Address) || local.isLinkLocalAddress()
                    || local.getHostAddress().startsWith("10.253.")) continue;
                DatagramSocket socket = new DatagramSocket(new InetSocketAddress(local, 0));
                sockets.add(socket);
                lines.put(sockets.size() + " 1 udp 2130706431 " + local.getHostAddress() + " " + socket.getLocalPort() + " typ host");
            }
        }
        if (sockets.isEmpty()) throw new IllegalStateException("no local address for candidates");
        candidates.put(linkId, sockets);
        return new JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("replyTo", replyTo)
            .put("ufrag", token(6))
            .put("password", token(18))
            .put("candidates", lines)
            .put("dataProbeVersion", 1)
            .toString();
    }

    @Implementation
    protected synchronized void connect(String linkId, String peerKey, String peerAddress, String offer, boolean controlling) throws Exception {
        permitted(linkId, peerKey, peerAddress);
        if (new JSONObject(offer).getJSONArray("candidates").length() == 0) throw new IllegalArgumentException("no candidates");
        failed.remove(linkId);
        carriers.put(linkId, "peer");
    }

    // The session permits a Tailscale-only link once this carrier is up: permissions govern what a
    // carrier may carry, not whether it may be set up.
    @Implementation
    protected synchronized void connectTailscale(String linkId, String peerKey, String peerAddress, String host) throws Exception {
        decodeKey(peerKey);
        if (tailscaleAddress() == null) throw new IllegalStateException("tailscale is not running");
        if (!host.startsWith("100.")) throw new IllegalArgumentException("invalid tailscale host");
        failed.remove(linkId);
        carriers.put(linkId, "tailscale");
    }

    @Implementation
    protected synchronized boolean ready(String linkId, String stage) {
        return stage != null && stage.equals(carriers.get(linkId));
    }

    @Implementation
    protected synchronized boolean failed(String linkId, String stage) {
        return stage != null && stage.equals(failed.get(linkId));
    }

    // Forwards localPort to remotePort of the use's peer, over the carrier of the use's link.
    @Implementation
    protected synchronized void bindTCP(String useId, long localPort, long remotePort) throws Exception {
        JSONObject[] found = findUse(useId);
        if (found == null || !carriers.containsKey(found[0].getString("id"))) throw new IllegalStateException("use not connected");
        JSONArray remote = found[1].getJSONArray("remoteChannels");
        boolean open = false;
        for (int i = 0; i < remote.length(); i++) {
            JSONObject channel = remote.getJSONObject(i);
            open |= channel.getString("protocol").equals("tcp") && channel.getLong("port") == remotePort;
        }
        if (!open || localPort < 1 || localPort > 65535) throw new IllegalArgumentException("port not permitted");
        binds.put(localPort, useId);
    }

    @Implementation
    protected synchronized void removePeer(String linkId) {
        carriers.remove(linkId);
        failed.remove(linkId);
        closeCandidates(linkId);
    }

    @Implementation
    protected synchronized void startTailscale(String path, String name, SecureStore store) throws Exception {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("state directory unavailable");
        this.store = store;
        this.hostname = name;
    }

    @Implementation
    protected synchronized String tailscaleStatus(boolean requestLogin) throws Exception {
        if (store == null) throw new IllegalStateException("tailscale not started");
        String node = tailscaleAddress();
        if (node != null) {
            return new JSONObject().put("state", "Running").put("address", node).put("authUrl", "").toString();
        }
        if (requestLogin && authUrl == null) {
            authUrl = "https://login.tailscale.com/a/" + token(9).replaceAll("[^A-Za-z0-9]", "x").toLowerCase();
        }
        return new JSONObject().put("state", "NeedsLogin").put("address", "").put("authUrl", authUrl == null ? "" : authUrl).toString();
    }

    @Implementation
    protected void close() {
        synchronized (ShadowEngine.class) {
            RUNNING.remove(this);
        }
        synchronized (this) {
            for (String id : new ArrayList<>(candidates.keySet())) closeCandidates(id);
            carriers.clear();
            binds.clear();
            if (tun != null) {
                try {
                    tun.close();
                } catch (Exception ignored) {
                }
                tun = null;
            }
        }
    }

    private String tailscaleAddress() throws Exception {
        byte[] profile = store == null ? null : store.read(PROFILE);
        return profile == null ? null : new JSONObject(new String(profile, StandardCharsets.UTF_8)).getString("address");
    }

    private void permitted(String linkId, String peerKey, String peerAddress) throws Exception {
        JSONObject link = links.get(linkId);
        if (link == null || !link.getString("peerPublicKey").equals(peerKey) || !link.getString("peerAddress").equals(peerAddress)) {
            throw new IllegalStateException("peer not permitted");
        }
    }

    private JSONObject[] findUse(String useId) {
        for (JSONObject link : links.values()) {
            JSONArray uses = link.optJSONArray("uses");
            for (int i = 0; uses != null && i < uses.length(); i++) {
                JSONObject use = uses.optJSONObject(i);
                if (use != null && useId.equals(use.optString("id"))) return new JSONObject[] {link, use};
            }
        }
        return null;
    }

    private void closeCandidates(String linkId) {
        List<DatagramSocket> sockets = candidates.remove(linkId);
        if (sockets != null) sockets.forEach(DatagramSocket::close);
    }

    private static void decodeKey(String key) {
        if (Base64.getDecoder().decode(key).length != 32) throw new IllegalArgumentException("invalid key");
    }

    private static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getEncoder().encodeToString(value);
    }
}
