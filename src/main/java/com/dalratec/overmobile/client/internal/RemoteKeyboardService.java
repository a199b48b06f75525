package com.dalratec.overmobile.client.internal;

import android.content.ComponentName;
import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalratec.overmobile.client.R;

import java.nio.charset.StandardCharsets;

/**
 * The remote keyboard: applies the PC's KBD:vk,flags (Windows virtual keys, flag 2 = key up),
 * TEXT:text and CLIP_PASTE_B64:base64 commands through the current input connection.
 */
public final class RemoteKeyboardService extends InputMethodService {
    private static volatile RemoteKeyboardService current;

    private int meta;

    public static boolean isSelected(Context context) {
        String selected = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        return selected != null && new ComponentName(context, RemoteKeyboardService.class)
                .equals(ComponentName.unflattenFromString(selected));
    }

    static boolean apply(InputApplyProtocol.Command command) {
        RemoteKeyboardService service = current;
        return service != null && service.keyboard(command);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
    }

    @Override
    public void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    /** A notice and a button back to the user's own keyboard. */
    @Override
    public View onCreateInputView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView notice = new TextView(this);
        notice.setText(R.string.remote_keyboard_notice);
        Button change = new Button(this);
        change.setText(R.string.remote_keyboard_switch);
        change.setOnClickListener(view ->
                getSystemService(InputMethodManager.class).showInputMethodPicker());
        layout.addView(notice);
        layout.addView(change);
        return layout;
    }

    private synchronized boolean keyboard(InputApplyProtocol.Command command) {
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) return false;
        try {
            switch (command.head) {
                case "TEXT":
                    return connection.commitText(command.argument, 1);
                case "CLIP_PASTE_B64":
                    return connection.commitText(new String(
                            Base64.decode(command.argument, Base64.DEFAULT), StandardCharsets.UTF_8), 1);
                case "KBD":
                    return key(connection, command.argument);
                default:
                    return false;
            }
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private boolean key(InputConnection connection, String argument) {
        String[] parts = argument.split(",", -1);
        if (parts.length != 2) return false;
        int code = keyCode(Integer.parseInt(parts[0].trim()));
        int flags = Integer.parseInt(parts[1].trim());
        if (flags != 0 && flags != 2) return false;
        // Keys without an Android counterpart are skipped rather than failing the batch.
        if (code == KeyEvent.KEYCODE_UNKNOWN) return true;
        boolean up = flags == 2;
        int modifier = code == KeyEvent.KEYCODE_SHIFT_LEFT ? KeyEvent.META_SHIFT_ON
                : code == KeyEvent.KEYCODE_CTRL_LEFT ? KeyEvent.META_CTRL_ON
                : code == KeyEvent.KEYCODE_ALT_LEFT ? KeyEvent.META_ALT_ON : 0;
        if (!up) meta |= modifier;
        long now = SystemClock.uptimeMillis();
        boolean sent = connection.sendKeyEvent(new KeyEvent(now, now,
                up ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, code, 0, meta));
        if (up) meta &= ~modifier;
        return sent;
    }

    private static int keyCode(int virtualKey) {
        if (virtualKey >= 0x30 && virtualKey <= 0x39) return KeyEvent.KEYCODE_0 + virtualKey - 0x30;
        if (virtualKey >= 0x41 && virtualKey <= 0x5A) return KeyEvent.KEYCODE_A + virtualKey - 0x41;
        switch (virtualKey) {
            case 0x08: return KeyEvent.KEYCODE_DEL;
            case 0x09: return KeyEvent.KEYCODE_TAB;
            case 0x0D: return KeyEvent.KEYCODE_ENTER;
            case 0x10: return KeyEvent.KEYCODE_SHIFT_LEFT;
            case 0x11: return KeyEvent.KEYCODE_CTRL_LEFT;
            case 0x12: return KeyEvent.KEYCODE_ALT_LEFT;
            case 0x1B: return KeyEvent.KEYCODE_ESCAPE;
            case 0x20: return KeyEvent.KEYCODE_SPACE;
            case 0x21: return KeyEvent.KEYCODE_PAGE_UP;
            case 0x22: return KeyEvent.KEYCODE_PAGE_DOWN;
            case 0x23: return KeyEvent.KEYCODE_MOVE_END;
            case 0x24: return KeyEvent.KEYCODE_MOVE_HOME;
            case 0x25: return KeyEvent.KEYCODE_DPAD_LEFT;
            case 0x26: return KeyEvent.KEYCODE_DPAD_UP;
            case 0x27: return KeyEvent.KEYCODE_DPAD_RIGHT;
            case 0x28: return KeyEvent.KEYCODE_DPAD_DOWN;
            case 0x2E: return KeyEvent.KEYCODE_FORWARD_DEL;
            default: return KeyEvent.KEYCODE_UNKNOWN;
        }
    }
}
