package com.dalratec.overmobile.client.internal;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Strict readers for the JSON values the PC sends on the main and input lanes. Every refusal is
 * the same unchecked invalid(), so callers catch one type.
 */
final class InputWireJson {
    private static final Pattern IDENTITY = Pattern.compile("[A-Za-z0-9._:-]{1,128}");
    private static final Pattern UUID = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private InputWireJson() {
    }

    static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Input wire value is invalid.");
    }

    /** One JSON object of at most maxBytes UTF-8 bytes, with nothing after it. */
    static JSONObject object(String text, int maxBytes) {
        if (text == null || text.getBytes(StandardCharsets.UTF_8).length > maxBytes) throw invalid();
        try {
            JSONTokener tokens = new JSONTokener(text);
            Object value = tokens.nextValue();
            // nextClean returns 0 at the end of input, so trailing text is refused.
            if (!(value instanceof JSONObject) || tokens.nextClean() != 0) throw invalid();
            return (JSONObject) value;
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception error) {
            throw invalid();
        }
    }

    /** The key set must be exactly the given names; missing and extra keys both fail. */
    static void keys(JSONObject object, String... names) {
        Set<String> actual = new HashSet<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext();) actual.add(keys.next());
        if (!actual.equals(new HashSet<>(Arrays.asList(names)))) throw invalid();
    }

    static String identity(JSONObject object, String key, boolean allowEmpty) {
        String value = string(object, key);
        if (value.isEmpty() ? !allowEmpty : !IDENTITY.matcher(value).matches()) throw invalid();
        return value;
    }

    /** JSON integers only: fractions, strings and booleans are refused. */
    static long integer(JSONObject object, String key, long min, long max) {
        Object value = object.opt(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw invalid();
        long number = ((Number) value).longValue();
        if (number < min || number > max) throw invalid();
        return number;
    }

    /** Canonical lowercase UUID text. */
    static String uuid(JSONObject object, String key) {
        String value = string(object, key);
        if (!UUID.matcher(value).matches()) throw invalid();
        return value;
    }

    static String string(JSONObject object, String key) {
        Object value = object.opt(key);
        if (!(value instanceof String)) throw invalid();
        return (String) value;
    }
}
