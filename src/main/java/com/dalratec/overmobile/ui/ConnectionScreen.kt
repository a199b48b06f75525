/*
 * Shows a scrolling form that collects five text values (endpoint, gateway ID, revision,
 * certificate pin and ticket) and hands them to the caller's onConnect callback in that order. The
 * text of each field lives in remembered state local to this function. The caller supplies only
 * isBusy, an optional error message and the two callbacks. While isBusy is true, every field and
 * both buttons are disabled and the connect button shows a spinner, so the caller decides when the
 * form is locked. The form itself performs no validation; values are passed exactly as typed.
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
import androidx.compose.foundation.text.KeyboardActions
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalratec.overmobile.R

/**
 * onConnect takes its five Strings by position: endpoint, gateway ID, revision, certificate, then
 * ticket. Because all five share one type, swapping two at a call site would still compile.
 */
@Composable
fun ConnectionScreen(
    isBusy: Boolean,
    errorMessage: String?,
    onConnect: (String, String, String, String, String) -> Unit,
    onBack: () -> Unit
) {
    // These use remember rather than a saveable variant, so the typed values last only as long as
    // this composition and are not restored after the activity is recreated.
    var endpoint by remember { mutableStateOf("") }
    var gatewayId by remember { mutableStateOf("") }
    var revision by remember { mutableStateOf("") }
    var certificate by remember { mutableStateOf("") }
    var ticket by remember { mutableStateOf("") }
    // The ticket is cleared from the field before it is handed on.
    val onConnectClick = {
        val ticketValue = ticket
        ticket = ""
        onConnect(endpoint, gatewayId, revision, certificate, ticketValue)
    }

    // The inset modifiers come before verticalScroll, so the scrollable area shrinks when the
    // keyboard opens and the lower fields, such as the ticket, can be scrolled into view. The 20
    // dp padding comes after the scroll, so it pads the scrolled content instead of the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "OVERVIEW / CONTROL",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = "Overview Control 연결",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            text = "House가 발급한 PC 게이트웨이 offer를 입력하세요. 기본 포트는 18447이며 TLS 인증서 고정과 일회용 AUTH2 인증만 사용합니다.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The first four fields use ImeAction.Next to move focus down the form. Only the ticket
        // field ends with Done, which starts the connect.
        OutlinedTextField(
            value = endpoint,
            onValueChange = { endpoint = it },
            modifier = Modifier.fillMaxWidth().testTag("gateway_endpoint"),
            enabled = !isBusy,
            label = { Text("PC 게이트웨이 endpoint") },
            placeholder = { Text("192.168.45.25:18447") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true
        )
        OutlinedTextField(
            value = gatewayId,
            onValueChange = { gatewayId = it },
            modifier = Modifier.fillMaxWidth().testTag("gateway_id"),
            enabled = !isBusy,
            label = { Text("Gateway ID") },
            placeholder = { Text("gw_...") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true
        )
        // KeyboardType.Number only chooses which soft keyboard is shown. Any characters can still
        // be entered, and the revision is passed on as a String.
        OutlinedTextField(
            value = revision,
            onValueChange = { revision = it },
            modifier = Modifier.fillMaxWidth().testTag("gateway_revision"),
            enabled = !isBusy,
            label = { Text("Offer revision") },
            placeholder = { Text("1") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next
            ),
            singleLine = true
        )
        // The placeholder asks for 64 hex characters, but the length and alphabet are not checked
        // here.
        OutlinedTextField(
            value = certificate,
            onValueChange = { certificate = it },
            modifier = Modifier.fillMaxWidth().testTag("gateway_certificate_sha256"),
            enabled = !isBusy,
            label = { Text("인증서 SHA-256 핀") },
            placeholder = { Text("64개의 16진수 문자") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            singleLine = true
        )
        // PasswordVisualTransformation only masks what is drawn; the ticket state holds the plain
        // text until onConnectClick clears it. The onDone guard repeats the button's enabled rule,
        // so the keyboard path cannot start a second connect while isBusy is true.
        OutlinedTextField(
            value = ticket,
            onValueChange = { ticket = it },
            modifier = Modifier.fillMaxWidth().testTag("gateway_ticket"),
            enabled = !isBusy,
            label = { Text("연결 티켓") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { if (!isBusy) onConnectClick() }),
            singleLine = true
        )
        Text(
            text = "티켓은 제출 즉시 입력란에서 지워지고 앱 프로세스 메모리에만 유지되며 저장되지 않습니다.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // errorMessage is passed through unchanged, including when it is null.
        ErrorMessage(errorMessage)
        // FlowRow wraps the two buttons onto a second line when the width cannot fit both.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedButton(onClick = onBack, enabled = !isBusy, shape = MaterialTheme.shapes.small) { Text("뒤로") }
            // The button is disabled whenever isBusy is true, so the spinner and the busy label
            // only ever appear on a button that cannot be pressed. Otherwise the label is the
            // icon-and-text connect label.
            Button(onClick = onConnectClick, enabled = !isBusy, shape = MaterialTheme.shapes.small) {
                if (isBusy) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .size(18.dp),
                        strokeWidth = 2.dp
                    )
                }
                if (isBusy) {
                    Text("연결 중")
                } else {
                    IconLabel(R.drawable.ic_ov_arrow_forward, "연결")
                }
            }
        }
    }
}
