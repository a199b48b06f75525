/*
 * Translates a single Android key code into a Windows virtual-key code and an extended-key flag,
 * both passed on as a RemotePhysicalKey. Letters, digits, F1–F12 and numpad digits are computed as
 * offsets from the start of each range, while every other supported key has its own explicit
 * mapping. Any unlisted key code returns null before the extended flag is worked out. The function
 * is pure, so callers can invoke it per key event in any order.
 */
package com.dalratec.overmobile.ui

/**
 * Maps an Android key code to a Windows virtual-key code, or returns null when the key
 * is not supported. The second value marks keys that Windows treats as extended keys.
 */
fun remotePhysicalKey(code: Int): RemotePhysicalKey? {
    // Each range relies on its Android key codes being consecutive, so the offset from the first
    // code gives the target code: KEYCODE_F5 is four past KEYCODE_F1, giving 0x70 + 4 = 0x74.
    val virtualKey = when (code) {
        in android.view.KeyEvent.KEYCODE_A..android.view.KeyEvent.KEYCODE_Z -> 0x41 + (code - android.view.KeyEvent.KEYCODE_A)
        in android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9 -> 0x30 + (code - android.view.KeyEvent.KEYCODE_0)
        in android.view.KeyEvent.KEYCODE_F1..android.view.KeyEvent.KEYCODE_F12 -> 0x70 + (code - android.view.KeyEvent.KEYCODE_F1)
        in android.view.KeyEvent.KEYCODE_NUMPAD_0..android.view.KeyEvent.KEYCODE_NUMPAD_9 -> 0x60 + (code - android.view.KeyEvent.KEYCODE_NUMPAD_0)
        android.view.KeyEvent.KEYCODE_ESCAPE -> 0x1B
        android.view.KeyEvent.KEYCODE_TAB -> 0x09
        // Both Enter keys share 0x0D; only the extended flag below tells the numpad one apart.
        android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> 0x0D
        android.view.KeyEvent.KEYCODE_DEL -> 0x08
        android.view.KeyEvent.KEYCODE_FORWARD_DEL -> 0x2E
        android.view.KeyEvent.KEYCODE_SPACE -> 0x20
        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> 0x25
        android.view.KeyEvent.KEYCODE_DPAD_UP -> 0x26
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> 0x27
        android.view.KeyEvent.KEYCODE_DPAD_DOWN -> 0x28
        android.view.KeyEvent.KEYCODE_MOVE_HOME -> 0x24
        android.view.KeyEvent.KEYCODE_MOVE_END -> 0x23
        android.view.KeyEvent.KEYCODE_PAGE_UP -> 0x21
        android.view.KeyEvent.KEYCODE_PAGE_DOWN -> 0x22
        android.view.KeyEvent.KEYCODE_INSERT -> 0x2D
        // Left and right modifiers map to their side-specific codes rather than one shared Shift,
        // Ctrl or Alt code.
        android.view.KeyEvent.KEYCODE_SHIFT_LEFT -> 0xA0
        android.view.KeyEvent.KEYCODE_SHIFT_RIGHT -> 0xA1
        android.view.KeyEvent.KEYCODE_CTRL_LEFT -> 0xA2
        android.view.KeyEvent.KEYCODE_CTRL_RIGHT -> 0xA3
        android.view.KeyEvent.KEYCODE_ALT_LEFT -> 0xA4
        android.view.KeyEvent.KEYCODE_ALT_RIGHT -> 0xA5
        android.view.KeyEvent.KEYCODE_CAPS_LOCK -> 0x14
        android.view.KeyEvent.KEYCODE_NUM_LOCK -> 0x90
        android.view.KeyEvent.KEYCODE_SCROLL_LOCK -> 0x91
        android.view.KeyEvent.KEYCODE_SYSRQ -> 0x2C
        android.view.KeyEvent.KEYCODE_BREAK -> 0x13
        android.view.KeyEvent.KEYCODE_COMMA -> 0xBC
        android.view.KeyEvent.KEYCODE_PERIOD -> 0xBE
        android.view.KeyEvent.KEYCODE_MINUS -> 0xBD
        android.view.KeyEvent.KEYCODE_EQUALS -> 0xBB
        android.view.KeyEvent.KEYCODE_LEFT_BRACKET -> 0xDB
        android.view.KeyEvent.KEYCODE_RIGHT_BRACKET -> 0xDD
        android.view.KeyEvent.KEYCODE_BACKSLASH -> 0xDC
        android.view.KeyEvent.KEYCODE_SEMICOLON -> 0xBA
        android.view.KeyEvent.KEYCODE_APOSTROPHE -> 0xDE
        android.view.KeyEvent.KEYCODE_SLASH -> 0xBF
        android.view.KeyEvent.KEYCODE_GRAVE -> 0xC0
        android.view.KeyEvent.KEYCODE_NUMPAD_MULTIPLY -> 0x6A
        android.view.KeyEvent.KEYCODE_NUMPAD_ADD -> 0x6B
        android.view.KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> 0x6D
        android.view.KeyEvent.KEYCODE_NUMPAD_DOT -> 0x6E
        android.view.KeyEvent.KEYCODE_NUMPAD_DIVIDE -> 0x6F
        // Returning here skips the extended lookup for unsupported keys.
        android.view.KeyEvent.KEYCODE_LANGUAGE_SWITCH -> 0x15
        else -> return null
    }
    // Membership is tested on the Android code, not the virtual key, because codes like 0x0D are
    // shared: KEYCODE_NUMPAD_ENTER yields (0x0D, true) while KEYCODE_ENTER yields (0x0D, false).
    val extended = setOf(
        android.view.KeyEvent.KEYCODE_FORWARD_DEL,
        android.view.KeyEvent.KEYCODE_DPAD_LEFT,
        android.view.KeyEvent.KEYCODE_DPAD_UP,
        android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
        android.view.KeyEvent.KEYCODE_DPAD_DOWN,
        android.view.KeyEvent.KEYCODE_MOVE_HOME,
        android.view.KeyEvent.KEYCODE_MOVE_END,
        android.view.KeyEvent.KEYCODE_PAGE_UP,
        android.view.KeyEvent.KEYCODE_PAGE_DOWN,
        android.view.KeyEvent.KEYCODE_INSERT,
        android.view.KeyEvent.KEYCODE_CTRL_RIGHT,
        android.view.KeyEvent.KEYCODE_ALT_RIGHT,
        android.view.KeyEvent.KEYCODE_NUMPAD_ENTER,
        android.view.KeyEvent.KEYCODE_NUMPAD_DIVIDE,
        android.view.KeyEvent.KEYCODE_NUM_LOCK,
        android.view.KeyEvent.KEYCODE_SYSRQ,
    ).contains(code)
    // Arguments are positional, virtual key first and extended flag second, so keep that order if
    // either changes.
    return RemotePhysicalKey(virtualKey, extended)
}
