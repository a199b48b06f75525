/*
 * Renders the OverDesk remote desktop screen in Compose. While the phase is not CONNECTED it shows
 * a Desk ID form that sends a connection request. Once connected it shows the remote video with a
 * header, a toolbar and floating menu and close buttons. Every decision is derived from the
 * OverDeskState passed in on each composition, plus a few saved UI flags. All outgoing actions go
 * through the callbacks: onConnect, onDisconnect, onAttachSurface, and onInput for each DeskInput
 * built from the shared input session. That session gets releaseAll before full screen is entered
 * or left and before disconnecting.
 */
package com.dalratec.overmobile.ui

import android.view.Surface
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface as MaterialSurface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalratec.overmobile.R
import com.dalratec.overmobile.control.TouchMapper
import com.dalratec.overmobile.desk.DeskInput
import com.dalratec.overmobile.desk.DeskInputStatus
import com.dalratec.overmobile.desk.OverDeskPhase
import com.dalratec.overmobile.desk.OverDeskState
import com.dalratec.overmobile.runtime.requireValidOverDeskId
import kotlin.math.min

/**
 * Screen entry point; the caller owns the OverDeskState and updates it in response to the
 * callbacks, and starting marks a request being prepared before the state's phase reflects it.
 */
@Composable
fun OverDeskScreen(
    desk: OverDeskState,
    onConnect: (String) -> Unit,
    onAttachSurface: (Surface?) -> Unit,
    onInput: (DeskInput) -> Unit,
    onDisconnect: () -> Unit,
    starting: Boolean = false,
) {
    // Seeded from desk.deskId only on first composition, so later changes to desk.deskId do not
    // overwrite what the user typed; rememberSaveable keeps it across configuration changes.
    var deskId by rememberSaveable { mutableStateOf(desk.deskId.orEmpty()) }
    var showCursor by rememberSaveable { mutableStateOf(false) }
    var fullScreen by rememberSaveable { mutableStateOf(false) }
    var controlsVisible by rememberSaveable { mutableStateOf(true) }
    // Plain remember, unlike the flags above, so an open help dialog is not restored after
    // recreation.
    var infoDialog by remember { mutableStateOf(false) }
    val connected = desk.phase == OverDeskPhase.CONNECTED
    // Retry is offered only for a FAILED phase whose state allows it; FAILED with retryAllowed
    // false leaves the form disabled.
    val retryRequest = desk.phase == OverDeskPhase.FAILED && desk.retryAllowed
    // starting counts as an active request even while the phase is still READY or FAILED, which
    // disables entry during that window.
    val activeRequest = starting || desk.phase == OverDeskPhase.REQUESTING ||
        desk.phase == OverDeskPhase.CONNECTING
    // Example: phase FAILED, retryAllowed true, starting false gives activeRequest false and
    // retryRequest true, so enterRequest is true and the ID field is enabled.
    val enterRequest = !activeRequest && (desk.phase == OverDeskPhase.READY || retryRequest)
    // requireValidOverDeskId is treated as passing when it returns without throwing; it is only
    // evaluated when entry is enabled, so a valid ID still cannot be sent during an active
    // request.
    val requestIdValid = enterRequest && runCatching {
        requireValidOverDeskId(deskId)
    }.isSuccess
    // Remote dimensions must be positive because every pointer event sent below carries
    // remoteWidth and remoteHeight.
    val canControl = connected && desk.inputAllowed &&
        desk.remoteWidth > 0 && desk.remoteHeight > 0
    // Lets the remembered lambdas below always call the newest onInput without being recreated
    // when the caller passes a new lambda.
    val latestOnInput by rememberUpdatedState(onInput)
    // Holds the input session so that the button and wheel lambdas, created before the session
    // exists, can read its current cursor position.
    val sessionRef = remember { mutableStateOf<RemoteInputSession?>(null) }
    // Keyed on desk so the remote width and height captured here follow the latest state; a new
    // desk value creates new lambdas.
    val onCursorMove = remember(desk) { { x: Int, y: Int ->
        latestOnInput(DeskInput.MouseMove(x, y, desk.remoteWidth, desk.remoteHeight))
    } }
    val onPointerButton = remember(desk) { { right: Boolean, down: Boolean ->
        val session = sessionRef.value
        latestOnInput(
            DeskInput.MouseButton(
                if (right) "right" else "left", down, session?.x ?: 0, session?.y ?: 0,
                desk.remoteWidth, desk.remoteHeight,
            ),
        )
    } }
    val onScroll = remember(desk) { { clicks: Int ->
        val session = sessionRef.value
        latestOnInput(
            DeskInput.MouseWheel(
                clicks, session?.x ?: 0, session?.y ?: 0, desk.remoteWidth, desk.remoteHeight,
            ),
        )
    } }
    // Not keyed on desk because keyboard events carry no coordinates.
    val onKey = remember { { key: RemotePhysicalKey, down: Boolean, repeat: Boolean ->
        latestOnInput(DeskInput.Keyboard(key.vk, down, extended = key.extended, repeat = repeat))
    } }
    val onReleaseInput = remember { { latestOnInput(DeskInput.ReleaseAll) } }
    // The same session is shared by the header, toolbar, video surface and back handler, all of
    // which may call releaseAll on it.
    val input = rememberRemoteInputSession(
        desk.deskId, desk.remoteWidth, desk.remoteHeight, canControl,
        onCursorMove, onPointerButton, onScroll, onKey, onReleaseInput,
    )
    // Published after each successful composition, so sessionRef never points at a session from a
    // composition that was discarded.
    SideEffect { sessionRef.value = input }
    // Only intercepts back in full screen. It releases held input first so no key or button stays
    // pressed on the remote side, then restores the header and toolbar.
    BackHandler(enabled = fullScreen) {
        input.releaseAll(); fullScreen = false; controlsVisible = true
    }
    val softwareKeyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Runs only when the phase changes, using the flags computed in that composition; a change in
    // starting alone does not rerun it.
    LaunchedEffect(desk.phase) {
        // Drops focus and hides the soft keyboard once a request is under way or connected, so the
        // keyboard does not cover the progress or the video.
        if (activeRequest || connected) {
            focusManager.clearFocus()
            softwareKeyboard?.hide()
        }
        // Any phase other than CONNECTED forces the normal layout back, so a dropped connection
        // never leaves the screen in full screen with the controls hidden.
        if (!connected) {
            fullScreen = false; controlsVisible = true
        }
    }
    // Exhaustive over phases; inside CONNECTED the checks run in order, so a video error outranks
    // any input status, and a recovering or failed input outranks inputAllowed.
    val status = when (desk.phase) {
        OverDeskPhase.IDLE -> "실행 권한 확인 중"
        OverDeskPhase.READY -> "연결할 PC의 Desk ID를 입력하세요."
        OverDeskPhase.REQUESTING -> "PC에서 연결 승인을 기다리고 있습니다."
        OverDeskPhase.CONNECTING -> "승인된 PC에 연결 중입니다."
        OverDeskPhase.CONNECTED -> when {
                desk.videoError != null -> "제어 연결 유지 · 영상 복구 실패"
                desk.inputStatus == DeskInputStatus.RECOVERING -> "연결됨 · 입력 다시 연결 중"
                desk.inputStatus == DeskInputStatus.FAILED -> "연결됨 · 입력 복구 실패 · 화면 보기 전용"
                desk.inputAllowed -> "연결됨 · 원격 입력 사용 가능"
                else -> "연결됨 · 화면 보기 전용"
            }
        OverDeskPhase.FAILED -> "연결하지 못했습니다."
    }
    if (infoDialog) {
        AlertDialog(
            onDismissRequest = { infoDialog = false },
            confirmButton = { TextButton(onClick = { infoDialog = false }) { Text("확인") } },
            title = { Text("안내") },
            text = { Text("원격 제어 도구 안내입니다.") },
        )
    }
    // Outer Box lets the menu and close buttons below overlay the Column with Modifier.align; the
    // insets keep content clear of system bars and the keyboard.
    Box(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding(),
    ) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (!fullScreen) {
            if (connected) {
                // The last callback enters full screen and also hides the controls, releasing
                // input first like the disconnect callback.
                RemoteSessionHeader(
                    "OverDesk · ${desk.deskId.orEmpty()}",
                    status,
                    "연결 종료",
                    { input.releaseAll(); onDisconnect() },
                    { input.releaseAll(); fullScreen = true; controlsVisible = false },
                    true,
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("OverDesk", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "상대 PC의 승인을 받아 연결합니다.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The same disconnect callback serves both to cancel an active request and to
                    // leave the screen; only the label changes.
                    TextButton(onClick = { input.releaseAll(); onDisconnect() }) {
                        Text(if (activeRequest) "요청 취소" else "홈으로")
                    }
                }
            }
        }
        if (connected) {
            // While connected a blank errorMessage is skipped; the form below passes errorMessage
            // to ErrorMessage as it is.
            desk.errorMessage?.takeIf(String::isNotBlank)?.let { ErrorMessage(it) }
            desk.videoError?.let { ErrorMessage(it) }
        }
        Box(
            Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Composed in every phase so its view and surface persist across phase changes; when
            // not connected the opaque form drawn after it covers it.
            DeskVideoSurface(
                desk = desk,
                input = input,
                cursorMode = showCursor,
                onAttachSurface = onAttachSurface,
                modifier = Modifier.fillMaxSize().testTag("desk_remote_surface"),
            )
            if (!connected) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    Column(
                        modifier = Modifier
                            .widthIn(max = 560.dp)
                            .fillMaxWidth()
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            OverviewMark(iconRes = R.drawable.ic_ov_monitor)
                            Text(
                                if (activeRequest) "PC 연결 준비 중" else "Desk ID로 연결",
                                style = MaterialTheme.typography.headlineMedium,
                            )
                            if (activeRequest) {
                                Text(
                                    if (starting) "새 연결 권한을 확인하고 있습니다." else status,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                        OutlinedCard {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(18.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Flags an error only when all 10 digits are present and
                                // validation fails, so a partly typed ID is not shown as wrong.
                                val digitsInvalid = deskId.length == 10 &&
                                    runCatching { requireValidOverDeskId(deskId) }.isFailure
                                OutlinedTextField(
                                    value = deskId,
                                    onValueChange = {
                                        val next = it.filterNot(Char::isWhitespace).filterNot('-'::equals)
                                        if (next.length <= 10 && next.all { char -> char in '0'..'9' }) deskId = next
                                    },
                                    label = { Text("Desk ID") },
                                    supportingText = {
                                        Text(
                                            if (digitsInvalid) "번호를 다시 확인하세요."
                                            else "PC의 OverDesk에 표시된 번호를 입력하세요.",
                                        )
                                    },
                                    singleLine = true,
                                    enabled = enterRequest,
                                    isError = digitsInvalid,
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Number,
                                        imeAction = ImeAction.Go,
                                    ),
                                    keyboardActions = KeyboardActions(onGo = {
                                        if (requestIdValid) onConnect(deskId)
                                    }),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("desk_id"),
                                )
                                // Placed between the field and the button so request errors appear
                                // next to the form that caused them.
                                ErrorMessage(desk.errorMessage)
                                // Sends the raw deskId; the enabled flag keeps the button off
                                // unless requestIdValid holds.
                                Button(
                                    onClick = { onConnect(deskId) },
                                    enabled = requestIdValid,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 48.dp)
                                        .testTag("desk_connect"),
                                    shape = MaterialTheme.shapes.small,
                                ) {
                                    // The retry wording appears only when the typed ID still
                                    // equals the ID in the failed state; editing the ID switches
                                    // back to a new-request label.
                                    Text(
                                        if (retryRequest && deskId == desk.deskId) "같은 PC에 다시 요청"
                                        else "PC에 연결 요청",
                                    )
                                }
                                // Progress shows for starting as well as REQUESTING and
                                // CONNECTING, matching activeRequest.
                                if (activeRequest) {
                                    LinearProgressIndicator(Modifier.fillMaxWidth())
                                }
                            }
                        }
                        // REQUESTING is checked before retryRequest; CONNECTING and READY fall
                        // through to the general explanation.
                        Text(
                            when {
                                desk.phase == OverDeskPhase.REQUESTING ->
                                    "PC에 표시된 연결 요청을 승인해 주세요. 취소하려면 위의 요청 취소를 누르세요."
                                retryRequest ->
                                    "번호를 확인한 뒤 새 연결 승인을 요청하세요."
                                else ->
                                    "상대방이 PC에서 승인하면 화면이 열립니다. 무인 접속은 지원하지 않습니다."
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
        // The toolbar's hide callback only clears controlsVisible; full screen is not affected.
        if (connected && controlsVisible) {
            RemoteSessionToolbar(
                input, canControl, showCursor,
                { showCursor = it },
                { controlsVisible = false },
                onHelp = { infoDialog = true },
            )
        }
    }
    // Shown whenever the connected controls are hidden, including in full screen, as the only way
    // to bring the toolbar back.
    if (connected && !controlsVisible) {
        MaterialSurface(
            modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
        ) {
            TextButton(onClick = { controlsVisible = true }) { Text("메뉴") }
        }
    }
    // Close button for full screen mirrors the back handler, so both exits release input and
    // restore the controls.
    if (fullScreen && connected) {
        MaterialSurface(
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
        ) {
            IconButton(onClick = { input.releaseAll(); fullScreen = false; controlsVisible = true }) {
                Text("✕")
            }
        }
    }
    }
}

/**
 * Draws the remote video letterboxed inside a black box and stacks the input layers over it. The
 * measured view size goes into a state shared with the point mapper, the trackpad rectangle, the
 * touch handler and the cursor position. Control here also needs positive video dimensions,
 * because both the fitting and the mapping divide by them.
 */
@Composable
private fun DeskVideoSurface(
    desk: OverDeskState,
    input: RemoteInputSession,
    cursorMode: Boolean,
    onAttachSurface: (Surface?) -> Unit,
    modifier: Modifier,
) {
    // Written by onSizeChanged; it stays Zero until the first layout, and the mapping function
    // returns null for that size.
    val size = remember { mutableStateOf(IntSize.Zero) }
    val canControl = desk.phase == OverDeskPhase.CONNECTED && desk.inputAllowed &&
        desk.remoteWidth > 0 && desk.remoteHeight > 0 && desk.videoWidth > 0 && desk.videoHeight > 0

    val point = DeskPointMapper(canControl, desk, size)

    BoxWithConstraints(
        modifier
            .background(Color.Black)
            .clipToBounds()
            .onSizeChanged { size.value = it },
        contentAlignment = Alignment.Center,
    ) {
        // Null means no video size is known yet; it selects full-size layout and the waiting text
        // below.
        val ratio = if (desk.videoWidth > 0 && desk.videoHeight > 0) {
            desk.videoWidth.toFloat() / desk.videoHeight.toFloat()
        } else {
            null
        }
        // Fits the video inside the box. Example: box 400x300 dp, video 1920x1080 (ratio 1.78);
        // 400/300 = 1.33 is not greater than the ratio, so the width is 400 dp and the height is
        // 400/1.78 = 225 dp.
        val media = if (ratio != null && maxHeight > 0.dp) {
            if (maxWidth / maxHeight > ratio) Modifier.height(maxHeight).width(maxHeight * ratio)
            else Modifier.width(maxWidth).height(maxWidth / ratio)
        } else {
            Modifier.fillMaxSize()
        }
        // factory and update pass the same connected flag and callback, so the view has its state
        // from creation and then follows every recomposition; onRelease hands the view to
        // DeskTextureView.release when it leaves the composition.
        AndroidView(
            factory = { DeskTextureView(it).apply { update(desk.phase == OverDeskPhase.CONNECTED, onAttachSurface) } },
            modifier = media,
            onRelease = DeskTextureView::release,
            update = { view -> view.update(desk.phase == OverDeskPhase.CONNECTED, onAttachSurface) },
        )
        // Returns the fitted video size, not a position, packed in an Offset. Example: view
        // 1080x1920 px, video 1920x1080 gives fitScale = min(0.5625, 1.78) = 0.5625 and the result
        // 1080 x 607.5.
        fun videoRect(): Offset {
            if (ratio == null) return Offset.Zero
            val fitScale = min(size.value.width.toFloat() / desk.videoWidth, size.value.height.toFloat() / desk.videoHeight)
            return Offset(desk.videoWidth * fitScale, desk.videoHeight * fitScale)
        }
        // Hardware input uses the full view area and the point mapper, whether or not cursor mode
        // is on.
        val focusModifier = Modifier.matchParentSize().remoteHardwareInput(input, canControl, point)
        val trackpadModifier = focusModifier.remoteTrackpadInput(input, canControl && cursorMode, ::videoRect)
        // size, canControl and cursorMode are keys, so the touch handler restarts when any of them
        // changes. Touches act only in direct mode, because cursor mode is handled by the trackpad
        // modifier.
        val inputModifier = trackpadModifier.pointerInput(
            input, canControl, cursorMode, size.value,
            block = DeskPointerInputHandler(canControl, cursorMode, input, desk, size),
        )
        // The input modifiers sit on their own Box laid over the video, so they receive pointer
        // events across the whole view, not just the letterboxed area.
        Box(inputModifier)
        if (cursorMode && canControl) {
            // Places the cursor by scaling the remote position into the fitted video, centred on
            // the view. Example: view 1080x1920, video 1920x1080, scale 0.5625, input.x 960 of
            // width 1920; (0.5 - 0.5) * 1080 = 0, so the cursor x is 540.
            val scale = min(size.value.width.toFloat() / desk.videoWidth, size.value.height.toFloat() / desk.videoHeight)
            val cursorOffset = Offset(
                (size.value.width / 2f) + ((input.x.toFloat() / input.width) - 0.5f) * desk.videoWidth * scale,
                (size.value.height / 2f) + ((input.y.toFloat() / input.height) - 0.5f) * desk.videoHeight * scale,
            )
            RemoteCursor(input, cursorOffset, Modifier.matchParentSize())
        }
        // Drawn last, so the waiting text overlays the video area until video dimensions arrive.
        if (ratio == null) Box(Modifier.fillMaxSize(), Alignment.Center) {
            Text("영상 대기 중", color = Color.White)
        }
    }
}

// Maps a position on the view to remote desktop coordinates; null when outside the video.
internal fun deskVideoSurfacePoint(
    enabled: Boolean,
    desk: OverDeskState,
    viewSize: MutableState<IntSize>,
    offset: Offset,
): Pair<Int, Int>? {
    // Read on every call, so the mapping follows the latest measured view size.
    val bounds = viewSize.value
    // A zero-sized view, a disabled flag or a point that TouchMapper.contains rejects for the
    // fitted video all yield null.
    if (!enabled || bounds.width <= 0 || bounds.height <= 0 || !TouchMapper.contains(offset.x, offset.y, bounds.width, bounds.height, desk.videoWidth, desk.videoHeight)) return null
    // TouchMapper.map receives the view, video and remote sizes; only the x and y of its result
    // are returned.
    return TouchMapper.map(offset.x, offset.y, bounds.width, bounds.height, desk.videoWidth, desk.videoHeight, desk.remoteWidth, desk.remoteHeight).let { it.x to it.y }
}
