/*
 * Compose chrome for a remote session: a header with the title, status and exit controls, a
 * highlighted status notice, and a toolbar of input actions. The toolbar places its buttons inside
 * RemotePointerControls and holds one piece of local state, whether the special-key row is open.
 * Before its text-input, special-key toggle, help and hide buttons run their action, they call
 * releaseAll on the shared RemoteInputSession. The header takes no session; it only reports clicks
 * through its callbacks.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalratec.overmobile.R

@Composable
fun RemoteSessionHeader(
  title: String,
  status: String,
  exitLabel: String,
  onExit: () -> Unit,
  onFullscreen: () -> Unit,
  endsSession: Boolean,
  onInputSettings: (() -> Unit)? = null,
  emphasizeStatus: Boolean = false,
) {
  Surface(color = MaterialTheme.colorScheme.surface) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 4.dp)
        .testTag("session_header"),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The weight of 1f gives the title column whatever width the buttons leave, so long titles
      // and statuses are ellipsized instead of pushing the buttons off screen.
      Column(modifier = Modifier.weight(1f)) {
        Text(
          title,
          style = MaterialTheme.typography.titleMedium,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // With emphasizeStatus the status becomes an InputStatusNotice, a single-line text in a
        // coloured box, instead of the muted text that allows two lines.
        if (emphasizeStatus) {
          InputStatusNotice(status)
        } else {
          Text(
            status,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
      // The settings button appears only when a callback is supplied, which the default of null
      // leaves out.
      if (onInputSettings != null) {
        TextButton(onClick = onInputSettings) { Text("완료") }
      }
      IconButton(onClick = onFullscreen) {
        Text("⤢", style = MaterialTheme.typography.titleMedium)
      }
      // endsSession only changes how the exit button looks: error colour and power icon, otherwise
      // primary colour and back arrow. onExit is called in both cases.
      TextButton(
        onClick = onExit,
        colors = ButtonDefaults.textButtonColors(
          contentColor = if (endsSession) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        ),
      ) {
        IconLabel(
          if (endsSession) R.drawable.ic_ov_power else R.drawable.ic_ov_arrow_back,
          exitLabel,
        )
      }
    }
  }
}

@Composable
fun InputStatusNotice(label: String, modifier: Modifier = Modifier) {
  // The polite live region makes screen readers announce a changed label without interrupting
  // other speech. The fixed colours ignore the theme, so the notice looks the same in light and
  // dark themes.
  Surface(
    modifier = modifier
      .semantics { liveRegion = LiveRegionMode.Polite }
      .testTag("remote_input_notice"),
    shape = MaterialTheme.shapes.small,
    color = Color(0xFFFFD583),
    contentColor = Color(0xFF342407),
  ) {
    Row(
      modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      OverviewIcon(R.drawable.ic_ov_keyboard)
      Text(label, style = MaterialTheme.typography.labelLarge)
    }
  }
}

@Composable
fun RemoteSessionToolbar(
  input: RemoteInputSession,
  enabled: Boolean,
  cursorMode: Boolean,
  onCursorMode: (Boolean) -> Unit,
  onHide: () -> Unit,
  onTextInput: (() -> Unit)? = null,
  onHelp: () -> Unit,
) {
  // rememberSaveable keeps the open or closed state of the key row across configuration changes
  // such as rotation.
  var specialKeys by rememberSaveable { mutableStateOf(false) }
  Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 3.dp) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 10.dp, vertical = 4.dp)
        .testTag("session_tools"),
      verticalArrangement = Arrangement.spacedBy(2.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // The buttons below are passed as the trailing content of RemotePointerControls, which also
      // receives enabled, cursor mode and the session.
      RemotePointerControls(
        session = input,
        enabled = enabled,
        cursorMode = cursorMode,
        onCursorMode = onCursorMode,
      ) {
        if (onTextInput != null) {
          IconButton(
            onClick = {
              input.releaseAll()
              onTextInput()
            },
            enabled = enabled,
          ) { IconLabel(R.drawable.ic_ov_keyboard, "TEXT") }
        }
        // The toggle, help and hide buttons do not take enabled, so they still work while input is
        // disabled. The text-input and key buttons do take it.
        TextButton(
          onClick = {
            input.releaseAll()
            specialKeys = !specialKeys
          },
        ) { Text(if (specialKeys) "키 접기" else "특수 키") }
        IconButton(
          onClick = {
            input.releaseAll()
            onHelp()
          },
        ) { IconLabel(R.drawable.ic_ov_help, "도움말") }
        IconButton(
          onClick = {
            input.releaseAll()
            onHide()
          },
        ) { IconLabel(R.drawable.ic_ov_chevron_left, "입력 모드 해제") }
      }
      if (specialKeys) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Each pair joins a button label to the code passed to tapKey. To add a key, add a pair
          // here.
          listOf(
            "Esc" to 27, "Tab" to 9, "Enter" to 13, "⌫" to 8, "Delete" to 46,
            "←" to 37, "↑" to 38, "↓" to 40, "→" to 39,
          ).forEach { (label, code) ->
            OutlinedButton(
              onClick = { input.tapKey(code) },
              enabled = enabled,
            ) { Text(label) }
          }
          // Releases everything without closing the row, for a key or button left held down.
          OutlinedButton(
            onClick = { input.releaseAll() },
            enabled = enabled,
          ) { IconLabel(R.drawable.ic_ov_refresh, "해제") }
        }
      }
      // Shown whenever input.isDragging is true, as a prompt for how to end the drag.
      if (input.isDragging) {
        Text(
          "드래그 중 · 드래그 해제를 누르면 놓습니다.",
          style = MaterialTheme.typography.labelSmall,
          color = MaterialTheme.colorScheme.primary,
        )
      }
    }
  }
}
