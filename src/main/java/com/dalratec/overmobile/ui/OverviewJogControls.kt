/*
 * Builds the Compose controls for driving a remote pointer through a RemoteInputSession: a
 * landscape lock for small phones, an on-screen jog pad with mouse buttons and a wheel, and a
 * toolbar dock. The overlay and the dock turn taps, long presses and drags into calls on the
 * shared session, such as click, scroll, moveRelative, toggleDrag and key taps. The session is the
 * only state these pieces share, and the overlay and dock read its drag state to pick their
 * labels. Dock actions that open another screen, switch mode or hide the session call releaseAll
 * first, and the jog pad also releases everything when it leaves composition.
 */
package com.dalratec.overmobile.ui

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dalratec.overmobile.MainActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Asks for sensor landscape while composed, but only on screens whose smallest width is under
 * 600dp and only when the hosting activity is MainActivity.
 */
@Composable
fun PhoneControlLandscape() {
    val context = LocalContext.current
    // Walks the ContextWrapper chain until it reaches an Activity, giving null if there is none;
    // remembering it per context means the walk runs once for each context.
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>().firstOrNull()
    }
    // smallestScreenWidthDp is the shorter screen side whatever the orientation, so rotating into
    // landscape does not flip this flag and retrigger the effect.
    val smallPhone = LocalConfiguration.current.smallestScreenWidthDp < 600
    val shouldRotate = smallPhone && activity is MainActivity
    // Keyed on activity and shouldRotate, so the previous result is disposed and the request is
    // redone whenever either one changes.
    DisposableEffect(activity, shouldRotate) {
        // In multi-window mode the orientation request is skipped.
        if (shouldRotate) activity?.takeIf { !it.isInMultiWindowMode }?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Resets to unspecified rather than to any earlier requested orientation, and only when
        // this effect was allowed to rotate and the activity is not just being recreated.
        PhoneOrientationLock(shouldRotate, activity)
    }
}

/**
 * Draws the pointer controls over the remote view; enabled greys out every control, and jog
 * decides whether the joystick pad is shown at all.
 */
@Composable
fun OverviewJogOverlay(
    input: RemoteInputSession,
    enabled: Boolean,
    jog: Boolean,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        if (jog) {
            RemoteJog(input, enabled, Modifier.align(Alignment.BottomStart))
        }

        // Uses the surface colour at 93% alpha as the shared background for the buttons and the
        // wheel group, so the remote content shows faintly behind them.
        val buttonBg = MaterialTheme.colorScheme.surface.copy(.93f)

        // Kept as composable lambdas so both layouts below reuse the same controls; only one
        // branch runs, so each control is composed once.
        val LeftButton = @Composable {
            // A Surface with combinedClickable instead of a Button so that a long press can be
            // handled: a tap sends a plain click and a long press toggles drag mode.
            Surface(
                modifier = Modifier
                    .sizeIn(minWidth = 56.dp, minHeight = 48.dp)
                    .testTag("remote_left")
                    .combinedClickable(
                        enabled = enabled,
                        onClick = {
                            input.click()
                        },
                        onLongClick = {
                            input.toggleDrag()
                        }
                    ),
                shape = MaterialTheme.shapes.medium,
                color = buttonBg
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The label follows input.isDragging, so after a long press it shows the drag
                    // label until drag is toggled off again.
                    val label = if (input.isDragging) "드래그" else "왼쪽"
                    Text(label)
                }
            }
        }

        val RightButton = @Composable {
            // Passes true to click, which is how this right button differs from the left button's
            // argument-less click.
            FilledTonalButton(
                onClick = {
                    input.click(true)
                },
                modifier = Modifier.sizeIn(minWidth = 56.dp, minHeight = 48.dp)
                    .testTag("remote_right"),
                enabled = enabled,
                contentPadding = PaddingValues(horizontal = 8.dp)
            ) {
                Text("오른쪽")
            }
        }

        // A 48dp touch area whose drag handling comes from OverviewJogWheelDragHandler;
        // pointerInput restarts that handler whenever enabled changes.
        val WheelDrag = @Composable {
            Box(
                Modifier
                    .size(48.dp)
                    .testTag("remote_wheel")
                    .semantics(mergeDescendants = false) { contentDescription = "휠 드래그" }
                    // Drags on the wheel area scroll the remote view at the pointer.
                    .pointerInput(enabled, block = OverviewJogWheelDragHandler(enabled, input)),
                contentAlignment = Alignment.Center
            )
            {
                Text("휠", style = MaterialTheme.typography.labelMedium)
            }
        }

        // maxHeight is measured inside the 8dp vertical padding. The tall column needs 48 + 144 +
        // 48 plus two 4dp gaps, which is 248dp, while the short layout needs only 48 + 4 + 48,
        // which is 100dp.
        Column(
            Modifier.align(Alignment.BottomEnd),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.End
        ) {
            // Short screens put the buttons side by side and the wheel row below.
            if (this@BoxWithConstraints.maxHeight < 280.dp) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    LeftButton()
                    RightButton()
                }
                Surface(shape = MaterialTheme.shapes.medium, color = buttonBg) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // Up step, drag area and down step sit side by side in one grouped
                        // surface.
                        WheelStep(input, enabled, true)
                        WheelDrag()
                        WheelStep(input, enabled, false)
                    }
                }
            } else {
                LeftButton()
                Surface(shape = MaterialTheme.shapes.medium, color = buttonBg) {
                    // The vertical layout stacks the wheel group between the left and right
                    // buttons, with up above the drag area and down below it.
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        WheelStep(input, enabled, true)
                        WheelDrag()
                        WheelStep(input, enabled, false)
                    }
                }
                RightButton()
            }
        }
    }
}

