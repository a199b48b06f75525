/*
 * Bridges Android input into a RemoteInputSession. rememberRemoteInputSession builds one session
 * per identity and size, and calls releaseAll on it when the window loses focus, input is
 * disabled, the lifecycle pauses, an input device changes or is removed, or the effect is
 * disposed. The two Modifier extensions feed that session. remoteHardwareInput turns hardware keys
 * and mouse events into key, moveTo, button and scroll calls, while remoteTrackpadInput turns
 * touch drags, two-finger pans and taps into relative moves, scrolls and clicks.
 * RemotePointerControls offers button equivalents plus a mode toggle, and RemoteCursor draws a
 * crosshair at a caller-given position.
 */
package com.dalratec.overmobile.ui

import android.hardware.input.InputManager
import android.view.KeyEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalratec.overmobile.R

@Composable
fun rememberRemoteInputSession(
    identity: Any?,
    width: Int,
    height: Int,
    enabled: Boolean,
    onMove: (Int, Int) -> Unit,
    onButton: (Boolean, Boolean) -> Unit,
    onWheel: (Int) -> Unit,
    onKey: (RemotePhysicalKey, Boolean, Boolean) -> Unit,
    onReset: () -> Unit = {},
): RemoteInputSession {
    // Callbacks are read through updated state, so the session, rebuilt only when identity or size
    // changes, invokes the lambdas from the latest recomposition.
    val currentOnMove = rememberUpdatedState(onMove)
    val currentOnButton = rememberUpdatedState(onButton)
    val currentOnWheel = rememberUpdatedState(onWheel)
    val currentOnKey = rememberUpdatedState(onKey)
    val currentOnReset = rememberUpdatedState(onReset)
    // A change to identity, width or height yields a new session. Sizes are floored at 1, so a
    // width of 0 or -5 becomes 1.
    val session = remember(identity, width, height) {
        RemoteInputSession(
            width = width.coerceAtLeast(1),
            height = height.coerceAtLeast(1),
            onMove = { x, y -> currentOnMove.value(x, y) },
            onButton = { right, pressed -> currentOnButton.value(right, pressed) },
            onWheel = { steps -> currentOnWheel.value(steps) },
            onKey = { key, down, repeat -> currentOnKey.value(key, down, repeat) },
            onReset = { currentOnReset.value() },
        )
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Restarts whenever focus flips. Only losing window focus calls releaseAll; regaining it does
    // nothing.
    LaunchedEffect(session, windowFocused) {
        if (!windowFocused) session.releaseAll()
    }
    // getSystemService may return null, hence the safe calls when registering and unregistering
    // the listener.
    val inputManager = LocalContext.current.getSystemService(InputManager::class.java)
    // Keyed on enabled as well, so toggling it disposes the old observers (calling releaseAll) and
    // registers fresh ones. Entering with enabled false also calls releaseAll at once.
    DisposableEffect(session, enabled, lifecycle, inputManager) {
        if (!enabled) session.releaseAll()
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) session.releaseAll()
        }
        // An added device leaves the session alone, while a changed or removed device calls
        // releaseAll.
        val deviceListener = object : InputManager.InputDeviceListener {
            override fun onInputDeviceAdded(deviceId: Int) = Unit
            override fun onInputDeviceChanged(deviceId: Int) = session.releaseAll()
            override fun onInputDeviceRemoved(deviceId: Int) = session.releaseAll()
        }
        lifecycle.addObserver(lifecycleObserver)
        // A null handler delivers callbacks on the calling thread's looper.
        inputManager?.registerInputDeviceListener(deviceListener, null)
        // Disposal removes both registrations before calling releaseAll.
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
            inputManager?.unregisterInputDeviceListener(deviceListener)
            session.releaseAll()
        }
    }
    return session
}

/**
 * mapPoint converts a local position to remote coordinates and returns null outside the mapped
 * area. A null point suppresses the move, counts as no buttons pressed, and ignores scroll.
 */
