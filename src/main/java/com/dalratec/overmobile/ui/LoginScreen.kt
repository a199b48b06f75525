/*
 * Renders a login form whose layout depends on requiresPassword: with it, there is an email-style
 * identifier field and a masked password field; without it, a single identifier field that submits
 * on Done. Field text, the submit attempt and password visibility live in remembered local state.
 * errorMessage and isBusy come from the caller, which performs the login through onLogin. The
 * keyboard Done action on either field and the button all run one submit lambda, which marks the
 * attempt, validates, and only then hides the keyboard and calls onLogin.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(
    errorMessage: String?,
    isBusy: Boolean,
    requiresPassword: Boolean,
    onOpenPrivacyPolicy: () -> Unit,
    onLogin: (String, String) -> Unit,
) {
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Stays false until the first submit attempt, so untouched fields show no errors. Nothing here
    // resets it, so after the first attempt the errors update live as the user types.
    var submitted by remember { mutableStateOf(false) }
    var passwordVisible by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The identifier uses isBlank but the password uses isEmpty, so an identifier of "   " is
    // rejected while a password of "   " is accepted.
    val identifierError = submitted && identifier.isBlank()
    val passwordError = submitted && requiresPassword && password.isEmpty()
    val submit = {
        submitted = true
        if (!isBusy && !identifier.isBlank() && (!requiresPassword || password.isNotEmpty())) {
            // Re-masks the password before the form is handed off, so it is not left readable
            // while the login runs.
            passwordVisible = false
            focusManager.clearFocus()
            keyboardController?.hide()
            onLogin(identifier, password)
        }
    }
    MobileForm {
        BrandBar()
        Text("로그인", style = MaterialTheme.typography.headlineMedium)
        Text(
            if (requiresPassword) {
                "PC에서 쓰는 OverHouse 계정으로 로그인하세요."
            } else {
                "미리보기에 사용할 아이디를 입력하세요."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = identifier,
            onValueChange = { identifier = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag(if (requiresPassword) "login_identifier" else "display_name"),
            enabled = !isBusy,
            singleLine = true,
            isError = identifierError,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (requiresPassword) {
                    KeyboardType.Email
                } else {
                    KeyboardType.Text
                },
                imeAction = if (requiresPassword) ImeAction.Next else ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            label = { Text("아이디") },
            supportingText = if (identifierError) {
                { Text("아이디를 입력해 주세요.") }
            } else {
                null
            },
        )
        if (requiresPassword) {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("login_password"),
                enabled = !isBusy,
                singleLine = true,
                isError = passwordError,
                visualTransformation = if (passwordVisible) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                label = { Text("비밀번호") },
                trailingIcon = {
                    TextButton(onClick = { passwordVisible = !passwordVisible }) {
                        Text(if (passwordVisible) "숨기기" else "표시")
                    }
                },
                supportingText = if (passwordError) {
                    { Text("비밀번호를 입력해 주세요.") }
                } else {
                    null
                },
            )
        }
        // The message comes only from the caller; validation errors appear as the fields'
        // supportingText instead.
        ErrorMessage(errorMessage)
        Button(
            onClick = submit,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .testTag("login_submit"),
            enabled = !isBusy,
            shape = MaterialTheme.shapes.small,
        ) {
            // While isBusy is true the button is disabled and the fields are locked, so repeated
            // taps cannot call onLogin again.
            Text(if (isBusy) "로그인 중…" else "로그인")
        }
        PrivacyPolicyLink(onOpenPrivacyPolicy)
    }
}

@Composable
fun ErrorMessage(message: String?) {
    // Null, empty and whitespace-only messages all render nothing, so the caller can pass an empty
    // string to clear the error.
    if (!message.isNullOrBlank()) {
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
