/*
 * Decides which desktop input batches may be applied, and answers the control messages that govern
 * that decision. command() sends INPUT_BACKEND_GET/SET to backendRequest, INPUT_STATE to
 * acceptState and INPUT_RETRY to the listener, and replies go out through Listener.send. An
 * accepted state with a non-empty individual grants an owner lease that ends at a clock deadline.
 * tick() must run to notice permission changes and lease expiry; command() calls it first.
 * allows() then checks each batch against permission, the lease, the session and the window epoch.
 */
package com.dalratec.overmobile.client.internal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.json.JSONObject;

/**
 * Validates desktop input backend requests and revisioned input state, tracks
 * the current input owner lease and decides which input batches are allowed.
 */
final class DesktopInputAuthority implements AutoCloseable {
    /**
     * Outbound callbacks: send carries replies and snapshots; ownerChanged reports the lease
     * holder's sid together with two flags whose meaning depends on the caller (see acceptState
     * and revoke).
     */
    interface Listener {
        void send(String type, JSONObject body);

        void ownerChanged(String sessionId, boolean gained, boolean leased);

        void retryRequested(String sessionId, long requestSeq);
    }

    /**
     * Published in every snapshot, and must equal a SET request's runtimeEpoch and a state's
     * backendEpoch.
     */
    private final String runtimeEpoch;
    private final BooleanSupplier permission;
    private final LongSupplier clock;
    private final Listener listener;
    /**
     * Keyed by requestSeq; insertion order lets the oldest cached reply be evicted first.
     */
    private final Map<Long, Reply> replies = new LinkedHashMap<>();
    /**
     * Starts at 1 and rises each time permission readiness flips, so SET requests and states
     * quoting an older revision no longer match.
     */
    private long backendRevision = 1L;
    /**
     * Highest accepted requestSeq; it starts at 0, so the first request with seq 1 or more is
     * accepted.
     */
    private long requestSequence;
    private volatile boolean closed;
    /**
     * Last permission value seen; tick compares the supplier against it to detect a change.
     */
    private boolean ready;
    private State state;
    private boolean approved;
    /**
     * Lease expiry on the clock's scale; 0 whenever no lease is held.
     */
    private long deadline;

    DesktopInputAuthority(String runtimeEpoch, BooleanSupplier permission, LongSupplier clock,
            Listener listener) {
        this.runtimeEpoch = runtimeEpoch;
        this.permission = permission;
        this.clock = clock;
        this.listener = listener;
        // Sampled once here, so tick only reacts to later changes.
        ready = permission.getAsBoolean();
    }

    static boolean isControlHead(String head) {
        return "INPUT_BACKEND_GET".equals(head) || "INPUT_BACKEND_SET".equals(head)
                || "INPUT_STATE".equals(head) || "INPUT_RETRY".equals(head);
    }

    boolean command(ClientProtocol.Command command) {
        // Non-control heads return false for the caller to handle elsewhere; after close, control
        // heads are swallowed and still return true.
        if (!isControlHead(command.head)) return false;
        if (closed) return true;
        // Applies permission changes and lease expiry before the command is judged.
        tick();
        try {
            if ("INPUT_STATE".equals(command.head)) {
                acceptState(command.value);
            } else if ("INPUT_RETRY".equals(command.head)) {
                JSONObject input = InputWireJson.object(command.value, 512);
                InputWireJson.keys(input, "sid", "request");
                String sid = InputWireJson.identity(input, "sid", false);
                long request = InputWireJson.integer(input, "request", 1L, 9_007_199_254_740_992L);
                // A retry is forwarded only for the current lease holder; any other sid is dropped
                // silently.
                if (sid.equals(activeSessionId())) listener.retryRequested(sid, request);
            } else {
                backendRequest(command.head, command.value);
            }
            return true;
        } catch (Exception error) {
            throw InputWireJson.invalid();
        }
    }

    void publish() {
        if (!closed) listener.send("INPUT_BACKEND_STATE", snapshot());
    }

    String sessionId() {
        // Unlike activeSessionId, this ignores the lease and returns the last accepted state's
        // sid.
        return state == null ? "" : state.sid;
    }

    boolean permissionReady() {
        // Re-reads the supplier as well as the cached flag, so lost permission blocks input even
        // before tick notices.
        return !closed && ready && permission.getAsBoolean();
    }

    String activeSessionId() {
        // Already empty once the deadline passes, even if tick has not revoked yet; with deadline
        // 12000, a clock of 12000 gives "".
        if (!permissionReady() || !approved || state == null || clock.getAsLong() >= deadline) return "";
        return state.sid;
    }