/**
 * Sends a single wheel notch per tap.
 */
@Composable
private fun WheelStep(session: RemoteInputSession, enabled: Boolean, up: Boolean) {
    val contentDesc = if (up) "위로 스크롤" else "아래로 스크롤"
    // syncPosition runs before scroll, so each notch is sent only after the session has synced its
    // position.
    IconButton(
        onClick = {
            session.syncPosition()
            session.scroll(if (up) 1f else -1f)
        },
        modifier = Modifier
            .size(48.dp)
            .testTag(if (up) "remote_wheel_up" else "remote_wheel_down")
            .semantics(mergeDescendants = false) { contentDescription = contentDesc },
        enabled = enabled
    ) {
        Text(if (up) "↑" else "↓")
    }
}

/**
 * A virtual joystick where the drag sets a stick vector and the effect below turns that vector
 * into repeated relative pointer moves.
 */
@Composable
private fun RemoteJog(session: RemoteInputSession, enabled: Boolean, modifier: Modifier) {
    // Each component lies within -1..1 and the vector is zero while untouched; the state resets
    // when the session changes.
    var stick by remember(session) { mutableStateOf(Offset.Zero) }
    // While the stick is deflected, keep moving the pointer every frame.
    LaunchedEffect(session, enabled, stick) {
        // Disabling clears the stick, which ends any running move loop and recentres the drawn
        // knob.
        if (!enabled) {
            stick = Offset.Zero; return@LaunchedEffect
        }
        // Because the effect is keyed on stick, every drag update cancels this loop and starts it
        // again with the new vector, and it stops once stick is back at zero.
        while (isActive && stick != Offset.Zero) {
            // Scales the vector by 9 per tick: a full right deflection of (1, 0) sends (9, 0)
            // every 16 ms.
            session.moveRelative(stick.x * 9f, stick.y * 9f, 600f, 600f)
            delay(16L)
        }
    }
    // Releases everything the session holds when the pad leaves composition or the session is
    // replaced.
    DisposableEffect(session) { onDispose { session.releaseAll() } }
    Canvas(
        modifier
            .size(116.dp)
            .testTag("remote_jog")
            .pointerInput(session, enabled) {
                // Direction from the pad centre, shrunk near the centre and capped at unit length.
                fun read(offset: Offset): Offset {
                    // Example on a 300px pad: deadZone is 108px and the centre is (150, 150). A
                    // touch at x=204 gives d=54, which is divided by 108 to make 0.5. A touch at
                    // x=300 gives d=150, which is divided by 150 to make 1.0.
                    val deadZone = size.width * .36f
                    val c = Offset(size.width / 2f, size.height / 2f)
                    val d = offset - c
                    // Dividing by the larger of the distance and deadZone scales touches inside
                    // the dead radius down proportionally and normalises touches outside it to
                    // length 1.
                    return d / d.getDistance().coerceAtLeast(deadZone)
                }
                // While disabled no detector runs, so touches on the pad do nothing; the keys
                // restart the detector when enabled or the session changes.
                if (enabled)
                    // Each drag change is marked consumed, so other pointer handlers that check
                    // consumption ignore it.
                    detectDragGestures(
                        onDragStart = { stick = read(it) },
                        onDragEnd = { stick = Offset.Zero },
                        onDragCancel = { stick = Offset.Zero },
                        onDrag = { change, _ -> change.consume(); stick = read(change.position) }
                    )
            }) {
        // A dark filled disc, then a white ring drawn 2dp inside its edge that dims when the pad
        // is disabled.
        drawCircle(Color(0xDB17212C), radius = size.minDimension / 2f)
        drawCircle(
            color = Color.White.copy(alpha = if (enabled) .7f else .25f),
            radius = size.minDimension / 2f - 2.dp.toPx(),
            style = Stroke(2.dp.toPx())
        )
        val muted = Color.White.copy(alpha = .35f)
        // Crosshair lines are inset 10dp from the pad edges.
        drawLine(
            muted,
            Offset(center.x, 10.dp.toPx()),
            Offset(center.x, size.height - 10.dp.toPx())
        )
        drawLine(
            muted,
            Offset(10.dp.toPx(), center.y),
            Offset(size.width - 10.dp.toPx(), center.y)
        )
        // The knob is offset by the stick times 30% of the smaller side, so on the 116dp pad a
        // full deflection puts its centre 34.8dp from the middle.
        drawCircle(
            color = Color.White.copy(alpha = if (enabled) .9f else .3f),
            radius = 20.dp.toPx(),
            center = center + stick * (size.minDimension * .3f)
        )
    }
}

