// Stand-in for House, the vendor's backend, on 127.0.0.1: sign-in (login and refresh) for the
// accounts given at start, with tokens it issues and checks; runtime authorization, which it always
// refuses (403 entitlement_missing: no account here holds a licence); every answer carries a Date
// header; the shared network's /network/* answered plainly for one peer engine (networkPeer), whose
// side of each link's ICE offer and answer House relays as the PC's engine would give it.
package standin.house;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves House's API from memory: serve hands each path below API to the first matching registered
 * route, turning a Refusal into its status with a {"code"} body and any other exception into 400
 * invalid_request. Login and refresh issue token pairs indexed in byAccess and byRefresh, which
 * session checks on every other call. networkAcquire refuses with 409 until networkState has
 * stored a state for that authorization, and networkState links the phone's engine to the single
 * peer with a relayed ICE offer.
 */
public final class HouseStandIn implements AutoCloseable {
    /** Every path below this prefix is House's API. */
    public static final String API = "/api/native/v2";

    /** One call as House sees it; body is null when the request has none. */
    public static final class Request {
        public final String method;
        public final String path;
        public final JSONObject body;
        public final String bearer;
        public final HttpExchange exchange;

        Request(String method, String path, JSONObject body, String bearer, HttpExchange exchange) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.bearer = bearer;
            this.exchange = exchange;
        }
    }

    /** A refusal: the status and the {"code"} body House answers with. */
    public static final class Refusal extends Exception {
        public final int status;
        public final String code;

        public Refusal(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    /** Answers one call with the JSON object sent back as 200. */
    public interface Handler {
        JSONObject handle(Request request) throws Exception;
    }

    /** A signed-in member's session as House keeps it. */
    public static final class Session {
        public final String sessionId = UUID.randomUUID().toString();
        public final String installationId;
        public final String clientInstanceId;
        public final Account account;
        public final Instant absoluteExpiresAt;
        String accessToken;
        Instant accessExpiresAt;
        String refreshToken;
        Instant refreshExpiresAt;

        Session(Account account, String clientInstanceId, String installationId, Instant absoluteExpiresAt) {
            this.account = account;
            this.clientInstanceId = clientInstanceId;
            this.installationId = installationId;
            this.absoluteExpiresAt = absoluteExpiresAt;
        }
    }

    public static final class Account {
        public final String memberId = UUID.randomUUID().toString();
        public final String identifier;
        final String password;
        public final String displayName;

        Account(String identifier, String password, String displayName) {
            this.identifier = identifier;
            this.password = password;
            this.displayName = displayName;
        }
    }

    private static final class Route {
        final String method;
        final String path;
        final boolean prefix;
        final Handler handler;

        Route(String method, String path, boolean prefix, Handler handler) {
            this.method = method;
            this.path = path;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Session> byAccess = new ConcurrentHashMap<>();
    private final Map<String, Session> byRefresh = new ConcurrentHashMap<>();
    private final Map<String, String> installations = new ConcurrentHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Duration accessLifetime;
    private HttpServer server;

    /** accessLifetime: how long an access token lives (House's own is minutes). */
    public HouseStandIn(Duration accessLifetime) {
        this.accessLifetime = accessLifetime;
        route("POST", "/auth/login", false, this::login);
        route("POST", "/auth/refresh", false, this::refresh);
        // The licence check: every signed-in member is refused; nothing here grants a product.
        route("POST", "/runtime/authorizations", false, request -> {
            session(request);
            throw new Refusal(403, "entitlement_missing");
        });
        // No authorization is ever granted, so no lease exists to renew or release.
        route("POST", "/runtime/leases/", true, request -> {
            session(request);
            throw new Refusal(404, "runtime_lease_not_found");
        });
        route("DELETE", "/runtime/leases/", true, request -> {
            session(request);
            throw new Refusal(404, "runtime_lease_not_found");
        });
        route("POST", "/network/state", false, this::networkState);
        route("POST", "/network/acquire", false, this::networkAcquire);
        route("POST", "/network/release", false, this::networkRelease);
    }

    // The shared network (/network/*), answered plainly: each authorization's engine is linked to one
    // peer, the PC's engine (given with networkPeer), by the uses it acquires; an authorization that
    // House has ended (endAuthorization) is refused.
    private static final String NETWORK_V5 = "dalratec.shared-network/v5";
    private static final String NETWORK_V6 = "dalratec.shared-network/v6";
    private final String peerEngineId = UUID.randomUUID().toString();
    private final String peerPublicKey = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().substring(0, 32).getBytes(StandardCharsets.US_ASCII));
    private JSONArray peerChannels = new JSONArray();
    private final Map<String, JSONObject> networkStates = new ConcurrentHashMap<>();
    private final Map<String, String> networkCursors = new ConcurrentHashMap<>();
    private final Map<String, String> networkAddresses = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> networkUses = new ConcurrentHashMap<>();
    private final java.util.Set<String> endedAuthorizations = ConcurrentHashMap.newKeySet();
    // The PC engine's side of each link's ICE exchange (its offer, or its answer to the phone's), by link id.
    private final Map<String, JSONObject> peerOffers = new ConcurrentHashMap<>();
    private DatagramSocket peerCandidate;

    /** The PC's engine the phone's uses reach, and its channels as {name, protocol, port}. */
    public HouseStandIn networkPeer(JSONArray channels) {
        peerChannels = channels;
        return this;
    }

    /** House ends an authorization (its lease lost or revoked): its network calls are refused. */
    public void endAuthorization(String authorizationId) {
        endedAuthorizations.add(authorizationId);
    }

    private String networkAuthorization(Request request) throws Refusal {
        session(request);
        String id = request.exchange.getRequestHeaders().getFirst("X-Dalratec-Authorization-Id");
        if (id == null) throw new Refusal(400, "invalid_request");
        if (endedAuthorizations.contains(id)) throw new Refusal(403, "capability_denied");
        return id;
    }

    private synchronized JSONObject networkState(Request request) throws Exception {
        String authorization = networkAuthorization(request);
        JSONObject body = request.body;
        boolean view = NETWORK_V6.equals(body.getString("schema"));
        JSONObject input = body;
        if (view) {
            JSONObject last = networkStates.get(authorization);
            String mode = body.getString("mode");
            if (mode.equals("sync")) {
                input = body.getJSONObject("state");
            } else if (last == null || !body.optString("cursor").equals(networkCursors.get(authorization))) {
                return new JSONObject().put("ok", true).put("schema", NETWORK_V6).put("mode", "resync");
            } else {
                input = new JSONObject(last.toString());
                JSONObject changes = mode.equals("update") ? body.getJSONObject("changes") : new JSONObject();
                for (String key : new String[] {"engineId", "publicKey", "channels", "tailscaleAddress"}) {
                    if (changes.has(key)) input.put(key, changes.get(key));
                }
                java.util.TreeSet<String> listed = new java.util.TreeSet<>();
                JSONArray uses = input.getJSONArray("uses");
                for (int i = 0; i < uses.length(); i++) listed.add(uses.getString(i));
                JSONArray added = changes.optJSONArray("addUses");
                for (int i = 0; added != null && i < added.length(); i++) listed.add(added.getString(i));
                JSONArray removed = changes.optJSONArray("removeUses");
                for (int i = 0; removed != null && i < removed.length(); i++) listed.remove(removed.getString(i));
                input.put("uses", new JSONArray(listed));
                JSONObject offers = input.getJSONObject("offers");
                JSONObject set = changes.optJSONObject("setOffers");
                for (java.util.Iterator<String> ids = set == null ? null : set.keys(); ids != null && ids.hasNext(); ) {
                    String id = ids.next();
                    offers.put(id, set.get(id));
                }
                JSONArray dropped = changes.optJSONArray("removeOffers");
                for (int i = 0; dropped != null && i < dropped.length(); i++) offers.remove(dropped.getString(i));
            }
        }
        if (!NETWORK_V5.equals(input.getString("schema"))) throw new Refusal(400, "invalid_request");
        networkStates.put(authorization, input);
        String engineId = input.getString("engineId");
        String address = networkAddresses.computeIfAbsent(engineId, id -> "10.253.0." + (networkAddresses.size() + 2));
        // The link to the peer carries the listed uses this authorization acquired and that still run.
        JSONArray linkUses = new JSONArray();
        long latest = 0;
        JSONArray listed = input.getJSONArray("uses");
        for (int i = 0; i < listed.length(); i++) {
            JSONObject use = networkUses.get(listed.getString(i));
            if (use == null || !use.getString("authorization").equals(authorization)
                    || use.getLong("expiresAtUnixMs") <= System.currentTimeMillis()) continue;
            long expires = use.getLong("expiresAtUnixMs");
            latest = Math.max(latest, expires);
            linkUses.put(new JSONObject()
                    .put("id", listed.getString(i))
                    .put("initiator", true)
                    .put("reference", use.getString("reference"))
                    .put("expiresAtUnixMs", expires)
                    .put("stage", use.getString("stage"))
                    .put("tailscaleCandidate", use.getString("stage").equals("tailscale")
                            ? new JSONObject().put("host", "100.64.0.1").put("expiresAtUnixMs", expires) : JSONObject.NULL)
                    .put("localChannels", input.getJSONArray("channels"))
                    .put("remoteChannels", peerChannels));
        }
        JSONArray links = new JSONArray();
        String[] pair = {engineId, peerEngineId};
        java.util.Arrays.sort(pair);
        String linkId = sha256Hex(pair[0] + "\n" + pair[1]);
        boolean controlling = engineId.compareTo(peerEngineId) < 0;
        JSONObject phone = input.getJSONObject("offers").optJSONObject(linkId);
        JSONObject pc = peerOffers.get(linkId);
        if (linkUses.length() == 0) {
            pc = null;
        } else if (controlling) {
            // The phone offers first; the PC answers its latest offer.
            if (phone == null || !phone.getString("replyTo").isEmpty()) {
                pc = null;
            } else if (pc == null || !pc.getString("replyTo").equals(phone.getString("id"))) {
                pc = peerOffer(phone.getString("id"));
            }
        } else if (pc == null) {
            // The PC offers first; the phone's answer, replying to it, completes the pair.
            pc = peerOffer("");
        }
        if (pc == null) peerOffers.remove(linkId); else peerOffers.put(linkId, pc);
        if (linkUses.length() > 0) {
            links.put(new JSONObject()
                    .put("id", linkId)
                    .put("peerEngineId", peerEngineId)
                    .put("peerPublicKey", peerPublicKey)
                    .put("peerAddress", "10.253.0.1")
                    .put("controlling", controlling)
                    .put("uses", linkUses)
                    .put("expiresAtUnixMs", latest)
                    .put("offer", pc == null ? JSONObject.NULL : pc));
        }
        JSONObject state = new JSONObject()
                .put("schema", NETWORK_V5)
                .put("address", address)
                .put("tailscaleAddress", input.opt("tailscaleAddress"))
                .put("servers", new JSONArray())
                .put("links", links);
        if (!view) return state.put("ok", true);
        String cursor = sha256Hex(UUID.randomUUID().toString());
        networkCursors.put(authorization, cursor);
        return new JSONObject().put("ok", true).put("schema", NETWORK_V6).put("mode", "snapshot")
                .put("cursor", cursor).put("state", state);
    }

    // The PC engine's offer (replyTo "") or answer, with one host candidate: a UDP socket on this
    // machine's first LAN address, as the PC on the phone's network would give (loopback is refused).
    private JSONObject peerOffer(String replyTo) throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress local : Collections.list(nic.getInetAddresses())) {
                if (peerCandidate == null && nic.isUp() && !nic.isLoopback() && local instanceof Inet4Address
                        && !local.isLinkLocalAddress() && !local.getHostAddress().startsWith("10.253.")) {
                    peerCandidate = new DatagramSocket(new InetSocketAddress(local, 0));
                }
            }
        }
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        return new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("replyTo", replyTo)
                .put("ufrag", Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(secret, 6)))
                .put("password", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(secret, 6, 24)))
                .put("candidates", new JSONArray().put("1 1 udp 2130706431 " + peerCandidate.getLocalAddress().getHostAddress()
                        + " " + peerCandidate.getLocalPort() + " typ host"))
                .put("dataProbeVersion", 1);
    }

    private JSONObject networkAcquire(Request request) throws Exception {
        String authorization = networkAuthorization(request);
        if (!networkStates.containsKey(authorization)) throw new Refusal(409, "network_state_required");
        String stage = request.body.getString("stage");
        if (!stage.equals("peer") && !stage.equals("tailscale")) throw new Refusal(400, "invalid_request");
        String useId = sha256Hex(UUID.randomUUID().toString());
        long expires = System.currentTimeMillis() + Duration.ofMinutes(10).toMillis();
        networkUses.put(useId, new JSONObject().put("authorization", authorization)
                .put("reference", request.body.getString("reference")).put("stage", stage).put("expiresAtUnixMs", expires));
        return new JSONObject().put("ok", true).put("schema", NETWORK_V5).put("useId", useId)
                .put("stage", stage).put("expiresAtUnixMs", expires);
    }

    private JSONObject networkRelease(Request request) throws Exception {
        String authorization = networkAuthorization(request);
        JSONObject use = networkUses.get(request.body.getString("useId"));
        if (use == null || !use.getString("authorization").equals(authorization)) throw new Refusal(404, "network_use_not_found");
        networkUses.remove(request.body.getString("useId"));
        return new JSONObject().put("ok", true).put("released", true);
    }

    private static String sha256Hex(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public HouseStandIn addAccount(String identifier, String password, String displayName) {
        accounts.put(identifier, new Account(identifier, password, displayName));
        return this;
    }

    /** Adds an endpoint below /api/native/v2; a prefix route answers every path that starts with path. */
    public synchronized HouseStandIn route(String method, String path, boolean prefix, Handler handler) {
        routes.add(new Route(method, path, prefix, handler));
        return this;
    }

    /** The session a request's bearer token belongs to; an expired or unknown token is refused. */
    public Session session(Request request) throws Refusal {
        Session session = request.bearer == null ? null : byAccess.get(request.bearer);
        if (session == null) throw new Refusal(401, "session_invalid");
        if (!Instant.now().isBefore(session.accessExpiresAt)) throw new Refusal(401, "access_token_expired");
        return session;
    }

    /** Listens on 127.0.0.1 (port 0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    /** The origin the app is pointed at. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        if (server != null) server.stop(0);
        if (peerCandidate != null) peerCandidate.close();
    }

    private JSONObject login(Request request) throws Exception {
        Account account = accounts.get(request.body.getString("identifier"));
        if (account == null || !account.password.equals(request.body.getString("password"))) {
            throw new Refusal(401, "invalid_credentials");
        }
        JSONObject installation = request.body.getJSONObject("installation");
        if (!"com.dalratec.overmobile".equals(installation.getString("package_name"))) {
            throw new Refusal(403, "installation_identity_invalid");
        }
        String clientInstanceId = installation.getString("client_instance_id");
        // One installation id per client instance, as House registers installations.
        String installationId = installations.computeIfAbsent(clientInstanceId, id -> UUID.randomUUID().toString());
        Session session = new Session(account, clientInstanceId, installationId, now().plus(Duration.ofDays(90)));
        issueTokens(session);
        return sessionAnswer(session);
    }

    private JSONObject refresh(Request request) throws Exception {
        Session session = byRefresh.get(request.body.getString("refresh_token"));
        if (session == null) throw new Refusal(401, "refresh_token_invalid");
        if (!Instant.now().isBefore(session.refreshExpiresAt)) throw new Refusal(401, "refresh_token_expired");
        if (!session.clientInstanceId.equals(request.body.getString("client_instance_id"))) {
            throw new Refusal(401, "installation_mismatch");
        }
        // Both tokens rotate; the old ones stop working.
        byAccess.remove(session.accessToken);
        byRefresh.remove(session.refreshToken);
        issueTokens(session);
        return sessionAnswer(session);
    }

    private void issueTokens(Session session) {
        session.accessToken = token();
        session.accessExpiresAt = now().plus(accessLifetime);
        session.refreshToken = token();
        session.refreshExpiresAt = now().plus(Duration.ofDays(30));
        byAccess.put(session.accessToken, session);
        byRefresh.put(session.refreshToken, session);
    }

    private static JSONObject sessionAnswer(Session session) throws JSONException {
        JSONObject member = new JSONObject()
                .put("member_id", session.account.memberId)
                .put("display_name", session.account.displayName)
                .put("email", session.account.identifier.contains("@") ? session.account.identifier : "");
        return new JSONObject().put("ok", true).put("session", new JSONObject()
                .put("schema", "dalratec.native-session/v2")
                .put("session_id", session.sessionId)
                .put("installation_id", session.installationId)
                .put("runtime_host", "dalratec_mobile")
                .put("platform", "android")
                .put("token_type", "Bearer")
                .put("access_token", session.accessToken)
                .put("access_token_expires_at", session.accessExpiresAt.toString())
                .put("refresh_token", session.refreshToken)
                .put("refresh_token_expires_at", session.refreshExpiresAt.toString())
                .put("absolute_expires_at", session.absoluteExpiresAt.toString())
                .put("member", member));
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Route route = path.startsWith(API) ? find(method, path.substring(API.length())) : null;
            if (route == null) throw new Refusal(404, "not_found");
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? null : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()) : null;
            answer = route.handler.handle(new Request(method, path.substring(API.length()), body, bearer, exchange)).toString();
            status = 200;
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = "{\"code\":\"" + refusal.code + "\"}";
        } catch (Exception malformed) {
            status = 400;
            answer = "{\"code\":\"invalid_request\"}";
        }
        System.out.println("House: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // The app's clock (HouseServerTime) is set from this header.
        exchange.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Route find(String method, String path) {
        for (Route route : routes) {
            if (route.method.equals(method) && (route.prefix ? path.startsWith(route.path) : path.equals(route.path))) {
                return route;
            }
        }
        return null;
    }

    /** Arguments: port (0 for any), then accounts as identifier:password:displayName. */
    public static void main(String[] args) throws Exception {
        HouseStandIn house = new HouseStandIn(Duration.ofMinutes(15));
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":", 3);
            house.addAccount(parts[0], parts[1], parts[2]);
        }
        int port = house.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("House stand-in listening on 127.0.0.1 port " + port
                + " (origin " + house.origin() + ")");
        Thread.currentThread().join();
    }
}
