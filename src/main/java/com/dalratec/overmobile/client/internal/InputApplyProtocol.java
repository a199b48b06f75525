package com.dalratec.overmobile.client.internal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Input lane batches and their results. Each message on the lane is one JSON object ended by
 * '|', so a literal '|' inside a string is sent as its JSON unicode escape. A batch from the PC:
 * {"sid":…,"seq":n,"kind":"WINDOW_INPUT"|"WINDOW_RESET","epoch":…,"commands":["MOV:x,y",…]};
 * the phone answers each with {"sid":…,"seq":n,"outcome":…}|.
 */
final class InputApplyProtocol {
    static final String WINDOW_INPUT = "WINDOW_INPUT";
    static final String WINDOW_RESET = "WINDOW_RESET";
    private static final int MAX_BATCH_BYTES = 262_143;
    private static final int MAX_COMMANDS = 256;
    private static final Pattern HEAD = Pattern.compile("[A-Z][A-Z0-9_]{0,31}");

    static final class Command {
        final String head;
        /** Text after the first ':', empty for a bare head. */
        final String argument;

        Command(String head, String argument) {
            this.head = head;
            this.argument = argument;
        }
    }

    static final class Batch {
        final String sessionId;
        final long sequence;
        final String windowKind;
        final String windowEpoch;
        final List<Command> commands;

        Batch(String sessionId, long sequence, String windowKind, String windowEpoch,
                List<Command> commands) {
            this.sessionId = sessionId;
            this.sequence = sequence;
            this.windowKind = windowKind;
            this.windowEpoch = windowEpoch;
            this.commands = commands;
        }

        /** A reset starts (or restarts) a session's input: it carries no window epoch. */
        boolean isReset() {
            return WINDOW_RESET.equals(windowKind);
        }
    }

    private InputApplyProtocol() {
    }

    static Batch parse(String message) {
        JSONObject object = InputWireJson.object(message, MAX_BATCH_BYTES);
        InputWireJson.keys(object, "sid", "seq", "kind", "epoch", "commands");
        String sid = InputWireJson.identity(object, "sid", false);
        long sequence = InputWireJson.integer(object, "seq", 1L, 9_007_199_254_740_992L);
        String kind = InputWireJson.string(object, "kind");
        boolean reset = WINDOW_RESET.equals(kind);
        if (!reset && !WINDOW_INPUT.equals(kind)) throw InputWireJson.invalid();
        String epoch = InputWireJson.identity(object, "epoch", reset);
        Object raw = object.opt("commands");
        if (!(raw instanceof JSONArray) || ((JSONArray) raw).length() > MAX_COMMANDS) {
            throw InputWireJson.invalid();
        }
        JSONArray array = (JSONArray) raw;
        List<Command> commands = new ArrayList<>(array.length());
        for (int index = 0; index < array.length(); index++) {
            if (!(array.opt(index) instanceof String)) throw InputWireJson.invalid();
            String text = (String) array.opt(index);
            int colon = text.indexOf(':');
            String head = colon < 0 ? text : text.substring(0, colon);
            if (!HEAD.matcher(head).matches()) throw InputWireJson.invalid();
            commands.add(new Command(head, colon < 0 ? "" : text.substring(colon + 1)));
        }
        return new Batch(sid, sequence, kind, epoch, Collections.unmodifiableList(commands));
    }

    static byte[] result(Batch batch, String outcome) {
        try {
            String json = new JSONObject()
                    .put("sid", batch.sessionId)
                    .put("seq", batch.sequence)
                    .put("outcome", outcome)
                    .toString();
            return (json.replace("|", "\\u007c") + "|").getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            throw InputWireJson.invalid();
        }
    }
}