/**
 * A horizontally scrolling toolbar of session actions, with an optional second row of quick keys
 * below it.
 */
@Composable
fun OverviewControlDock(
    input: RemoteInputSession,
    enabled: Boolean,
    mode: PointerMode,
    onMode: (PointerMode) -> Unit,
    onKeyboard: () -> Unit,
    onSettings: () -> Unit,
    onHelp: () -> Unit,
    onHide: () -> Unit
) {
    // Local UI flags for the two menus and the quick-key row; they are separate from the session
    // and reset whenever this composable leaves composition.
    var moreMenu by remember { mutableStateOf(false) }
    var pointerMenu by remember { mutableStateOf(false) }
    var quickKeysShown by remember { mutableStateOf(false) }
    Surface(Modifier.testTag("session_tools"), tonalElevation = 3.dp) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box {
                    // The mode menu is not gated by enabled, so the mode can still be changed
                    // while input is disabled.
                    TextButton(onClick = { pointerMenu = true }, modifier = Modifier.testTag("cursor_mode")) {
                        Text(text = "조작 방식 · ${mode.label} ▾")
                    }
                    DropdownMenu(pointerMenu, onDismissRequest = { pointerMenu = false }) {
                        for (entry in PointerMode.entries) {
                            // releaseAll runs before onMode, so no button or key held in the old
                            // mode stays held in the new one.
                            DropdownMenuItem(
                                text = { Text(entry.label) }, onClick = {
                                    input.releaseAll(); onMode(entry); pointerMenu = false
                                }
                            )
                        }
                    }
                }
                // Toggles drag without releasing other input, matching the long press on the
                // overlay's left button.
                TextButton(
                    onClick = {
                        input.toggleDrag()
                    },
                    enabled = enabled,
                    modifier = Modifier.testTag("remote_drag")
                ) { Text(if (input.isDragging) "드래그 해제" else "드래그") }
                TextButton(onClick = {
                    input.releaseAll(); onKeyboard()
                }, enabled = enabled, modifier = Modifier.testTag("remote_keyboard").semantics(mergeDescendants = false){contentDescription="키보드"}){Text("키보드")}
                // Showing or hiding the quick-key row also releases any held input.
                TextButton(onClick = {
                    input.releaseAll(); quickKeysShown = !quickKeysShown
                }, enabled = enabled) { Text("빠른키") }
                Box {
                    TextButton(onClick = { moreMenu = true }) { Text("더보기 ▾") }
                    DropdownMenu(moreMenu, { moreMenu = false }) {
                        DropdownMenuItem(
                            text = { Text("설정") }, onClick = {
                                moreMenu = false; input.releaseAll(); onSettings()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("도움말") }, onClick = {
                                moreMenu = false; input.releaseAll(); onHelp()
                            }
                        )
                        // Among the menu items only this one is gated by enabled; settings, help
                        // and hide work even while input is disabled.
                        DropdownMenuItem(
                            text = { Text("강제 입력 해제") }, onClick = {
                                moreMenu = false; input.releaseAll()
                            }, enabled = enabled
                        )
                        DropdownMenuItem(
                            text = { Text("세션 숨기기") }, onClick = {
                                moreMenu = false; input.releaseAll(); onHide()
                            }
                        )
                    }
                }
            }
            // Each key is sent as a single tapKey; the Ctrl+A button sends a key-down, a tap, then
            // a key-up, and that order is what makes it a chord.
            if (quickKeysShown)
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Label to Windows virtual-key code.
                    listOf(
                        "Esc" to 27,
                        "Tab" to 9,
                        "Enter" to 13,
                        "⌫" to 8,
                        "Win" to 91,
                        "Delete" to 46
                    ).forEach { (label, code) ->
                        TextButton(onClick = { input.tapKey(code) }, enabled = enabled) { Text(label) }
                    }
                    // Ctrl (17) held while tapping A (65).
                    TextButton(onClick = {
                        input.key(RemotePhysicalKey(17),true);input.tapKey(65);input.key(RemotePhysicalKey(17),false)
                    }, enabled = enabled) { Text("Ctrl+A") } }
        }
    }
}
