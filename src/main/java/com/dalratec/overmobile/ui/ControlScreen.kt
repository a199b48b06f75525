/*
 * Renders the remote-control screen for one selected PC: a video surface whose Android Surface is
 * handed out through onAttachSurface, with touch, trackpad and hardware input turned into
 * RemoteInput commands. ControlScreen derives readiness and status labels from
 * OverviewControlState and the preferences, builds one RemoteInputSession whose move, button,
 * wheel and key callbacks forward to onInput, and switches between the header, the dock, a
 * full-screen input mode, a text composer and a settings overlay. RemoteSurface fits the stream
 * into its box, applies pinch zoom and pan through a graphics layer, and maps touches back through
 * that transform to input coordinates via TouchMapper. Many of the mode switches call releaseAll
 * on the session first.
 */
package com.dalratec.overmobile.ui

import android.content.res.Configuration
import android.view.Surface as AndroidSurface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalratec.overmobile.ControlSettingError
import com.dalratec.overmobile.control.ControlVideoSettings
import com.dalratec.overmobile.control.IntPoint
import com.dalratec.overmobile.control.OverviewControlPhase
import com.dalratec.overmobile.control.OverviewControlState
import com.dalratec.overmobile.control.PcControlDetails
import com.dalratec.overmobile.control.PcInputBackend
import com.dalratec.overmobile.control.RemoteInput
import com.dalratec.overmobile.control.StreamInfo
import com.dalratec.overmobile.control.TouchMapper
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

