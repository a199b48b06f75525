/*
 * Builds and checks the per-connection material for the direct path. selector() writes sorted-key
 * JSON of session id, generation, lane and schema. prologue() prefixes that with a fixed label and
 * a newline, and derivePsk() uses the prologue as HKDF info, binding the key to those three
 * values. authPacket() writes length-prefixed JSON that also carries the connection auth, and
 * verifyAuthPacket() parses such a packet and compares every field. Every input passes the shared
 * text, generation and lane validators, which throw DirectNoiseException.
 */
package com.dalratec.overmobile.client.internal;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Pure direct-path protocol material: builds the v1 selector and prologue,
 * derives the Noise pre-shared key and builds and checks the connection
 * authorization packet.
 */
public final class DirectNoiseProtocol {
    static final String NOISE_PROTOCOL = "Noise_NNpsk0_25519_ChaChaPoly_SHA256";
    static final int MAX_AUTH_BYTES = 4_096;
    static final int MAX_NOISE_RECORD_BYTES = 65_535;
    /**
     * Leaves room for the 16-byte tag that ChaChaPoly adds to each record.
     */
    static final int MAX_PLAINTEXT_BYTES = MAX_NOISE_RECORD_BYTES - 16;
    static final int MAX_SELECTOR_BYTES = 1_024;

    private static final String SELECTOR_SCHEMA = "overview.direct-noise/v1";
    private static final String AUTH_SCHEMA = "overview.direct-auth/v1";
    /**
     * Matched after trimming and lowercasing, so "Input" is accepted as "input".
     */
    private static final Set<String> LANES = Set.of(
            "main", "input", "audio", "file");
    private static final byte[] PROLOGUE_PREFIX =
            "OverView Direct Protocol v1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] HKDF_SALT =
            "OverView Direct Noise v1".getBytes(StandardCharsets.UTF_8);

    private DirectNoiseProtocol() {
    }

    /** Compact selector JSON with its keys in sorted order. */
    static byte[] selector(String clientSessionId, long generation, String lane)
            throws DirectNoiseException {
        // The id is trimmed and must be 8–128 characters with no control characters.
        String id = text(clientSessionId, "clientSessionId", 8, 128);
        long checkedGeneration = generation(generation);
        String checkedLane = lane(lane);
        // Keys are written in alphabetical order by hand; JSONObject.quote escapes the string
        // values.
        String compact = "{\"clientSessionId\":" + JSONObject.quote(id)
                + ",\"generation\":" + checkedGeneration
                + ",\"lane\":" + JSONObject.quote(checkedLane)
                + ",\"schema\":\"" + SELECTOR_SCHEMA + "\"}";
        byte[] bytes = compact.getBytes(StandardCharsets.US_ASCII);
        if (bytes.length == 0 || bytes.length > MAX_SELECTOR_BYTES) {
            throw new DirectNoiseException("Direct Noise selector is too large.");
        }
        return bytes;
    }

    /** Prologue prefix, a newline and the selector. */
    static byte[] prologue(String clientSessionId, long generation, String lane)
            throws DirectNoiseException {
        byte[] selector = selector(clientSessionId, generation, lane);
        // Layout: prefix bytes, one 0x0A byte, then the selector bytes.
        byte[] output = new byte[PROLOGUE_PREFIX.length + 1 + selector.length];
        System.arraycopy(PROLOGUE_PREFIX, 0, output, 0, PROLOGUE_PREFIX.length);
        output[PROLOGUE_PREFIX.length] = '\n';
        System.arraycopy(selector, 0, output, PROLOGUE_PREFIX.length + 1,
                selector.length);
        return output;
    }

