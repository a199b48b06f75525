/*
 * Renders a card that walks the user through turning on remote input on the phone: an
 * accessibility permission shown with a disclosure, then enabling and selecting a remote keyboard.
 * All state comes in through setup, and every user action goes out through a callback. The caller
 * therefore owns each change and must pass a new setup after a refresh or after the user returns
 * from system settings. setup.nextStep picks the guidance text and the main button label, and a
 * null step hides all guidance. The only local state is whether the status details are expanded;
 * those details list each item through SetupStatus.
 */
package com.dalratec.overmobile.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.dalratec.overmobile.R

@Composable
fun ClientInputSetupCard(
    setup: ClientInputSetupState,
    enabled: Boolean,
    onContinueSetup: (openSystemSettingsIfNeeded: Boolean) -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onRefreshSetup: () -> Unit,
    onSelectKeyboard: () -> Unit,
    sharingActive: Boolean = false,
) {
    // Keying on sharingActive resets the details to collapsed whenever sharing starts or stops.
    // Otherwise the flag survives recomposition and saved-state restoration.
    var detailsExpanded by rememberSaveable(sharingActive) { mutableStateOf(false) }
    val appName = stringResource(R.string.app_name)
    val nextStep = setup.nextStep
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        HorizontalDivider()
        // A null nextStep is treated as setup finished, so the title switches to the completion
        // wording.
        Text(
            text = if (nextStep == null) "원격 입력 설정 완료" else "휴대폰 원격 조작 설정",
            style = MaterialTheme.typography.titleMedium,
        )
        // Once nextStep is null, this whole block disappears, leaving only the title and the
        // details toggle.
        if (nextStep != null) {
            if (sharingActive) {
                Text(
                    text = "설정을 열면 현재 화면 공유가 종료됩니다.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The disclosure heading and body appear only until the disclosure is accepted. They
            // disappear once setup reports acceptance.
            if (!setup.accessibilityDisclosureAccepted) {
                Text(
                    text = "원격 입력 권한 안내",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = "OverMobile은 접근성 권한으로 화면의 창과 입력 상태에 접근해, 화면 공유 중 연결된 PC의 클릭·스크롤을 휴대폰에 적용합니다. " +
                        "화면만 공유하려면 이 설정을 건너뛰세요. Android 설정에서 언제든 권한을 끌 수 있습니다.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The when needs no else because nextStep is smart-cast to non-null inside this
            // branch.
            val setupDescription = when (nextStep) {
                // The service can already be on while the step is still ACCESSIBILITY, for example
                // when the disclosure is not yet accepted.
                ClientInputSetupStep.ACCESSIBILITY -> if (setup.accessibilityEnabled) {
                    "Android 접근성은 이미 켜져 있습니다."
                } else {
                    "접근성의 ‘설치된 서비스’ 또는 ‘설치된 앱’에서 ‘Overview 원격 입력’을 켜고 돌아와 주세요."
                }
                ClientInputSetupStep.ENABLE_KEYBOARD -> "키보드 목록에서 ‘OverMobile 원격 키보드’를 켜 주세요."
                ClientInputSetupStep.SELECT_KEYBOARD -> "키보드 선택 창에서 ‘OverMobile 원격 키보드’를 선택해 주세요."
            }
            Text(
                text = setupDescription,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The lambda is rebuilt when setup or the callback changes, so it never reads a stale
            // disclosure flag. It passes true while the disclosure is unaccepted and false
            // afterwards.
            OutlinedButton(
                onClick = remember(onContinueSetup, setup) {
                    { onContinueSetup(!setup.accessibilityDisclosureAccepted) }
                },
                modifier = Modifier.fillMaxWidth().testTag("client_setup_next"),
                enabled = enabled,
                shape = MaterialTheme.shapes.small,
            ) {
                Text(
                    text = when (nextStep) {
                        // Labels by case: accepted opens accessibility settings; unaccepted with
                        // the service on agrees and continues; unaccepted with the service off
                        // agrees and opens settings.
                        ClientInputSetupStep.ACCESSIBILITY -> if (setup.accessibilityDisclosureAccepted) {
                            "접근성 설정 열기"
                        } else if (setup.accessibilityEnabled) {
                            "동의하고 계속"
                        } else {
                            "동의하고 접근성 설정 열기"
                        }
                        ClientInputSetupStep.ENABLE_KEYBOARD -> "원격 키보드 사용 설정"
                        ClientInputSetupStep.SELECT_KEYBOARD -> "원격 키보드 선택"
                    },
                )
            }
            // The privacy policy link follows the same acceptance rule as the disclosure text
            // above.
            if (!setup.accessibilityDisclosureAccepted) {
                PrivacyPolicyLink(onOpenPrivacyPolicy)
            }
            // This applies only on API 33 (TIRAMISU) and later, and only while the accessibility
            // step is pending with the service off. It adds a hint about allowing restricted
            // settings and a button that calls onOpenAppSettings.
            if (nextStep == ClientInputSetupStep.ACCESSIBILITY && !setup.accessibilityEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Text(
                    text = "원격 입력이 회색이면 앱 정보의 ⋮ 메뉴에서 ‘제한된 설정 허용’을 선택한 뒤 접근성 설정으로 돌아오세요.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(
                    onClick = onOpenAppSettings,
                    modifier = Modifier.fillMaxWidth().testTag("client_setup_app_info"),
                    enabled = enabled,
                ) {
                    Text("‘$appName’ 앱 정보 열기")
                }
            }
        }
        // The toggle is always shown, even after setup completes. The semantics stateDescription
        // gives accessibility services the expanded or collapsed state.
        TextButton(
            onClick = { detailsExpanded = !detailsExpanded },
            modifier = Modifier.fillMaxWidth().testTag("client_setup_toggle").semantics {
                stateDescription = if (detailsExpanded) "펼쳐짐" else "접힘"
            },
        ) {
            Text(if (detailsExpanded) "설정 상태 접기" else "설정 상태 보기")
        }
        if (detailsExpanded) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This item counts as done only when both flags are true. A service that is on
                // without an accepted disclosure still shows as needed.
                SetupStatus(
                    label = "클릭·스크롤 허용",
                    complete = setup.accessibilityDisclosureAccepted && setup.accessibilityEnabled,
                )
                SetupStatus("원격 키보드 사용 설정", setup.keyboardEnabled)
                // Selection is shown as done only if the keyboard is also enabled. A keyboard that
                // is selected but disabled reads as needed.
                SetupStatus("원격 키보드 선택", setup.keyboardEnabled && setup.keyboardSelected)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TextButton(
                        onClick = onRefreshSetup,
                        modifier = Modifier.testTag("client_setup_refresh"),
                        enabled = enabled,
                    ) {
                        Text("상태 새로고침")
                    }
                    // The input-method change button appears only when the keyboard is both
                    // enabled and selected, matching the third status line.
                    if (setup.keyboardSelected && setup.keyboardEnabled) {
                        TextButton(
                            onClick = onSelectKeyboard,
                            enabled = enabled,
                        ) {
                            Text("입력 방식 변경")
                        }
                    }
                }
                // The note on text, arrow and shortcut input appears only once every step is
                // complete.
                if (nextStep == null) {
                    Text(
                        text = "문자·방향키·단축키는 Android 입력 연결을 제공하는 앱에서 사용할 수 있습니다.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Prefixes the label with a done or needed marker and colours the line primary or muted. For
 * example, SetupStatus("x", false) renders "필요 · x" in onSurfaceVariant.
 */
@Composable
private fun SetupStatus(label: String, complete: Boolean) {
    Text(
        text = "${if (complete) "완료" else "필요"} · $label",
        color = if (complete) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        style = MaterialTheme.typography.bodyMedium,
    )
}