@Composable
fun ControlScreen(
    control: OverviewControlState,
    onAttachSurface: (AndroidSurface?) -> Unit,
    onInput: (RemoteInput) -> Unit,
    onDisconnect: () -> Unit,
    preferences: OverviewPreferences = rememberOverviewPreferences(),
    onVideoSettings: (String, ControlVideoSettings) -> Unit = { _, _ -> },
    onInputBackend: (String, PcInputBackend) -> Unit = { _, _ -> },
    settingError: ControlSettingError? = null,
    textDraft: RemoteTextDraft = remember(control.selectedPcId) { RemoteTextDraft() }
) {
    PhoneControlLandscape()
    val options = preferences.value
    // A PC with no entry in the details map gets a default PcControlDetails, so the backend reads
    // below work on its defaults instead of null.
    val details = control.details[control.selectedPcId] ?: PcControlDetails()
    // Keyed by the selected PC, so choosing another PC resets this to null and closes the settings
    // overlay; rememberSaveable keeps the open page across configuration changes.
    var showSettings by rememberSaveable(control.selectedPcId) { mutableStateOf<ControlSettingsPage?>(null) }
    val settingsOpen = showSettings != null
    // A counter rather than a flag: each increment from the settings fit action changes the key of
    // RemoteSurface's LaunchedEffect, which resets zoom and pan. The starting value 0 is skipped
    // there, so the first launch does not reset anything.
    val surfaceFitRequest = remember { mutableIntStateOf(0) }
    // True in the full-screen input mode, where the header is hidden and a close button is drawn
    // in the top end corner instead.
    var inputControlsVisible by rememberSaveable { mutableStateOf(false) }
    // Controls the dock and the jog overlay; the auto-hide effect below sets it to false after a
    // quiet period.
    var interfaceVisible by rememberSaveable { mutableStateOf(true) }
    var alertVisible by remember { mutableStateOf(false) }
    var textInputVisible by rememberSaveable { mutableStateOf(false) }
    // Any mode other than DIRECT counts as pointer mode: RemoteSurface then feeds the trackpad
    // handler and skips direct touch gestures.
    val pointerMode = options.pointerMode != PointerMode.DIRECT
    val inputBackend = details.backend
    // Input counts as pending either while the local request flag is set or while the PC reports
    // its backend phase as "switching".
    val inputPending = details.backendPending || inputBackend?.phase == "switching"
    val streamReady = control.phase == OverviewControlPhase.STREAMING && control.streamInfo != null
    // All four conditions must hold. This single flag enables the input session, the surface, the
    // dock, the jog overlay and the text composer.
    val directInputReady = streamReady &&
        !options.viewOnly &&
        inputBackend?.ready == true &&
        !details.backendPending
    // The first matching branch wins. View-only therefore outranks everything, so a view-only
    // session without a stream still shows the locked label rather than the waiting one.
    val inputStatus = when {
        options.viewOnly -> "보기 전용 · 입력 잠금"
        !streamReady -> "입력 대기"
        inputPending -> "입력 전환 중"
        inputBackend == null -> "PC 입력 상태 확인 중"
        !directInputReady -> "PC 입력 장치 확인 필요"
        else -> "조작 가능"
    }
    // Read through state so the lambdas below, which the input session keeps, always call the
    // latest onInput without the session being rebuilt.
    val currentOnInput by rememberUpdatedState(onInput)
    // With no stream info, width and height fall back to 1 so the session never receives a zero
    // size.
    val inputWidth = control.streamInfo?.inputWidth ?: 1
    val inputHeight = control.streamInfo?.inputHeight ?: 1
    val moveInput = { x: Int, y: Int -> currentOnInput(RemoteInput.Move(IntPoint(x, y))) }
    val buttonInput = { right: Boolean, down: Boolean ->
        currentOnInput(if (right) RemoteInput.RightButton(down) else RemoteInput.LeftButton(down))
    }
    val wheelInput = { delta: Int -> currentOnInput(RemoteInput.Wheel(delta)) }
    // The third Boolean is ignored; only the virtual key code and the down state reach the PC.
    val keyInput = { key: RemotePhysicalKey, down: Boolean, _: Boolean -> currentOnInput(RemoteInput.Key(key.vk, down)) }
    // The session is keyed by the selected PC id and built from the stream's input size. Its x, y
    // and isDragging are read later as state by the auto-hide effect, the autofocus zoom and the
    // cursor drawing.
    val inputSession = rememberRemoteInputSession(
        identity = control.selectedPcId,
        width = inputWidth,
        height = inputHeight,
        enabled = directInputReady,
        onMove = moveInput,
        onButton = buttonInput,
        onWheel = wheelInput,
        onKey = keyInput
    )
    // Runs after every successful composition, so a change to pointer or wheel speed in the
    // preferences reaches the existing session without rebuilding it.
    SideEffect {
        inputSession.pointerSpeed = options.pointerSpeed
        inputSession.wheelSpeed = options.wheelSpeed
    }
    // Because the cursor position and drag state are keys, any pointer move or drag change cancels
    // the pending delay and starts a new one. The interface hides only after 6 seconds with none
    // of these keys changing; for example, a move at 5 seconds restarts the full 6 seconds.
    LaunchedEffect(
        options.autoHide,
        interfaceVisible,
        textInputVisible,
        settingsOpen,
        inputSession.x,
        inputSession.y,
        inputSession.isDragging
    ) {
        if (options.autoHide &&
            interfaceVisible &&
            !textInputVisible &&
            !settingsOpen &&
            !inputSession.isDragging
        ) {
            delay(6_000)
            interfaceVisible = false
        }
    }
    // The settings overlay is composed only while a page is set. A setting error is shown only
    // when its pcId matches the selected PC.
    showSettings?.let { page ->
        val error = settingError?.takeIf { it.pcId == control.selectedPcId }
        // Positional callbacks, in order: page selection, video settings, input backend change,
        // fit-to-screen request and close. The video and backend callbacks do nothing while no PC
        // is selected.
        OverviewControlSettings(
            details,
            preferences,
            streamReady,
            page,
            { selected -> showSettings = selected },
            error,
            { settings ->
                control.selectedPcId?.let { onVideoSettings(it, settings) }
            },
            { backend ->
                inputSession.releaseAll()
                // releaseAll is called before the backend change is requested, so buttons and keys
                // pressed through the old backend are let go first.
                control.selectedPcId?.let { onInputBackend(it, backend) }
            },
            { surfaceFitRequest.intValue++ },
            { showSettings = null }
        )
    }
    // Routes commands coming from the surface. Moves, buttons and keys go through the session so
    // its position and pressed state stay in step with what is sent. Every other command, such as
    // a wheel step, goes straight to onInput.
    val onRemoteInput: (RemoteInput) -> Unit = { command ->
        when (command) {
            is RemoteInput.Move -> inputSession.moveTo(command.point.x, command.point.y)
            is RemoteInput.LeftButton -> inputSession.button(false, command.down)
            is RemoteInput.RightButton -> inputSession.button(true, command.down)
            is RemoteInput.Key -> inputSession.key(RemotePhysicalKey(command.virtualKey), command.down)
            else -> currentOnInput(command)
        }
    }
    // RemoteSurface shows control.errorMessage in place of this text whenever an error message is
    // set.
    val streamText = when (control.phase) {
        OverviewControlPhase.RECONNECTING -> "연결을 복구하고 있습니다…"
        else -> "PC 화면을 준비하고 있습니다…"
    }
    val textFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Focus is requested only when the composer is open and input is ready. Otherwise focus is
    // cleared and the soft keyboard hidden, so losing readiness while typing also dismisses the
    // keyboard.
    LaunchedEffect(textInputVisible, directInputReady) {
        if (textInputVisible && directInputReady) {
            textFocus.requestFocus()
        } else {
            focusManager.clearFocus()
            keyboard?.hide()
        }
    }
    // Active only in full-screen or text mode. One press closes the text composer first; a second
    // press leaves full-screen mode and shows the interface again.
    BackHandler(enabled = inputControlsVisible || textInputVisible) {
        inputSession.releaseAll()
        if (textInputVisible) {
            textInputVisible = false
        } else {
            inputControlsVisible = false
            interfaceVisible = true
        }
    }
    if (alertVisible) {
        AlertDialog(
            onDismissRequest = { alertVisible = false },
            confirmButton = { TextButton(onClick = { alertVisible = false }) { Text("닫기") } },
            title = { Text("PC 알림") },
            text = { Text("연결 상태가 준비되었습니다.") }
        )
    }
    // Falls back to a fixed title when the selected id is not in the PC list.
    val controlledPc = control.pcs.firstOrNull { it.id == control.selectedPcId }?.name ?: "내 PC 제어"
    // The input status is appended only once video is streaming; reconnecting gets its own
    // summary.
    val sessionSummary = when {
        streamReady -> "영상 연결됨 · $inputStatus"
        control.phase == OverviewControlPhase.RECONNECTING -> "재연결 중 · 입력 일시 중지"
        else -> "화면 준비 중"
    }
    val configuration = LocalConfiguration.current
    val landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .safeDrawingPadding()
            .imePadding()
    ) {
        // The composer sits beside the video only in landscape with at least 480 dp of width,
        // splitting the row 0.55 to 0.45. Otherwise it is placed full width below the video.
        val usesTextSidePanel = textInputVisible && landscape && maxWidth >= 480.dp
        // One composer lambda serves both placements, so the same draft and focus requester are
        // used wherever it appears.
        val textComposer: @Composable (Modifier) -> Unit = { panelModifier ->
            RemoteTextComposer(
                pcName = controlledPc,
                directInputReady = directInputReady,
                inputBlockedMessage = sessionSummary,
                draft = textDraft,
                focusRequester = textFocus,
                onInput = onInput,
                onClose = { textInputVisible = false },
                modifier = panelModifier
            )
        }
        Column(Modifier.fillMaxSize().background(Color.Black)) {
            if (!inputControlsVisible) {
                // The header shows only outside full-screen mode and while not typing. Each action
                // except the status emphasis calls releaseAll before changing mode or
                // disconnecting.
                if (!textInputVisible) RemoteSessionHeader(
                    title = controlledPc,
                    status = sessionSummary,
                    exitLabel = "내 PC 목록",
                    onExit = {
                        inputSession.releaseAll()
                        onDisconnect()
                    },
                    onFullscreen = {
                        inputSession.releaseAll()
                        inputControlsVisible = true
                        interfaceVisible = false
                        textInputVisible = false
                    },
                    endsSession = false,
                    onInputSettings = {
                        inputSession.releaseAll()
                        textInputVisible = true
                    },
                    emphasizeStatus = streamReady && !directInputReady
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) {
                Box(
                    modifier = Modifier.weight(if (usesTextSidePanel) 0.55f else 1f).fillMaxHeight()
                ) {
                    // Keying on the PC id gives each PC a fresh RemoteSurface with its own
                    // SurfaceView and zoom state. Disposing the old one calls
                    // onAttachSurface(null).
                    key(control.selectedPcId) {
                        RemoteSurface(
                            streamInfo = control.streamInfo,
                            inputEnabled = directInputReady,
                            videoReady = streamReady,
                            cursorVisible = options.showCursor,
                            surfaceFitRequest = surfaceFitRequest.intValue,
                            inputSession = inputSession,
                            pointerMode = pointerMode,
                            focusForTyping = textInputVisible,
                            waitingText = control.errorMessage ?: streamText,
                            onAttachSurface = onAttachSurface,
                            onInput = onRemoteInput,
                            modifier = Modifier.fillMaxSize().testTag("remote_surface")
                        )
                    }
                    // Uses the same visibility rule as the dock below, so both hide and reappear
                    // together.
                    if (interfaceVisible && !textInputVisible) {
                        OverviewJogOverlay(
                            input = inputSession,
                            enabled = directInputReady,
                            jog = options.pointerMode == PointerMode.JOG
                        )
                    }
                    // The header is hidden in full-screen mode, so this notice is where the
                    // blocked input status appears while video is up but input is not ready.
                    if (inputControlsVisible && !textInputVisible && streamReady && !directInputReady) {
                        InputStatusNotice(inputStatus, Modifier.align(Alignment.TopStart).padding(8.dp))
                    }
                }
                if (usesTextSidePanel) {
                    textComposer(Modifier.weight(0.45f).fillMaxHeight())
                }
            }
            if (interfaceVisible && !textInputVisible) {
                // Changing the mode writes a copy of the options back to the preferences. The help
                // action enters the same full-screen mode as the header's fullscreen action, but
                // leaves text mode as it is.
                OverviewControlDock(
                    input = inputSession,
                    enabled = directInputReady,
                    mode = options.pointerMode,
                    onMode = { selected -> preferences.update(options.copy(pointerMode = selected)) },
                    onKeyboard = { textInputVisible = true },
                    onSettings = {
                        inputSession.releaseAll()
                        showSettings = ControlSettingsPage.VIDEO
                    },
                    onHelp = {
                        inputSession.releaseAll()
                        inputControlsVisible = true
                        interfaceVisible = false
                    },
                    onHide = { interfaceVisible = false }
                )
            }
            if (textInputVisible && !usesTextSidePanel) {
                textComposer(Modifier.fillMaxWidth())
            }
        }
        // Once the interface is hidden and no text composer is open, this floating button is the
        // way to bring the tools back.
        if (!interfaceVisible && !textInputVisible) {
            Surface(
                modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)
            ) {
                TextButton(onClick = { interfaceVisible = true }) { Text("원격 도구 표시") }
            }
        }
        // Does the same as the back handler's full-screen branch: releases input, leaves
        // full-screen mode and shows the interface.
        if (inputControlsVisible && !textInputVisible) {
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)
            ) {
                IconButton(onClick = {
                    inputSession.releaseAll()
                    inputControlsVisible = false
                    interfaceVisible = true
                }) { Icon(Icons.Default.Close, contentDescription = "입력 제어 닫기") }
            }
        }
    }
}

