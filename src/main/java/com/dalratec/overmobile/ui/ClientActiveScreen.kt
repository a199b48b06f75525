/*
 * Renders the screen shown while the client is sharing its screen, holding no state of its own.
 * Text comes from the client and setup parameters, and each user action is passed up through the
 * callbacks. The setup state and most callbacks go straight to the input setup card.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dalratec.overmobile.R
import com.dalratec.overmobile.client.OverviewClientState

@Composable
internal fun ClientActiveScreen(
    client: OverviewClientState,
    setup: ClientInputSetupState,
    onContinueSetup: (Boolean) -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onRefreshSetup: () -> Unit,
    onDisconnect: () -> Unit,
    onSelectKeyboard: () -> Unit,
) {
    MobileForm {
        BrandBar()

        OverviewMark(iconRes = R.drawable.ic_ov_phone)

        Text(
            text = "화면 공유 중",
            style = MaterialTheme.typography.headlineMedium,
        )

        // statusMessage is nullable, and a fixed waiting-for-PC text is shown when it is null.
        Text(
            text = client.statusMessage ?: "PC 연결 대기 중",
            style = MaterialTheme.typography.titleMedium,
        )

        // The testTag lets UI tests find this button, so renaming it breaks them.
        OutlinedButton(
            onClick = onDisconnect,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("share_stop"),
            shape = MaterialTheme.shapes.small,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error,
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.error),
        ) {
            Text("공유 종료")
        }

        // The cases are checked in order, so remoteInputAvailable wins even when setup is
        // incomplete. With accessibility enabled and its disclosure accepted but remote input not
        // yet available, the "checking connection" text shows. Otherwise the "more setup needed"
        // hint shows.
        Text(
            text = when {
                client.remoteInputAvailable -> "원격 입력 사용 가능"
                setup.accessibilityEnabled && setup.accessibilityDisclosureAccepted -> "원격 입력 연결 확인 중"
                else -> "화면 공유 중 · 원격 조작은 추가 설정이 필요합니다."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Arguments are positional, so their order must match ClientInputSetupCard's parameter
        // list.
        ClientInputSetupCard(
            setup,
            true,
            onContinueSetup,
            onOpenPrivacyPolicy,
            onOpenAppSettings,
            onRefreshSetup,
            onSelectKeyboard,
            true,
        )

        Text(
            text = "다른 앱으로 이동해도 공유는 계속됩니다. 알림에서도 공유를 종료할 수 있습니다.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
