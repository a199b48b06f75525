/*
 * Validates, orders and applies client requests that read or change a live stream profile
 * (resolution, frame rate and bitrate), and broadcasts each committed change. begin parses a
 * request and either answers it at once or returns it as the single pending change. The caller
 * then calls commit, which persists and applies the change, and finish, which records the outcome,
 * replies and broadcasts. Each owner has a ledger of its last completed sequence and its recent
 * answers, so a repeated request gets the same answer. All shared state is guarded by the instance
 * lock, and broadcast runs outside it.
 */
package com.dalratec.overmobile.client.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Transactional authority for the live stream profile. */
final class MobileStreamSettings {
    /**
     * Allowed values: merge accepts a frame rate or bitrate only if it is listed here, and
     * capabilities advertises the same lists.
     */
    static final int[] FPS = {10, 15, 30, 45, 60}, BITRATES = {500, 1_000, 2_000, 4_000, 6_000, 8_000};
    /**
     * Per owner, at most this many completed answers are kept for replay, and older ones are
     * evicted oldest first.
     */
    private static final int HISTORY = 64;
    /**
     * Random per instance; change requests must echo it as runtimeEpoch, so requests built against
     * another instance's state get runtime_epoch_mismatch.
     */
    private final String epoch = UUID.randomUUID().toString();
    private final Consumer<JSONObject> broadcast;
    private final Predicate<JSONObject> persist;
    /**
     * Keyed by identity, so two equal but distinct owner objects get separate ledgers.
     */
    private final Map<Object, Ledger> owners = new IdentityHashMap<>();
    private Settings applied = new Settings("1080p", 60, 8_000);
    /**
     * Counts commits; begin refuses a change once it reaches Integer.MAX_VALUE, so the increment
     * never wraps.
     */
    private int revision;
    /**
     * At most one change is in flight across all owners.
     */
    private Request pending;

    MobileStreamSettings(Consumer<JSONObject> broadcast) {
        // Without persisted settings, it starts at 1080p, 60 fps and 8000 kbps, and every persist
        // is accepted.
        this(broadcast, null, value -> true);
    }

    MobileStreamSettings(Consumer<JSONObject> broadcast, String persisted, Predicate<JSONObject> persist) {
        this.broadcast = broadcast;
        this.persist = persist;
        if (persisted != null) {
            JSONObject object = InputWireJson.object(persisted, 4_096);
            InputWireJson.keys(object, "resolution", "targetFps", "bitrateKbps");
            // Persisted keys overlay the defaults, so {"targetFps":30} yields 1080p at 30 fps and
            // 8000 kbps; invalid content throws out of the constructor.
            applied = merge(object);
        }
    }

    synchronized Settings current() {
        return applied;
    }

    synchronized boolean isPending(Request request) {
        // False also once the owner has disconnected, so commit refuses a change whose owner left.
        return pending == request && owners.containsKey(request.owner);
    }

    synchronized JSONObject snapshot() {
        return state("state");
    }

    static JSONObject capabilities() {
        JSONObject object = new JSONObject();
        put(object, "resolution", new JSONArray().put("720p").put("1080p"));
        JSONArray frames = new JSONArray();
        JSONArray bitrates = new JSONArray();
        for (int value : FPS) frames.put(value);
        for (int value : BITRATES) bitrates.put(value);
        put(object, "targetFps", frames);
        put(object, "bitrateKbps", bitrates);
        return object;
    }

