package com.dalratec.overmobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Address of the published Privacy Policy. */
const val PRIVACY_POLICY_URL = "https://www.sample-app.example/legal/privacy/"

/**
 * Privacy Policy link. Pure UI: the caller supplies [onOpen], which performs the
 * actual opening of the policy.
 */
@Composable
fun PrivacyPolicyLink(onOpen: () -> Unit) {
    TextButton(onClick = onOpen, modifier = Modifier.testTag("privacy_policy")) { Text("개인정보처리방침") }
}

/**
 * Describes how the app uses the VPN. [onAccept] is called only when the user presses
 * the accept button; [onDismiss] is used both for dismissing the dialog (back press /
 * tap outside) and for the decline button.
 */
@Composable
fun VpnDisclosureDialog(
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
) {
    // The dialog keeps no shown or hidden state of its own, so the caller must stop composing it
    // after any callback or it stays on screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("permission_disclosure"),
        title = { Text("Over VPN 사용 안내") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The body scrolls so that long text on a small screen cannot push the accept and
                // decline buttons out of reach.
                Text("Over는 원격 기기와 연결하기 위해 앱 전용 네트워크 트래픽을 암호화해 전송합니다. 연결 방식에 따라 기기·네트워크 식별 정보와 연결 상태를 House 서버 및 내장 Tailscale 연결 서비스에 전달하고, 원격 데이터는 접속 상대와 주고받습니다.\n\n기기 전체의 인터넷 트래픽을 우회하지 않습니다. Android의 VPN 허용이 필요하며 다른 VPN과 동시에 사용할 수 없습니다. VPN 허용은 Android 설정에서 해제할 수 있습니다.")
                // The link scrolls with the text and only calls back; opening the policy does not
                // close the dialog.
                PrivacyPolicyLink(onOpenPrivacyPolicy)
            }
        },
        // Decline behaves like a dismissal; accept is the only path to onAccept.
        confirmButton = {
            TextButton(onClick = onAccept, modifier = Modifier.testTag("disclosure_accept")) { Text("허용") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("disclosure_decline")) { Text("취소") }
        },
    )
}