    void tick() {
        if (closed) return;
        boolean nextReady = permission.getAsBoolean();
        if (nextReady != ready) {
            ready = nextReady;
            // The revision bump invalidates in-flight requests; revoke drops the lease and publish
            // announces the new phase.
            backendRevision++;
            revoke();
            publish();
        }
        // Ends the lease at the deadline and notifies the listener through revoke.
        if (approved && deadline > 0L && clock.getAsLong() >= deadline) revoke();
    }

    /**
     * Reset batches need only the matching session; other batches must be WINDOW_INPUT and carry a
     * windowEpoch equal to the state's non-empty individual.
     */
    boolean allows(InputApplyProtocol.Batch batch) {
        return !closed && ready && permission.getAsBoolean() && approved && state != null
                && clock.getAsLong() < deadline
                && batch.sessionId.equals(state.sid)
                && (batch.isReset() || (InputApplyProtocol.WINDOW_INPUT.equals(batch.windowKind)
                && !state.individual.isEmpty() && batch.windowEpoch.equals(state.individual)));
    }

    private JSONObject snapshot() {
        // Only the software backend can report ready; umdf is always listed as unavailable.
        try {
            return new JSONObject()
                    .put("status", "state")
                    .put("runtimeEpoch", runtimeEpoch)
                    .put("revision", backendRevision)
                    .put("backend", "software")
                    .put("phase", ready ? "ready" : "failed")
                    .put("error", ready ? "" : "input_not_ready")
                    .put("availability", new JSONObject()
                            .put("software", ready ? "ready" : "unavailable")
                            .put("umdf", "unavailable"));
        } catch (Exception error) {
            throw InputWireJson.invalid();
        }
    }

    private void backendRequest(String head, String value) throws Exception {
        JSONObject input = InputWireJson.object(value, 4096);
        boolean mutate = "INPUT_BACKEND_SET".equals(head);
        // The permitted keys depend on the head: SET adds runtimeEpoch, revision and backend to
        // the request identity fields.
        if (mutate) InputWireJson.keys(input, "requestId", "requestSeq", "runtimeEpoch",
                "revision", "backend");
        else InputWireJson.keys(input, "requestId", "requestSeq");
        String requestId = InputWireJson.uuid(input, "requestId");
        long requestSeq = InputWireJson.integer(input, "requestSeq", 1L, 9_007_199_254_740_992L);
        String requestRuntime = mutate ? InputWireJson.uuid(input, "runtimeEpoch") : "";
        long requestRevision = mutate ? InputWireJson.integer(input, "revision", 0L,
                9_007_199_254_740_992L) : 0L;
        String backend = mutate ? InputWireJson.string(input, "backend") : "";
        // Both names are allowed here, but only software can succeed; umdf later gets
        // backend_unavailable.
        if (mutate && !"software".equals(backend) && !"umdf".equals(backend)) throw InputWireJson.invalid();
        // Joins every request field, so a GET looks like "INPUT_BACKEND_GET:<id>::0:" and an
        // identical resend under the same seq can be recognised.
        String fingerprint = head + ":" + requestId + ":" + requestRuntime + ":"
                + requestRevision + ":" + backend;
        Reply cached = replies.get(requestSeq);
        // An exact replay gets the cached body unchanged, including its old snapshot, and changes
        // no state.
        if (cached != null && cached.fingerprint.equals(fingerprint)) {
            listener.send("INPUT_BACKEND_STATE", new JSONObject(cached.body));
            return;
        }
        // The same seq with different content gives request_conflict; a seq at or below the
        // highest accepted one gives request_stale (highest 5, seq 5 evicted from the cache:
        // stale).
        String error = cached != null ? "request_conflict" : (requestSeq <= requestSequence
                ? "request_stale" : "");
        boolean accepted = error.isEmpty();
        // Accepted means the seq was consumed, even when the SET then fails on epoch, revision or
        // availability. A successful SET changes no state here; the reply only echoes the
        // snapshot.
        if (accepted) {
            requestSequence = requestSeq;
            if (mutate && (!runtimeEpoch.equals(requestRuntime)
                    || backendRevision != requestRevision)) error = "backend_revision_changed";
            else if (mutate && (!"software".equals(backend) || !ready)) {
                error = "backend_unavailable";
            }
        }
        // The snapshot's status "state" is overwritten with "ok" or "error".
        JSONObject response = snapshot()
                .put("status", error.isEmpty() ? "ok" : "error")
                .put("requestId", requestId)
                .put("requestSeq", requestSeq);
        if (!error.isEmpty()) response.put("code", error);
        if (accepted) {
            // Only accepted requests are cached, so a conflicting or stale request cannot replace
            // the original reply; at most the 64 newest entries are kept.
            replies.put(requestSeq, new Reply(fingerprint, response.toString()));
            while (replies.size() > 64) replies.remove(replies.keySet().iterator().next());
        }
        listener.send("INPUT_BACKEND_STATE", response);
    }