fun Modifier.remoteHardwareInput(
    session: RemoteInputSession,
    enabled: Boolean,
    mapPoint: (Offset) -> Pair<Int, Int>?,
): Modifier = composed {
    val focusRequester = remember { FocusRequester() }
    val currentMapPoint = rememberUpdatedState(mapPoint)
    // Losing focus calls releaseAll, since later key releases will no longer be delivered to this
    // element.
    focusRequester(focusRequester).onFocusChanged { if (!it.hasFocus) session.releaseAll() }
        .onPreviewKeyEvent { event ->
            val key = remotePhysicalKey(event.nativeKeyEvent.keyCode)
            // Unmapped keys, disabled input and actions other than down or up, such as
            // ACTION_MULTIPLE, return false so other handlers still see the event. Handled events
            // return true and stop there.
            if (!enabled || key == null || event.nativeKeyEvent.action !in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) return@onPreviewKeyEvent false
            // A repeatCount above 0 marks auto-repeat. Holding a key sends one down with repeat
            // false, then downs with repeat true, then an up.
            session.key(key, event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN, event.nativeKeyEvent.repeatCount > 0)
            true
        }.focusable(enabled).pointerInput(session, enabled) {
            // When disabled the block returns at once and installs no handling. Keying on enabled
            // restarts it on toggle.
            if (!enabled) return@pointerInput
            // These track the button states last sent, so only transitions are reported and the
            // finally block can release whatever is still held.
            var primary = false
            var secondary = false
            try {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees events before descendants do, so mouse input is
                        // handled and consumed ahead of them.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        // Any press, mouse or touch, requests focus so that key events reach this
                        // element.
                        if (event.type == PointerEventType.Press) focusRequester.requestFocus()
                        // Only mouse-type changes are acted on. Touch events are left unconsumed
                        // here for other handlers, such as remoteTrackpadInput.
                        val mouse = event.changes.firstOrNull { it.type == PointerType.Mouse }
                        if (mouse != null) {
                            val point = currentMapPoint.value(mouse.position)
                            // Every mouse event with a mapped point moves the cursor; the third
                            // argument is true only on a press.
                            point?.let { session.moveTo(it.first, it.second, event.type == PointerEventType.Press) }
                            if (event.type == PointerEventType.Press || event.type == PointerEventType.Release) {
                                // Example: left is held inside (primary true), then released
                                // outside. nextPrimary is false, so button(false, false) is sent.
                                // A press outside sends nothing.
                                val nextPrimary = event.buttons.isPrimaryPressed && point != null
                                val nextSecondary = event.buttons.isSecondaryPressed && point != null
                                if (nextPrimary != primary) session.button(false, nextPrimary)
                                if (nextSecondary != secondary) session.button(true, nextSecondary)
                                primary = nextPrimary
                                secondary = nextSecondary
                            }
                            // The sign is flipped before scrolling: a scrollDelta.y of 1 becomes
                            // scroll(-1f).
                            if (point != null && event.type == PointerEventType.Scroll) session.scroll(-mouse.scrollDelta.y)
                            // All changes in the event are consumed whenever a mouse change is
                            // present.
                            event.changes.forEach { it.consume() }
                        }
                    }
                }
            } finally {
                // Runs when the block is cancelled, by a key change or leaving composition, and
                // sends a release for each button still held.
                if (primary) session.button(false, false)
                if (secondary) session.button(true, false)
            }
        }
}

/**
 * One finger moves the cursor relatively, two or more scroll, and a still tap clicks. displaySize
 * is read on each move and passed to moveRelative along with the delta.
 */