    /**
     * Returns a Request only when a new change must be committed. Every other outcome is answered
     * through reply and returns null; a resend of the in-flight request gets no reply at all.
     */
    synchronized Request begin(Object owner, String command, String json, Consumer<JSONObject> reply) {
        int sequence;
        String id;
        JSONObject object;
        try {
            object = InputWireJson.object(json, 4_096);
            id = InputWireJson.uuid(object, "requestId");
            sequence = (int) InputWireJson.integer(object, "requestSeq", 1L, Integer.MAX_VALUE);
        } catch (IllegalArgumentException error) {
            // Without a usable id and sequence there is nothing to answer against, so no reply is
            // sent.
            return null;
        }
        // canonical sorts keys, so the same fields in another order give the same fingerprint.
        String fingerprint = command + ":" + canonical(object);
        Ledger ledger = owners.computeIfAbsent(owner, value -> new Ledger());
        Request request = new Request(owner, id, sequence, fingerprint, applied, reply);
        Completion completed = ledger.history.get(sequence);
        if (completed != null) {
            // A retried sequence gets a copy of its stored answer, and the same sequence with
            // different content is a conflict.
            reply.accept(completed.fingerprint.equals(fingerprint) ? copy(completed.reply) : terminal(request, "request_conflict"));
            return null;
        }
        if (sequence <= ledger.completed) {
            reply.accept(terminal(request, "request_expired"));
            return null;
        }
        if (pending != null) {
            // A resend of the in-flight request is dropped, and its reply comes when that request
            // finishes.
            if (pending.owner == owner && pending.sequence == sequence && pending.fingerprint.equals(fingerprint)) return null;
            // When another owner holds the change and this is the next sequence, busy is recorded
            // and the sequence is used up, so a retry must use the next one. Other cases get a
            // reply that is not recorded.
            if (pending.owner != owner && sequence == ledger.completed + 1) remember(request, "busy");
            else reply.accept(terminal(request, pending.owner == owner && pending.sequence == sequence ? "request_conflict" : "busy"));
            return null;
        }
        // Sequences must advance by exactly one, so a new or reconnected owner starts at 1.
        if (sequence != ledger.completed + 1) {
            reply.accept(terminal(request, "request_out_of_order"));
            return null;
        }
        Settings proposed;
        try {
            if ("CONFIG_GET".equals(command)) {
                // A read is answered with the current state and recorded like any other request.
                InputWireJson.keys(object, "requestId", "requestSeq");
                remember(request, null);
                return null;
            }
            InputWireJson.keys(object, "requestId", "requestSeq", "runtimeEpoch", "changes");
            if (!epoch.equals(InputWireJson.uuid(object, "runtimeEpoch"))) {
                remember(request, "runtime_epoch_mismatch");
                return null;
            }
        } catch (IllegalArgumentException error) {
            // Validation failures are recorded, so a retry of this sequence replays the same
            // error.
            remember(request, "invalid_request");
            return null;
        }
        try {
            proposed = merge(object.opt("changes"));
        } catch (IllegalArgumentException error) {
            remember(request, "invalid_changes");
            return null;
        }
        // A change to the values already applied succeeds without persisting or bumping revision.
        if (proposed.same(applied)) {
            remember(request, null);
            return null;
        }
        if (revision == Integer.MAX_VALUE) {
            remember(request, "apply_failed");
            return null;
        }
        // This request carries the proposed settings, whereas answered requests carry the applied
        // ones.
        pending = new Request(owner, id, sequence, fingerprint, proposed, reply);
        return pending;
    }

    /**
     * Persists before applying, so a persist that returns false or throws leaves applied and
     * revision unchanged and sets the failure code that finish reports.
     */
    synchronized boolean commit(Request request) {
        if (!isPending(request)) return false;
        try {
            if (!persist.test(request.settings.json())) {
                request.failureCode = "persist_failed";
                return false;
            }
        } catch (RuntimeException error) {
            request.failureCode = "persist_failed";
            return false;
        }
        applied = request.settings;
        ++revision;
        return true;
    }

    void finish(Request request, boolean applied) {
        JSONObject state;
        synchronized (this) {
            // A change committed before its owner disconnected is still broadcast, with no reply.
            if (pending != request && !applied) return;
            if (pending == request) pending = null;
            // remember sends no reply when disconnect has removed the owner's ledger.
            remember(request, applied ? null : request.failureCode);
            state = applied ? snapshot() : null;
        }
        // The snapshot is taken under the lock so it matches the committed revision, while the
        // consumer runs after the lock is released.
        if (state != null) broadcast.accept(state);
    }

    synchronized void disconnect(Object owner) {
        // Forgets the owner's answers and sequence, so its old sequences can no longer be
        // replayed.
        owners.remove(owner);
        // Dropping the pending request makes a later finish for it send no reply.
        if (pending != null && pending.owner == owner) pending = null;
    }

