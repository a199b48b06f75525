/*
 * Shows a dialog of remote PC control settings with four pages: video, input backend, phone
 * options and transfer info. The dialog uses side navigation chips or a dropdown menu, depending
 * on the measured width and the font scale. The caller owns the current page: navigation only
 * calls onPage, and the dialog waits for a new page value. Video edits go into a local draft that
 * reaches the caller through onVideo only when applied, while backend picks go out at once through
 * onBackend and phone options are written straight through preferences.update. ChoiceRow and
 * CheckRow are the shared chip and switch rows that the pages are built from.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.dalratec.overmobile.ControlSetting
import com.dalratec.overmobile.ControlSettingError
import com.dalratec.overmobile.control.ControlVideoSettings
import com.dalratec.overmobile.control.PcControlDetails
import com.dalratec.overmobile.control.PcInputBackend

/**
 * The dialog has no state of its own except the video draft and the dropdown's expanded flag, so
 * every visible selection follows the details, preferences and page passed in by the caller.
 */
@Composable
fun OverviewControlSettings(
    details: PcControlDetails,
    preferences: OverviewPreferences,
    videoReady: Boolean,
    page: ControlSettingsPage,
    onPage: (ControlSettingsPage) -> Unit,
    settingError: ControlSettingError?,
    onVideo: (ControlVideoSettings) -> Unit,
    onBackend: (PcInputBackend) -> Unit,
    onFit: () -> Unit,
    onClose: () -> Unit,
) {
    val remoteVideo = details.video
    // The draft is keyed on the reported settings, so a new report from the PC discards any
    // unapplied edits and reseeds the draft. A report equal to the previous one keeps the draft,
    // because remember compares keys with equals.
    val video = remember(remoteVideo) { mutableStateOf(remoteVideo) }
    val options = preferences.value
    // Turning off the platform default width lets the Surface's own size limits below decide the
    // dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The max limit is applied before the fraction, so the width is 96% of whichever is
        // smaller, the window or 760dp. For example, a 1000dp window gives 0.96 × 760 = 729.6dp,
        // and a 400dp window gives 384dp. The height works the same way, with 600dp and 92%.
        Surface(
            Modifier.widthIn(max = 760.dp).fillMaxWidth(0.96f).heightIn(max = 600.dp).fillMaxHeight(0.92f),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(Modifier.fillMaxSize().padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("제어 설정", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                    TextButton(onClose) { Text("닫기") }
                }
                HorizontalDivider()
                // BoxWithConstraints supplies maxWidth, which is the room left inside the dialog's
                // padding, not the screen width.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // Side navigation only when there is enough width and the font scale is moderate.
                    val sideBySide = maxWidth >= 500.dp && LocalDensity.current.fontScale < 1.5f
                    // For example, 600dp at font scale 1.3 gets side chips, while the same width
                    // at font scale 1.5 falls back to the dropdown.
                    if (sideBySide) {
                        Row(verticalAlignment = Alignment.Top) {
                            Column(
                                Modifier.width(134.dp).verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.Top,
                            ) {
                                // Chips follow the declaration order of the page entries, and the
                                // highlight compares each entry with the page the caller passed
                                // in.
                                ControlSettingsPage.entries.forEach { candidate ->
                                    FilterChip(
                                        selected = candidate == page,
                                        onClick = { onPage(candidate) },
                                        label = { Text(candidate.title) },
                                        modifier = Modifier.fillMaxWidth().testTag("scope_${candidate.name}"),
                                    )
                                }
                            }
                            // Both layout branches pass identical arguments, so the page content
                            // behaves the same and only the navigation control differs.
                            ControlSettingsContent(
                                details,
                                options,
                                videoReady,
                                page,
                                settingError,
                                preferences,
                                video,
                                remoteVideo,
                                onVideo,
                                onBackend,
                                onFit,
                            )
                        }
                    } else {
                        Column(verticalArrangement = Arrangement.Top) {
                            // The expanded flag lives only in the narrow branch, so leaving that
                            // layout and coming back starts with the menu closed.
                            val menu = remember { mutableStateOf(false) }
                            Box {
                                TextButton(
                                    onClick = { menu.value = true },
                                    modifier = Modifier.testTag("scope_menu"),
                                ) { Text("설정 항목 · ${page.title} ▾") }
                                // Choosing an item closes the menu before reporting the page, so
                                // the menu does not stay open over the new content.
                                DropdownMenu(menu.value, { menu.value = false }) {
                                    ControlSettingsPage.entries.forEach { candidate ->
                                        DropdownMenuItem(
                                            text = { Text(candidate.title) },
                                            onClick = { menu.value = false; onPage(candidate) },
                                            modifier = Modifier.testTag("scope_${candidate.name}"),
                                        )
                                    }
                                }
                            }
                            ControlSettingsContent(
                                details,
                                options,
                                videoReady,
                                page,
                                settingError,
                                preferences,
                                video,
                                remoteVideo,
                                onVideo,
                                onBackend,
                                onFit,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders the body of one page inside a scrolling column. The VIDEO page edits the shared draft
 * state, the INPUT page sends backend requests, PHONE writes preferences, and INFO only reads
 * details.
 */
@Composable
private fun ControlSettingsContent(
    details: PcControlDetails,
    options: OverviewUiOptions,
    videoReady: Boolean,
    page: ControlSettingsPage,
    settingError: ControlSettingError?,
    preferences: OverviewPreferences,
    video: MutableState<ControlVideoSettings?>,
    remoteVideo: ControlVideoSettings?,
    onVideo: (ControlVideoSettings) -> Unit,
    onBackend: (PcInputBackend) -> Unit,
    onFit: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(key(page) { rememberScrollState() })
            .padding(12.dp),
    ) {
        Text(page.title, style = MaterialTheme.typography.titleMedium)

        when (page) {
            ControlSettingsPage.VIDEO -> {
                Text("현재 모바일 연결의 영상에 적용됩니다.", style = MaterialTheme.typography.bodyMedium)
                // Every edit below copies from this one snapshot and replaces the whole draft, so
                // each change keeps the other fields as they were at this composition.
                val draft = video.value
                if (draft == null) {
                    Text("PC의 실제 영상 설정을 확인하고 있습니다.")
                } else {
                    // The draft is only non-null when it was seeded from a non-null report,
                    // because it is re-created whenever that report changes, so this assertion
                    // holds while draft is non-null.
                    val remote = remoteVideo!!
                    // The applied line shows the PC's report, not the draft, and converts kbps to
                    // Mbps with one decimal, for example 3000 becomes 3.0.
                    Text(
                        "실제 적용: ${remote.resolution} · ${remote.targetFps} FPS · ${String.format("%.1f", remote.bitrateKbps / 1000f)} Mbps",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Each preset carries over the draft's previewFps, so a preset changes only
                    // resolution, frame rate and bitrate.
                    val presets = listOf(
                        "절약" to ControlVideoSettings("720p", 15, 1_500, draft.previewFps),
                        "균형" to ControlVideoSettings("720p", 30, 3_000, draft.previewFps),
                        "선명" to ControlVideoSettings("1080p", 30, 6_000, draft.previewFps),
                    )
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // A preset only replaces the draft. Nothing reaches the PC until the apply
                        // button is pressed.
                        presets.forEach { (label, setting) ->
                            OutlinedButton(
                                onClick = { video.value = setting },
                                enabled = !details.videoPending,
                            ) { Text(label) }
                        }
                    }
                    ChoiceRow("해상도", listOf("720p", "1080p"), draft.resolution, { it }) {
                        video.value = draft.copy(resolution = it)
                    }
                    // Selection is by equality, so a reported frame rate outside this list, such
                    // as 20, leaves every chip unhighlighted.
                    ChoiceRow("최대 FPS", listOf(10, 15, 30, 45, 60), draft.targetFps, Int::toString) {
                        video.value = draft.copy(targetFps = it)
                    }
                    // The label follows the draft, not the report, so it moves with the slider
                    // before anything is applied.
                    val bitrateMbps = String.format("%.1f", draft.bitrateKbps / 1_000f)
                    Text("영상 목표 전송률: $bitrateMbps Mbps")
                    // The slider works in kbps, from 0.3 to 12 Mbps, and the float is truncated to
                    // an Int, so 2999.7 is stored as 2999.
                    Slider(
                        value = draft.bitrateKbps.toFloat(),
                        onValueChange = { video.value = draft.copy(bitrateKbps = it.toInt()) },
                        valueRange = 300f..12_000f,
                        enabled = !details.videoPending,
                    )
                    Text("실제 데이터 사용량은 화면 변화와 통신량에 따라 달라집니다.", style = MaterialTheme.typography.bodySmall)
                    // Apply is enabled only when no video change is pending and the draft differs
                    // structurally from the report. Picking a preset that matches the current
                    // report therefore leaves it disabled.
                    Button(
                        onClick = { onVideo(draft) },
                        enabled = !details.videoPending && draft != remoteVideo,
                        modifier = Modifier.testTag("apply_video_settings"),
                    ) { Text(if (details.videoPending) "PC 적용 확인 중…" else "영상 설정 적용") }
                }
            }
            ControlSettingsPage.INPUT -> {
                Text("이 PC를 제어 중인 모든 기기에 적용됩니다.")
                val inputBackend = details.backend
                if (inputBackend == null) {
                    Text("PC 입력 상태 확인 중…")
                } else {
                    // A switch counts as pending either from the local request flag or from the PC
                    // reporting its phase as switching, so either source locks the choices below.
                    val pending = details.backendPending || inputBackend.phase == "switching"
                    if (pending) {
                        InputStatusNotice(
                            if (videoReady) "입력 전환 중 · 영상은 계속 표시됩니다." else "입력 전환 중 · PC 응답을 기다립니다.",
                        )
                    } else if (!inputBackend.ready) {
                        Text("PC의 입력 장치를 확인하세요. 영상은 계속 볼 수 있습니다.")
                    }
                    Column(
                        Modifier.selectableGroup(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        PcInputBackend.entries.forEach { backend ->
                            val selected = inputBackend.ready && !pending && inputBackend.backend == backend
                            // UMDF uses its own availability flag. Every other backend depends on
                            // the software availability being exactly "ready".
                            val available = if (backend == PcInputBackend.UMDF) {
                                inputBackend.umdfAvailable
                            } else {
                                inputBackend.softwareAvailability == "ready"
                            }
                            // The row in use stays enabled; other rows need availability,
                            // readiness and no pending switch. For example, with software in use,
                            // the input ready, nothing pending and UMDF unavailable, the UMDF row
                            // is disabled and shows the preparation label.
                            val enabled = selected || (available && inputBackend.ready && !pending)
                            Surface(
                                shape = MaterialTheme.shapes.small,
                                color = if (selected) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surface,
                            ) {
                                // The click handler ignores the already selected row, so tapping
                                // it again does not send a repeat request. The test tag uses the
                                // backend's wire value.
                                Row(
                                    Modifier.fillMaxWidth().selectable(
                                        selected = selected,
                                        enabled = enabled,
                                        role = Role.RadioButton,
                                        onClick = { if (!selected) onBackend(backend) },
                                    ).testTag("input_backend_${backend.wire}").heightIn(min = 48.dp)
                                        .padding(horizontal = 12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The radio button has no click handler of its own, so taps
                                    // and accessibility semantics go through the row's selectable
                                    // modifier.
                                    RadioButton(selected, null, enabled = enabled)
                                    Text(backend.label, Modifier.weight(1f))
                                    if (selected) {
                                        Text(
                                            "사용 중",
                                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                                            style = MaterialTheme.typography.labelLarge,
                                        )
                                    } else if (!available) {
                                        Text(
                                            "PC에서 준비 필요",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelMedium,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Text("선택하면 PC에 전환을 요청합니다.", style = MaterialTheme.typography.bodySmall)
                }
            }
            ControlSettingsPage.PHONE -> {
                // Each phone option writes a copy of the options read at this composition straight
                // to preferences, with no draft or apply step.
                ChoiceRow("조작 방식", PointerMode.entries, options.pointerMode, PointerMode::label) {
                    preferences.update(options.copy(pointerMode = it))
                }
                // Speeds are matched by exact float equality, so a stored value such as 1.25
                // highlights no chip. The labels use Float's toString, which gives 1.0× rather
                // than 1×.
                ChoiceRow("포인터 감도", listOf(0.5f, 1f, 1.5f, 2f), options.pointerSpeed, { "${it}×" }) {
                    preferences.update(options.copy(pointerSpeed = it))
                }
                ChoiceRow("휠 속도", listOf(0.5f, 1f, 2f, 3f), options.wheelSpeed, { "${it}×" }) {
                    preferences.update(options.copy(wheelSpeed = it))
                }
                // The three switches below each replace one Boolean in a copy of the same options
                // snapshot.
                CheckRow("보기 전용 · 조작 잠금", options.viewOnly) { preferences.update(options.copy(viewOnly = it)) }
                CheckRow("모바일 포인터 표시", options.showCursor) { preferences.update(options.copy(showCursor = it)) }
                CheckRow("조작 도구 자동 숨김", options.autoHide) { preferences.update(options.copy(autoHide = it)) }
                // Fitting is delegated entirely to the caller's onFit callback.
                TextButton(onClick = onFit) { Text("원본 비율 맞춤") }
            }
            ControlSettingsPage.INFO -> {
                // The driver line appears only when the reported backend is UMDF. If no backend
                // has been reported, nothing is shown.
                if (details.backend?.backend == PcInputBackend.UMDF) {
                    Text("Windows 입력 드라이버 · UMDF", style = MaterialTheme.typography.bodyMedium)
                }
                val transfer = details.transfer
                if (transfer == null) {
                    Text("전송량 측정 중…", style = MaterialTheme.typography.bodySmall)
                } else {
                    val path = transfer.path
                    val reportedFps = String.format("%.1f", transfer.receivedFps)
                    val reportedMbps = String.format("%.2f", transfer.receivedMbps)
                    // Bytes are divided by 1,000,000 (decimal megabytes), so 2,500,000 bytes shows
                    // as 2.5 MB.
                    val reportedMb = String.format("%.1f", transfer.receivedBytes / 1_000_000.0)
                    Text(
                        "$path · $reportedFps FPS · $reportedMbps Mbps\n수신 $reportedMb MB",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Errors are shown only on the two pages that send requests to the PC. The general message
        // comes first, then any setting error whose setting matches the current page.
        if (page == ControlSettingsPage.INPUT || page == ControlSettingsPage.VIDEO) {
            ErrorMessage(details.message)
            val setting = if (page == ControlSettingsPage.INPUT) ControlSetting.INPUT else ControlSetting.VIDEO
            ErrorMessage(settingError?.takeIf { it.setting == setting }?.message)
        }
    }
}

/**
 * Emits a title and a horizontally scrolling chip row straight into the caller's layout, without a
 * wrapping container, so the caller's column spacing applies between them. A chip is highlighted
 * when its choice equals selected, and the label function turns each choice into chip text.
 */
@Composable
fun <T> ChoiceRow(
    title: String,
    choices: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    Text(title, style = MaterialTheme.typography.labelLarge)
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        choices.forEach {
            FilterChip(selected = it == selected, onClick = { onSelect(it) }, label = { Text(label(it)) })
        }
    }
}

/**
 * The whole row is one toggleable target with the Switch role and a minimum height of 48dp. The
 * switch has no change handler, so every tap goes through the row's onChecked callback.
 */
@Composable
fun CheckRow(label: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(
            value = checked,
            role = Role.Switch,
            onValueChange = onChecked,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) { Text(label, Modifier.weight(1f)); Switch(checked, null) }
}