    /**
     * HKDF-Extract(salt, connection_auth) followed by one HKDF-Expand block
     * with the direct v1 prologue as context.
     */
    static byte[] derivePsk(String connectionAuth, String clientSessionId,
            long generation, String lane) throws DirectNoiseException {
        // Up to 8,192 characters pass here, while authPacket caps its whole payload at 4,096
        // bytes.
        String rawAuth = text(connectionAuth, "connectionAuth", 1, MAX_AUTH_BYTES * 2);
        byte[] ikm = rawAuth.getBytes(StandardCharsets.UTF_8);
        byte[] prologue = prologue(clientSessionId, generation, lane);
        try {
            // HKDF with SHA-256: PRK = HMAC(salt, ikm), then the single 32-byte block T(1) =
            // HMAC(PRK, prologue || 0x01) is the key.
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(HKDF_SALT, "HmacSHA256"));
            byte[] prk = hmac.doFinal(ikm);
            hmac.init(new SecretKeySpec(prk, "HmacSHA256"));
            hmac.update(prologue);
            hmac.update((byte) 1);
            return hmac.doFinal();
        } catch (GeneralSecurityException exception) {
            throw new DirectNoiseException("Direct Noise key derivation failed.", exception);
        }
    }

    /** Big-endian length-prefixed JSON authorization payload. */
    static byte[] authPacket(String clientSessionId, long generation,
            String connectionAuth, String lane) throws DirectNoiseException {
        // Uses the same validators as selector, so a packet and a key built from the same
        // arguments see the same normalised values.
        String id = text(clientSessionId, "clientSessionId", 8, 128);
        long checkedGeneration = generation(generation);
        String auth = text(connectionAuth, "connectionAuth", 1, MAX_AUTH_BYTES * 2);
        String checkedLane = lane(lane);
        // The key order differs from selector's; verifyAuthPacket compares the key set, not its
        // order.
        String compact = "{\"schema\":\"" + AUTH_SCHEMA + "\""
                + ",\"clientSessionId\":" + JSONObject.quote(id)
                + ",\"generation\":" + checkedGeneration
                + ",\"connectionAuth\":" + JSONObject.quote(auth)
                + ",\"lane\":" + JSONObject.quote(checkedLane) + "}";
        byte[] payload = compact.getBytes(StandardCharsets.UTF_8);
        // An 8,192-character auth passes text() but fails this check.
        if (payload.length == 0 || payload.length > MAX_AUTH_BYTES) {
            throw new DirectNoiseException("Direct authorization payload is too large.");
        }
        // A 4-byte big-endian length, then the payload; a 300-byte payload starts 00 00 01 2C.
        byte[] packet = new byte[4 + payload.length];
        putInt(packet, 0, payload.length);
        System.arraycopy(payload, 0, packet, 4, payload.length);
        return packet;
    }

    /** Checks that an authorization packet matches the expected context. */
    static void verifyAuthPacket(byte[] packet, String clientSessionId, long generation,
            String connectionAuth, String lane) throws DirectNoiseException {
        // Five bytes is the minimum: the length header plus at least one payload byte.
        if (packet == null || packet.length < 5) {
            throw new DirectNoiseException("Direct authorization confirmation is invalid.");
        }
        int length = readInt(packet, 0);
        // The length must match the remaining bytes exactly, so trailing data is rejected; a set
        // high bit reads as negative and fails length <= 0.
        if (length <= 0 || length > MAX_AUTH_BYTES || packet.length != length + 4) {
            throw new DirectNoiseException("Direct authorization confirmation is invalid.");
        }
        try {
            JSONObject root = new JSONObject(new String(packet, 4, length,
                    StandardCharsets.UTF_8));
            // Any extra or missing key makes the packet invalid.
            if (!keys(root).equals(Set.of("schema", "clientSessionId",
                    "generation", "connectionAuth", "lane"))) {
                throw new DirectNoiseException("Direct authorization confirmation is invalid.");
            }
            // The expected values are normalised before comparing, so the packet must carry the
            // trimmed id and the lowercase lane; the auth is compared with constantTimeEquals.
            if (!AUTH_SCHEMA.equals(root.optString("schema"))
                    || !text(clientSessionId, "clientSessionId", 8, 128)
                    .equals(root.optString("clientSessionId"))
                    || generation(generation) != jsonGeneration(root)
                    || !constantTimeEquals(text(connectionAuth, "connectionAuth",
                    1, MAX_AUTH_BYTES * 2), root.optString("connectionAuth"))
                    || !lane(lane).equals(root.optString("lane"))) {
                throw new DirectNoiseException("Direct authorization confirmation failed.");
            }
        } catch (DirectNoiseException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new DirectNoiseException("Direct authorization confirmation is invalid.", exception);
        }
    }

    /** Short, non-secret label for diagnostics. */
    static String safeDescription(String clientSessionId, long generation, String lane)
            throws DirectNoiseException {
        // Leaves out connectionAuth.
        return text(clientSessionId, "clientSessionId", 8, 128) + ":"
                + generation(generation) + ":" + lane(lane);
    }

    private static String text(String value, String name, int min, int max)
            throws DirectNoiseException {
        // Null becomes empty and fails any min of 1 or more; the length is checked after trimming.
        String safe = value == null ? "" : value.trim();
        if (safe.length() < min || safe.length() > max) {
            throw new DirectNoiseException(name + " is invalid.");
        }
        for (int index = 0; index < safe.length(); index++) {
            char character = safe.charAt(index);
            // Rejects C0 control characters and DEL; other Unicode passes.
            if (character < 0x20 || character == 0x7f) {
                throw new DirectNoiseException(name + " is invalid.");
            }
        }
        return safe;
    }

    private static long generation(long generation) throws DirectNoiseException {
        if (generation <= 0) {
            throw new DirectNoiseException("generation is invalid.");
        }
        return generation;
    }

    private static long jsonGeneration(JSONObject root) throws DirectNoiseException {
        Object value = root.opt("generation");
        long generation;
        // Only integral JSON numbers pass; 5.0 or "5" are rejected.
        if (value instanceof Integer) {
            generation = ((Integer) value);
        } else if (value instanceof Long) {
            generation = (Long) value;
        } else {
            throw new DirectNoiseException("generation is invalid.");
        }
        return generation(generation);
    }

    private static String lane(String lane) throws DirectNoiseException {
        // The length of 4–8 is checked before lowercasing; the shortest lane, "main", has four
        // characters.
        String normalized = text(lane, "lane", 4, 8).toLowerCase(Locale.ROOT);
        if (!LANES.contains(normalized)) {
            throw new DirectNoiseException("lane is invalid.");
        }
        return normalized;
    }

    /**
     * Walks the longer length and folds in the length XOR, so "ab" against "abc" leaves diff = 2 ^
     * 3 = 1 and fails.
     */
    private static boolean constantTimeEquals(String expected, String actual) {
        byte[] first = expected.getBytes(StandardCharsets.UTF_8);
        byte[] second = (actual == null ? "" : actual).getBytes(StandardCharsets.UTF_8);
        int diff = first.length ^ second.length;
        int maxLength = Math.max(first.length, second.length);
        for (int index = 0; index < maxLength; index++) {
            int left = index < first.length ? first[index] : 0;
            int right = index < second.length ? second[index] : 0;
            diff |= left ^ right;
        }
        return diff == 0;
    }

    private static Set<String> keys(JSONObject object) {
        Set<String> names = new HashSet<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            names.add(iterator.next());
        }
        return names;
    }

    static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }

    /**
     * Masking with 0xff stops negative bytes from sign-extending; this reads what putInt writes.
     */
    static int readInt(byte[] source, int offset) {
        return ((source[offset] & 0xff) << 24)
                | ((source[offset + 1] & 0xff) << 16)
                | ((source[offset + 2] & 0xff) << 8)
                | (source[offset + 3] & 0xff);
    }

}