fun Modifier.remoteTrackpadInput(
    session: RemoteInputSession,
    enabled: Boolean,
    displaySize: () -> Offset,
): Modifier = composed {
    val currentDisplaySize = rememberUpdatedState(displaySize)
    pointerInput(session, enabled) {
        if (!enabled) return@pointerInput
        awaitEachGesture {
            // requireUnconsumed false lets a gesture start even after another handler consumed the
            // down. Mouse downs end the gesture at once, leaving them to remoteHardwareInput.
            val first = awaitFirstDown(requireUnconsumed = false)
            if (first.type == PointerType.Mouse) return@awaitEachGesture
            first.consume()
            var moved = false
            var twoFinger = false
            var pressDuration = 0L
            while (true) {
                val event = awaitPointerEvent()
                val pinnedChange = event.changes.firstOrNull { it.id == first.id }
                // Measured from the first down to the latest change of that same pointer; if the
                // pointer is absent from the event, the duration is 0.
                pressDuration = (pinnedChange?.uptimeMillis ?: first.uptimeMillis) - first.uptimeMillis
                // A change already consumed by another handler aborts the gesture without a click.
                if (event.changes.any { it.isConsumed }) return@awaitEachGesture
                val pressed = event.changes.filter { it.pressed }
                // Two or more fingers scroll instead of moving the cursor.
                if (pressed.size >= 2) {
                    twoFinger = true
                    // The pan is averaged over the pointers. Each 48dp of vertical pan is one
                    // scroll step, so 24dp downward gives scroll(0.5f).
                    val pan = event.calculatePan()
                    session.scroll(pan.y / 48.dp.toPx())
                } else if (!twoFinger && pinnedChange != null) {
                    val delta = pinnedChange.position - pinnedChange.previousPosition
                    if (delta != Offset.Zero) {
                        val size = currentDisplaySize.value()
                        session.moveRelative(delta.x, delta.y, size.x, size.y)
                        moved = true
                    }
                }
                event.changes.forEach { it.consume() }
                // The loop ends only when no pointer remains pressed, meaning the last finger has
                // lifted.
                if (pressed.isEmpty()) break
            }
            // A tap without movement clicks; holding past the long-press timeout clicks the secondary button.
            if (!moved && !twoFinger) session.click(pressDuration >= viewConfiguration.longPressTimeoutMillis)
        }
    }
}

/**
 * Lays out two wrapping rows: first the mode chip and any caller extras, then five action buttons.
 */
@Composable
fun RemotePointerControls(
    session: RemoteInputSession,
    enabled: Boolean,
    cursorMode: Boolean,
    onCursorMode: (Boolean) -> Unit,
    extraControls: @Composable () -> Unit = {},
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        FilterChip(
            selected = cursorMode,
            onClick = { session.releaseAll(); onCursorMode(!cursorMode) },
            label = { Text(if (cursorMode) "\ud130\uce58\ud328\ub4dc" else "\uc9c1\uc811 \ud130\uce58") },
            modifier = Modifier.heightIn(min = 48.dp).testTag("cursor_mode"),
        )
        extraControls()
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // List position fixes the index used by onClick and the icon choice: 0 left, 1 right, 2
        // wheel up, 3 wheel down, 4 drag. Reordering entries breaks that mapping. The drag label
        // follows session.isDragging at composition time.
        listOf("\ud074\ub9ad" to "remote_left", "\uc6b0\ud074\ub9ad" to "remote_right", "\ud720 \u2191" to "remote_wheel_up", "\ud720 \u2193" to "remote_wheel_down", (if (session.isDragging) "\ub4dc\ub798\uadf8 \ud574\uc81c" else "\ub4dc\ub798\uadf8") to "remote_drag").forEachIndexed { index, (label, tag) ->
            FilledTonalButton(
                onClick = { when (index) { 0 -> session.click(); 1 -> session.click(true); 2 -> { session.syncPosition(); session.scroll(1f) }; 3 -> { session.syncPosition(); session.scroll(-1f) }; 4 -> session.toggleDrag() } },
                modifier = Modifier.heightIn(min = 48.dp).testTag(tag),
                enabled = enabled,
                shape = MaterialTheme.shapes.small,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            ) {
                // Only indices 0 and 1 get a mouse icon; the rest show plain text.
                if (index < 2) {
                    IconLabel(
                        resId = if (index == 0) R.drawable.ic_ov_mouse_left else R.drawable.ic_ov_mouse_right,
                        label = label,
                    )
                } else {
                    Text(label)
                }
            }
        }
    }
}

@Composable
fun RemoteCursor(session: RemoteInputSession, position: Offset, modifier: Modifier = Modifier) {
    val currentX = session.x
    val currentY = session.y
    // A thick black ring sits under a thinner white ring of radius 8dp, followed by a white cross
    // 24dp across, so the mark stays visible on both light and dark content.
    Canvas(modifier) {
        drawCircle(Color.Black, 8.dp.toPx(), position, style = Stroke(3.dp.toPx()))
        drawCircle(Color.White, 8.dp.toPx(), position, style = Stroke(1.5.dp.toPx()))
        drawLine(Color.White, position - Offset(12.dp.toPx(), 0f), position + Offset(12.dp.toPx(), 0f), strokeWidth = 1.5.dp.toPx())
        drawLine(Color.White, position - Offset(0f, 12.dp.toPx()), position + Offset(0f, 12.dp.toPx()), strokeWidth = 1.5.dp.toPx())
    }
}
