/*
 * Two Compose screens that start sharing this phone's screen as a client. ClientConnectionScreen
 * keeps its six form fields in local remembered state and, on submit, packs them into an
 * OverviewClientConnectionRequest for onStart. HouseClientConnectionScreen has no fields and calls
 * onStart with no arguments. In both screens the caller owns isBusy, errorMessage and setup, and
 * the screens only pass events up. Both disable their controls while isBusy is true and embed
 * ClientInputSetupCard with the same setup callbacks passed through unchanged.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalratec.overmobile.R

/**
 * The field values live in remember, not rememberSaveable. They survive recomposition but reset to
 * their defaults when the composition is recreated, for example when the activity is recreated.
 */
@Composable
fun ClientConnectionScreen(
    isBusy: Boolean,
    errorMessage: String?,
    onStart: (OverviewClientConnectionRequest) -> Unit,
    setup: ClientInputSetupState,
    onContinueSetup: (Boolean) -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onRefreshSetup: () -> Unit,
    onSelectKeyboard: () -> Unit,
    onBack: () -> Unit,
) {
    // The endpoint defaults are loopback host:port strings. No field is parsed or validated here,
    // and every value, generation included, goes into the request as raw text.
    var endpoint by remember { mutableStateOf("127.0.0.1:18443") }
    var inputEndpoint by remember { mutableStateOf("127.0.0.1:18446") }
    var sessionId by remember { mutableStateOf("") }
    var generation by remember { mutableStateOf("1") }
    var auth by remember { mutableStateOf("") }
    var deviceName by remember { mutableStateOf("OVERMOBILE-ANDROID") }
    // The request is built before auth is cleared. Reversing the two steps would send an empty
    // auth value. Only auth is wiped, so after a failed attempt the user re-enters auth alone
    // while the other fields keep their text.
    fun submit() {
        val request = OverviewClientConnectionRequest(
            endpoint,
            inputEndpoint,
            sessionId,
            generation,
            auth,
            deviceName,
        )
        auth = ""
        onStart(request)
    }
    // safeDrawingPadding and imePadding come before verticalScroll, so the scroll viewport shrinks
    // away from the system bars and the keyboard and lower fields can still be scrolled into view.
    // The final padding applies inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("OVERVIEW / CLIENT", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
        Text("Overview Client 연결", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold)
        Text(
            "PC 독립 실행 테스트가 만든 두 채널과 클라이언트 실행권한을 입력합니다.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The testTag strings are the handles UI tests use to find each field. Changing one breaks
        // those lookups. Every field uses enabled = !isBusy, so the form is frozen while a start
        // is in progress.
        OutlinedTextField(
            value = endpoint,
            onValueChange = { endpoint = it },
            modifier = Modifier.fillMaxWidth().testTag("client_main_endpoint"),
            enabled = !isBusy,
            singleLine = true,
            label = { Text("주 채널 endpoint") },
        )
        OutlinedTextField(
            value = inputEndpoint,
            onValueChange = { inputEndpoint = it },
            modifier = Modifier.fillMaxWidth().testTag("client_input_endpoint"),
            enabled = !isBusy,
            singleLine = true,
            label = { Text("입력 채널 endpoint") },
        )
        OutlinedTextField(
            value = sessionId,
            onValueChange = { sessionId = it },
            modifier = Modifier.fillMaxWidth().testTag("client_session_id"),
            enabled = !isBusy,
            singleLine = true,
            label = { Text("sessionId") },
        )
        // KeyboardType.Number only chooses the soft keyboard layout. Pasted or hardware-key text
        // can still put non-digits into generation.
        OutlinedTextField(
            value = generation,
            onValueChange = { generation = it },
            modifier = Modifier.fillMaxWidth().testTag("client_generation"),
            enabled = !isBusy,
            singleLine = true,
            label = { Text("generation") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // PasswordVisualTransformation masks only what is displayed. The auth state still holds
        // the plain text until submit clears it.
        OutlinedTextField(
            value = auth,
            onValueChange = { auth = it },
            modifier = Modifier.fillMaxWidth().testTag("client_connection_auth"),
            enabled = !isBusy,
            singleLine = true,
            label = { Text("50글자 Auth") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        OutlinedTextField(
            value = deviceName,
            onValueChange = { deviceName = it },
            modifier = Modifier.fillMaxWidth().testTag("client_device_name"),
            enabled = !isBusy,
            singleLine = true,
            label = { Text("장치 이름") },
        )
        Text("인증값은 화면 공유 권한을 요청하기 직전에 메모리로 전달되고 입력란에서 즉시 지워집니다.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The card receives the same busy gate as the fields, so setup actions are blocked during
        // a start as well.
        ClientInputSetupCard(
            setup = setup,
            enabled = !isBusy,
            onContinueSetup = onContinueSetup,
            onOpenPrivacyPolicy = onOpenPrivacyPolicy,
            onOpenAppSettings = onOpenAppSettings,
            onRefreshSetup = onRefreshSetup,
            onSelectKeyboard = onSelectKeyboard,
        )
        ErrorMessage(errorMessage)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(
                onClick = onBack,
                enabled = !isBusy,
                shape = MaterialTheme.shapes.small,
            ) { Text("← 돌아가기") }
            // Because enabled is tied to isBusy, the spinner branch is only ever drawn on a
            // disabled button. The icon label is shown whenever the button can be tapped.
            Button(
                onClick = { submit() },
                enabled = !isBusy,
                shape = MaterialTheme.shapes.small,
            ) {
                if (isBusy) {
                    CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp).size(18.dp), strokeWidth = 2.dp)
                    Text("권한 확인 중")
                } else {
                    IconLabel(R.drawable.ic_ov_phone, "화면 공유 시작")
                }
            }
        }
    }
}

/**
 * This variant collects no connection details; onStart carries no arguments, so the caller
 * supplies whatever it needs. Unlike ClientConnectionScreen, the start button is placed above the
 * setup card.
 */
@Composable
fun HouseClientConnectionScreen(
    isBusy: Boolean,
    errorMessage: String?,
    onStart: () -> Unit,
    setup: ClientInputSetupState,
    onContinueSetup: (Boolean) -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onRefreshSetup: () -> Unit,
    onSelectKeyboard: () -> Unit,
    onBack: () -> Unit,
) {
    MobileForm {
        BrandBar(onBack = onBack)
        OverviewMark(iconRes = R.drawable.ic_ov_phone)
        Text("이 휴대폰 공유", style = MaterialTheme.typography.headlineMedium)
        Text("PC에서 이 휴대폰의 화면을 볼 수 있습니다.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        ErrorMessage(errorMessage)
        Button(
            onClick = onStart,
            enabled = !isBusy,
            modifier = Modifier.fillMaxWidth().testTag("share_start"),
            shape = MaterialTheme.shapes.small,
        ) {
            // Here the spinner is added in front of the label instead of replacing it, and only
            // the label text changes with isBusy.
            if (isBusy) {
                CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp).size(18.dp), strokeWidth = 2.dp)
            }
            // The icon stays in both states, so the button keeps the same layout while busy apart
            // from the extra spinner.
            IconLabel(R.drawable.ic_ov_phone, if (isBusy) "연결 준비 중" else "화면 공유 시작")
        }
        Text("시작할 때 Android에서 화면 공유를 승인해 주세요.", style = MaterialTheme.typography.bodyMedium)
        ClientInputSetupCard(
            setup = setup,
            enabled = !isBusy,
            onContinueSetup = onContinueSetup,
            onOpenPrivacyPolicy = onOpenPrivacyPolicy,
            onOpenAppSettings = onOpenAppSettings,
            onRefreshSetup = onRefreshSetup,
            onSelectKeyboard = onSelectKeyboard,
        )
    }
}