    private Settings merge(Object value) {
        // Accepts one to three fields, each of which must be one of the three setting names.
        if (!(value instanceof JSONObject object) || object.length() < 1 || object.length() > 3) throw InputWireJson.invalid();
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!"resolution".equals(key) && !"targetFps".equals(key) && !"bitrateKbps".equals(key)) throw InputWireJson.invalid();
        }
        String resolution = object.has("resolution") ? InputWireJson.string(object, "resolution") : applied.resolution;
        if (!"720p".equals(resolution) && !"1080p".equals(resolution)) throw InputWireJson.invalid();
        // The range check is followed by membership in FPS or BITRATES, so 25 fps passes the range
        // but is still rejected.
        int fps = object.has("targetFps") ? (int) InputWireJson.integer(object, "targetFps", 1L, 60L) : applied.fps;
        int bitrate = object.has("bitrateKbps") ? (int) InputWireJson.integer(object, "bitrateKbps", 1L, 8_000L) : applied.bitrateKbps;
        if (!contains(FPS, fps) || !contains(BITRATES, bitrate)) throw InputWireJson.invalid();
        return new Settings(resolution, fps, bitrate);
    }

    private void remember(Request request, String failure) {
        Ledger ledger = owners.get(request.owner);
        if (ledger == null) return;
        JSONObject answer = terminal(request, failure);
        ledger.completed = request.sequence;
        // A copy is stored, so changes the reply consumer makes to answer do not alter later
        // replays.
        ledger.history.put(request.sequence, new Completion(request.fingerprint, copy(answer)));
        while (ledger.history.size() > HISTORY) ledger.history.remove(ledger.history.keySet().iterator().next());
        request.reply.accept(answer);
    }

    private JSONObject terminal(Request request, String failure) {
        JSONObject object = state(failure == null ? "ok" : "error");
        put(object, "requestId", request.id);
        put(object, "requestSeq", request.sequence);
        if (failure != null) put(object, "code", failure);
        return object;
    }

    private JSONObject state(String status) {
        JSONObject object = new JSONObject();
        put(object, "status", status);
        put(object, "runtimeEpoch", epoch);
        put(object, "revision", revision);
        put(object, "appliedSettings", applied.json());
        return object;
    }

    private static String canonical(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            Object value = object.opt(key);
            text.append(JSONObject.quote(key)).append(':');
            // Nested objects are canonicalized recursively, strings are quoted and other values
            // use String.valueOf, so {"b":1,"a":"x"} becomes "a":"x";"b":1;.
            text.append(value instanceof JSONObject child ? canonical(child) : value instanceof String string ? JSONObject.quote(string) : String.valueOf(value)).append(';');
        }
        return text.toString();
    }

    private static JSONObject copy(JSONObject object) {
        try {
            // Makes a deep copy by a round trip through text.
            return new JSONObject(object.toString());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static boolean contains(int[] values, int needle) {
        for (int value : values) if (value == needle) return true;
        return false;
    }

    /**
     * Turns any exception from put into an unchecked one, so callers need no handler.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    static final class Settings {
        final String resolution;
        final int fps;
        final int bitrateKbps;

        Settings(String resolution, int fps, int bitrateKbps) {
            this.resolution = resolution;
            this.fps = fps;
            this.bitrateKbps = bitrateKbps;
        }

        JSONObject json() {
            JSONObject object = new JSONObject();
            put(object, "resolution", resolution);
            put(object, "targetFps", fps);
            put(object, "bitrateKbps", bitrateKbps);
            return object;
        }

        MobileStreamProfile profile() {
            // Maps 720p to 720 and anything else to 1080, and kbps to bits per second, so 8000
            // becomes 8000000.
            return MobileStreamProfile.configured("720p".equals(resolution) ? 720 : 1_080, fps, bitrateKbps * 1_000);
        }

        boolean same(Settings other) {
            return resolution.equals(other.resolution) && fps == other.fps && bitrateKbps == other.bitrateKbps;
        }
    }

    static final class Request {
        final Object owner;
        final String id, fingerprint;
        final int sequence;
        final Settings settings;
        final Consumer<JSONObject> reply;
        /**
         * Reported by finish for an unapplied request unless commit replaced it with
         * persist_failed.
         */
        String failureCode = "apply_failed";

        Request(Object owner, String id, int sequence, String fingerprint,
                Settings settings, Consumer<JSONObject> reply) {
            this.owner = owner;
            this.id = id;
            this.sequence = sequence;
            this.fingerprint = fingerprint;
            this.settings = settings;
            this.reply = reply;
        }
    }

    private static final class Ledger {
        /**
         * Last completed sequence, zero until the first answer is recorded.
         */
        int completed;
        final LinkedHashMap<Integer, Completion> history = new LinkedHashMap<>();
    }

    private record Completion(String fingerprint, JSONObject reply) {}
}