/**
 * Single-line text entry that sends the draft to the PC through draft.send. Both the Send button
 * and the keyboard's send action go through sendText, and the button is also disabled while a send
 * is running or the text is empty. The field is disabled whenever input is not ready, and a notice
 * explains why.
 */
@Composable
private fun RemoteTextComposer(
    pcName: String,
    directInputReady: Boolean,
    inputBlockedMessage: String,
    draft: RemoteTextDraft,
    focusRequester: FocusRequester,
    onInput: (RemoteInput) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier
) {
    // The readiness check is repeated here because the keyboard send action does not pass through
    // the button's enabled state.
    val sendText: () -> Unit = { if (directInputReady) draft.send(onInput) }
    val scrollState = rememberScrollState()
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(scrollState)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(pcName, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (!directInputReady) InputStatusNotice(inputBlockedMessage)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = draft.text,
                onValueChange = draft::edit,
                modifier = Modifier.weight(1f).focusRequester(focusRequester),
                enabled = directInputReady,
                label = { Text("전송할 텍스트") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { sendText() })
            )
            TextButton(
                onClick = sendText,
                modifier = Modifier.testTag("remote_send"),
                enabled = directInputReady && !draft.sending && draft.text.isNotEmpty()
            ) { Text(if (draft.sending) "전송 중" else "전송") }
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "텍스트 입력 닫기") }
        }
        // A polite live region makes accessibility services announce each new draft message
        // without interrupting speech in progress.
        draft.message?.let { message ->
            Text(message, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shows the stream on a SurfaceView sized to keep its aspect ratio, with zoom and pan applied
 * through a graphics layer. Touch positions are mapped back through that same transform before
 * they become input. Direct touch gestures, trackpad movement and hardware input all attach to one
 * overlay box, and a drawn cursor follows the session in pointer mode.
 */
@Composable
private fun RemoteSurface(
    streamInfo: StreamInfo?,
    inputEnabled: Boolean,
    videoReady: Boolean,
    cursorVisible: Boolean,
    surfaceFitRequest: Int,
    inputSession: RemoteInputSession,
    pointerMode: Boolean,
    focusForTyping: Boolean,
    waitingText: String,
    onAttachSurface: (AndroidSurface?) -> Unit,
    onInput: (RemoteInput) -> Unit,
    modifier: Modifier = Modifier
) {
    // Stays IntSize.Zero until the first layout; the checks below treat a zero dimension as not
    // measured yet.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // While typing, zooms so the video fills the width and shifts it vertically toward the cursor
    // row, clamped so no black band shows. Example: canvas 1000x500 and stream 1920x1080 give
    // contentScale 0.463, requestedScale 1.125, scaledHeight 562.5 and a limit of 31.25; with the
    // cursor at y 0 the shift of 281 is clamped to 31.25.
    val autoFocused = remember(canvasSize, focusForTyping, streamInfo, inputSession) {
        if (!focusForTyping || streamInfo == null || canvasSize.width <= 0 || canvasSize.height <= 0) {
            1f to Offset.Zero
        } else {
            val contentScale = min(
                canvasSize.width / streamInfo.streamWidth.toFloat(),
                canvasSize.height / streamInfo.streamHeight.toFloat()
            )
            val requestedScale = max(1f, canvasSize.width / (streamInfo.streamWidth * contentScale))
            val scaledHeight = streamInfo.streamHeight * contentScale * requestedScale
            val verticalLimit = ((scaledHeight - canvasSize.height) / 2f).coerceAtLeast(0f)
            // The cursor row as a fraction of the input height; the coercion keeps the divisor at
            // least 1 when the height is 1.
            val anchor = inputSession.y / (inputSession.height - 1).coerceAtLeast(1).toFloat()
            val translationY = ((0.5f - anchor) * scaledHeight).coerceIn(-verticalLimit, verticalLimit)
            requestedScale to Offset(0f, translationY)
        }
    }
    // Scale and offset are reset to the autofocus values whenever those values, the stream, the
    // canvas size or input readiness change, which discards any manual zoom.
    var scale by remember(autoFocused, streamInfo, canvasSize, inputEnabled) { mutableFloatStateOf(autoFocused.first) }
    var offset by remember(autoFocused, streamInfo, canvasSize, inputEnabled) { mutableStateOf(autoFocused.second) }
    val haptics = LocalHapticFeedback.current
    val currentOnAttachSurface by rememberUpdatedState(onAttachSurface)
    val currentOnInput by rememberUpdatedState(onInput)
    // Zero is skipped so the first composition keeps the current zoom; each later increment resets
    // to an unzoomed view.
    LaunchedEffect(surfaceFitRequest) {
        if (surfaceFitRequest != 0) {
            scale = 1f
            offset = Offset.Zero
        }
    }
    // Detaches the surface when this composable leaves composition, in addition to the holder
    // callback below.
    DisposableEffect(Unit) {
        onDispose {
            currentOnAttachSurface(null)
        }
    }

    BoxWithConstraints(
        modifier = modifier
            .background(Color.Black)
            .clipToBounds()
            .onSizeChanged { canvasSize = it },
        contentAlignment = Alignment.Center
    ) {
        // Fit the video into the available space while keeping the stream's aspect ratio.
        val videoModifier = if (streamInfo != null) {
            // Stream pixels to dp: a 800x400 dp box and a 1920x1080 stream give min(0.417, 0.370)
            // = 0.370, so the video is about 711x400 dp.
            val fitScale = min(maxWidth.value / streamInfo.streamWidth, maxHeight.value / streamInfo.streamHeight)
            Modifier.size((streamInfo.streamWidth * fitScale).dp, (streamInfo.streamHeight * fitScale).dp)
        } else {
            Modifier.matchParentSize()
        }
        // The factory runs once per view, so the callbacks read onAttachSurface through the
        // updated state to reach the latest lambda.
        AndroidView(
            factory = { context ->
                SurfaceView(context).apply {
                    keepScreenOn = true
                    // The surface is handed out on creation and again on every change, and null is
                    // handed out on destruction.
                    holder.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) {
                            currentOnAttachSurface(holder.surface)
                        }

                        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                            currentOnAttachSurface(holder.surface)
                        }

                        override fun surfaceDestroyed(holder: SurfaceHolder) {
                            currentOnAttachSurface(null)
                        }
                    })
                }
            },
            modifier = videoModifier
                .graphicsLayer {
                    // graphicsLayer scales about the view center by default, which is the pivot
                    // that map undoes.
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                }
        )

        // Undoes the current zoom and pan, then maps the touch onto remote input coordinates.
        fun map(position: Offset): Pair<Int, Int>? {
            // Returns null when the stream is unknown, the canvas is unmeasured, or the unzoomed
            // point lands outside the video area, such as a letterbox band.
            if (streamInfo != null && canvasSize.width > 0 && canvasSize.height > 0) {
                val center = Offset(canvasSize.width / 2f, canvasSize.height / 2f)
                // Inverts the layer: subtract the center and the pan, divide by the scale, add the
                // center back. With a 1000x500 canvas, scale 2 and offset (100, 0), a touch at
                // (700, 250) maps to (550, 250).
                val transformed = (position - center - offset) / scale + center
                if (
                    TouchMapper.contains(
                        transformed.x,
                        transformed.y,
                        canvasSize.width,
                        canvasSize.height,
                        streamInfo.streamWidth,
                        streamInfo.streamHeight
                    )
                ) {
                    val point = mapTouch(transformed, canvasSize, streamInfo)
                    return point.x to point.y
                }
            }
            return null
        }

        // A transparent layer over the video that receives hardware, trackpad and touch input in
        // that modifier order.
        Box(
            modifier = Modifier
                .matchParentSize()
                .semantics {
                    contentDescription =
                        "PC 원격 화면. 탭하여 클릭, 길게 눌러 오른쪽 클릭, 두 손가락으로 스크롤하거나 확대"
                }
                .remoteHardwareInput(inputSession, inputEnabled, ::map)
                .remoteTrackpadInput(inputSession, inputEnabled && pointerMode) {
                    if (streamInfo == null) {
                        Offset.Zero
                    } else {
                        // Example: a 1000x500 canvas, a 1920x1080 stream and scale 1 give fitScale
                        // 0.463 and a size of about 889x500.
                        val fitScale = min(
                            canvasSize.width / streamInfo.streamWidth.toFloat(),
                            canvasSize.height / streamInfo.streamHeight.toFloat()
                        )
                        Offset(
                            streamInfo.streamWidth * fitScale * scale,
                            streamInfo.streamHeight * fitScale * scale
                        )
                    }
                }
                .pointerInput(streamInfo, canvasSize, inputEnabled, pointerMode) {
                    // Direct touch gestures run only with input enabled and outside pointer mode.
                    // The keys restart this block when either of those changes.
                    if (!inputEnabled || pointerMode) return@pointerInput
                    detectRemoteTouchGestures(
                        map = ::map,
                        emit = { command -> currentOnInput(command) },
                        onLongPress = {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        },
                        onTransform = { zoomChange, pan, centroid ->
                            if (zoomChange > 1f) {
                                // Only zoom changes above 1 update scale and offset; the pan of
                                // the same gesture is added inside that step.
                                val anchor = Offset(canvasSize.width / 2f, canvasSize.height / 2f)
                                // The zoom is kept between 1x and 3x.
                                scale = (scale * zoomChange).coerceIn(1f, 3f)
                                // Moves the pan by the centroid's distance from the center times
                                // (1 - zoomChange / scale), using the already updated scale, then
                                // adds the gesture pan.
                                offset = (offset + (centroid - anchor) * (1f - zoomChange / scale) + pan).run {
                                    if (scale > 1f) {
                                        // The largest pan that keeps the scaled content covering
                                        // the view: a width of 1000 at scale 2 allows ±500.
                                        val maxX = canvasSize.width * (scale - 1f) / 2f
                                        val maxY = canvasSize.height * (scale - 1f) / 2f
                                        Offset(x.coerceIn(-maxX, maxX), y.coerceIn(-maxY, maxY))
                                    } else {
                                        this
                                    }
                                }
                            }
                        }
                    )
                }
        )
        // The cursor is drawn only in pointer mode, with cursor display on, input enabled and a
        // measured canvas.
        if (cursorVisible && pointerMode && inputEnabled && streamInfo != null &&
            canvasSize.width > 0 && canvasSize.height > 0
        ) {
            val displayScale = min(
                canvasSize.width / streamInfo.streamWidth.toFloat(),
                canvasSize.height / streamInfo.streamHeight.toFloat()
            )
            val center = Offset(canvasSize.width / 2f, canvasSize.height / 2f)
            // The session position as a fraction minus 0.5, times the displayed video size, gives
            // the offset from the center. A cursor at the middle of the input area gives (0, 0).
            // Zoom and pan are then applied to it the same way as to the video.
            val cursorOffset = Offset(
                (inputSession.x / inputSession.width.toFloat() - 0.5f) * streamInfo.streamWidth * displayScale,
                (inputSession.y / inputSession.height.toFloat() - 0.5f) * streamInfo.streamHeight * displayScale
            )
            RemoteCursor(
                inputSession,
                center + cursorOffset * scale + offset,
                Modifier.matchParentSize().clipToBounds()
            )
        }

        // Shown only while zoomed and not typing. The label shows the zoom as a percent, so 1.5
        // reads 150, and a tap resets to the fitted view.
        if (inputEnabled && scale > 1f && !focusForTyping) {
            Surface(
                modifier = Modifier.align(Alignment.TopCenter).padding(8.dp),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)
            ) {
                TextButton(
                    onClick = {
                        scale = 1f
                        offset = Offset.Zero
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = MaterialTheme.shapes.small
                ) { Text("${(scale * 100).roundToInt()}% · 화면 맞춤") }
            }
        }
        // Drawn over the video until the stream is ready; the text is either the error message or
        // the waiting text.
        if (!videoReady) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color.White)
                Text(waitingText, color = Color.White, modifier = Modifier.padding(horizontal = 20.dp))
            }
        }
    }
}

/**
 * Takes a point already freed of zoom and pan, in view pixels, and passes the view, stream and
 * input sizes to TouchMapper.map to get the remote input point.
 */
internal fun mapTouch(position: Offset, viewSize: IntSize, stream: StreamInfo): IntPoint =
    TouchMapper.map(
        x = position.x,
        y = position.y,
        viewWidth = viewSize.width,
        viewHeight = viewSize.height,
        streamWidth = stream.streamWidth,
        streamHeight = stream.streamHeight,
        inputWidth = stream.inputWidth,
        inputHeight = stream.inputHeight
    )
