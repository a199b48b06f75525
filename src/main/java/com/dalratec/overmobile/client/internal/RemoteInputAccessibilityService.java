package com.dalratec.overmobile.client.internal;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

/**
 * Applies the PC's pointer commands on this phone as accessibility gestures: MOV:x,y moves the
 * pointer (capture pixels), BTN:LD/LU is a tap or drag, BTN:RD/RU a long press and WHL:d a
 * scroll (120 per wheel notch).
 */
public final class RemoteInputAccessibilityService extends AccessibilityService {
    private static final long LONG_PRESS_MS = 600L;
    private static final float SCROLL_PX_PER_NOTCH = 240f;
    private static volatile RemoteInputAccessibilityService current;

    private float x;
    private float y;
    private float downX;
    private float downY;
    private long downAt = -1L;
    private boolean rightDown;

    /** True while the system has this service bound. */
    public static boolean isAvailable() {
        return current != null;
    }

    static boolean apply(InputApplyProtocol.Command command) {
        RemoteInputAccessibilityService service = current;
        return service != null && service.pointer(command);
    }

    @Override
    protected void onServiceConnected() {
        current = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (current == this) current = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    private synchronized boolean pointer(InputApplyProtocol.Command command) {
        try {
            switch (command.head) {
                case "MOV": {
                    String[] parts = command.argument.split(",", -1);
                    if (parts.length != 2) return false;
                    x = Math.max(0, Integer.parseInt(parts[0].trim()));
                    y = Math.max(0, Integer.parseInt(parts[1].trim()));
                    return true;
                }
                case "BTN":
                    return button(command.argument);
                case "WHL": {
                    // A positive delta scrolls up, so the finger moves down the screen.
                    float distance = Integer.parseInt(command.argument.trim()) / 120f * SCROLL_PX_PER_NOTCH;
                    return stroke(x, y, x, Math.max(0f, y + distance), 300L);
                }
                default:
                    return false;
            }
        } catch (NumberFormatException invalid) {
            return false;
        }
    }

    private boolean button(String action) {
        long now = SystemClock.uptimeMillis();
        switch (action) {
            case "LD":
                downX = x;
                downY = y;
                downAt = now;
                return true;
            case "LU":
                if (downAt < 0L) return true;
                long held = Math.max(1L, Math.min(10_000L, now - downAt));
                downAt = -1L;
                return stroke(downX, downY, x, y, held);
            case "RD":
                rightDown = true;
                return true;
            case "RU":
                if (!rightDown) return true;
                rightDown = false;
                return stroke(x, y, x, y, LONG_PRESS_MS);
            default:
                return false;
        }
    }

    private boolean stroke(float fromX, float fromY, float toX, float toY, long durationMs) {
        Path path = new Path();
        path.moveTo(fromX, fromY);
        // A path that never moves is a tap (or a long press for long durations).
        if (fromX != toX || fromY != toY) path.lineTo(toX, toY);
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0L, durationMs))
                .build();
        return dispatchGesture(gesture, null, null);
    }
}
