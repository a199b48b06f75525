// Stand-in for House, the vendor's backend, on 127.0.0.1: sign-in (login and refresh) for the
// accounts given at start, with tokens it issues and checks; runtime authorization, which it always
// refuses (403 entitlement_missing: no account here holds a licence); every answer carries a Date
// header. Other endpoints (the shared network's /network/*) are added with route(...).
package standin.house;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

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