    private void acceptState(String value) throws Exception {
        // The State constructor validates the payload, and its failures reach command's catch.
        State next = new State(InputWireJson.object(value, 1024));
        boolean current = ready && next.backendEpoch.equals(runtimeEpoch)
                && next.backendRevision == backendRevision;
        boolean revisionAdvances = state == null || next.revision > state.revision;
        // An identical state re-sent while the lease is live is accepted again, which renews the
        // deadline.
        boolean sameActive = approved && next.same(state) && clock.getAsLong() < deadline;
        // A state whose multi is non-empty is parsed but never accepted.
        boolean accepted = current && next.multi.isEmpty()
                && (revisionAdvances || sameActive);
        if (accepted) {
            // An accepted state with an empty individual clears the lease.
            boolean nextApproved = !next.individual.isEmpty();
            // Fires on a new session, a changed or empty individual, or no prior lease; a renewal
            // with the same sid and individual stays silent. The second flag is true only when the
            // same approved session moves to another non-empty individual.
            if (state == null || !next.sid.equals(state.sid)
                    || !next.individual.equals(state.individual) || next.individual.isEmpty()
                    || !approved) listener.ownerChanged(next.sid,
                            approved && state != null && next.sid.equals(state.sid)
                                    && !next.individual.isEmpty(), nextApproved);
            state = next;
            approved = nextApproved;
            // The lease lasts 10_000 clock units from acceptance; a clock of 2000 gives a deadline
            // of 12000.
            deadline = nextApproved ? clock.getAsLong() + 10_000L : 0L;
        }
        // The result is sent for rejected states as well as accepted ones.
        listener.send("INPUT_STATE_RESULT", new JSONObject()
                .put("sid", next.sid)
                .put("revision", next.revision)
                .put("accepted", accepted));
    }

    private void revoke() {
        // approved is only set together with a non-null state, so state.sid is available here.
        if (approved) listener.ownerChanged(state.sid, false, false);
        approved = false;
        deadline = 0L;
    }

    @Override
    public void close() {
        // Only sets the flag: commands are swallowed, publish and tick do nothing, and allows
        // returns false.
        closed = true;
    }

    /**
     * Holds the reply as text; a replay builds a fresh JSONObject from it.
     */
    private static final class Reply {
        private final String fingerprint;
        private final String body;

        private Reply(String fingerprint, String body) {
            this.fingerprint = fingerprint;
            this.body = body;
        }
    }

    private static final class State {
        private final String sid;
        private final long revision;
        private final String individual;
        private final String multi;
        private final String backendEpoch;
        private final long backendRevision;

        private State(JSONObject input) throws Exception {
            InputWireJson.keys(input, "sid", "revision", "individual", "multi",
                    "multiDisplay", "backendEpoch", "backendRevision");
            sid = InputWireJson.identity(input, "sid", false);
            individual = InputWireJson.identity(input, "individual", true);
            multi = InputWireJson.identity(input, "multi", true);
            backendEpoch = InputWireJson.uuid(input, "backendEpoch");
            backendRevision = InputWireJson.integer(input, "backendRevision", 0L,
                    9_007_199_254_740_992L);
            revision = InputWireJson.integer(input, "revision", 1L, 9_007_199_254_740_992L);
            // When multi is empty, multiDisplay must be JSON null; otherwise it must be an object
            // with a device name and bounded geometry. These values are checked but not stored.
            Object multiDisplay = input.get("multiDisplay");
            if (multi.isEmpty()) {
                if (multiDisplay != JSONObject.NULL) throw InputWireJson.invalid();
                return;
            }
            if (!(multiDisplay instanceof JSONObject)) throw InputWireJson.invalid();
            JSONObject display = (JSONObject) multiDisplay;
            InputWireJson.keys(display, "device", "left", "top", "width", "height");
            if (InputWireJson.string(display, "device").isEmpty()) throw InputWireJson.invalid();
            // left and top must lie within ±65,536; width and height within 1..65,536.
            InputWireJson.integer(display, "left", -65_536L, 65_536L);
            InputWireJson.integer(display, "top", -65_536L, 65_536L);
            InputWireJson.integer(display, "width", 1L, 65_536L);
            InputWireJson.integer(display, "height", 1L, 65_536L);
        }

        /**
         * multiDisplay is not stored, so it plays no part in this comparison.
         */
        private boolean same(State other) {
            return other != null && sid.equals(other.sid) && revision == other.revision
                    && individual.equals(other.individual) && multi.equals(other.multi)
                    && backendEpoch.equals(other.backendEpoch)
                    && backendRevision == other.backendRevision;
        }
    }
}
