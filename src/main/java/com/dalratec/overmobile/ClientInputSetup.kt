/*
 * Builds a remote-input setup snapshot from Android system state. The accessibility check parses
 * the colon-separated enabled-services setting, the keyboard check scans enabled input methods,
 * and disclosure consent comes from the sensitive-permission store.
 */
package com.dalratec.overmobile

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import com.dalratec.overmobile.client.internal.RemoteInputAccessibilityService
import com.dalratec.overmobile.client.internal.RemoteKeyboardService
import com.dalratec.overmobile.runtime.SensitivePermission
import com.dalratec.overmobile.runtime.SensitivePermissionConsent
import com.dalratec.overmobile.ui.ClientInputSetupState

// Reads from the system settings whether the remote input services are enabled
// and whether the remote keyboard is selected.
internal fun readClientInputSetupState(context: Context): ClientInputSetupState {
    val mouseService = ComponentName(context, RemoteInputAccessibilityService::class.java)
    // The setting may be null, so orEmpty yields one empty entry that unflattens to null and never
    // matches.
    val enabledAccessibility = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        .orEmpty().split(':').any { ComponentName.unflattenFromString(it) == mouseService }

    val keyboardService = ComponentName(context, RemoteKeyboardService::class.java)
    // If the manager is unavailable, the null list counts as no enabled keyboard.
    val inputMethodManager = context.getSystemService(InputMethodManager::class.java)
    val enabledKeyboard = inputMethodManager?.enabledInputMethodList.orEmpty().any {
        ComponentName(it.packageName, it.serviceName) == keyboardService
    }

    return ClientInputSetupState(
        accessibilityEnabled = enabledAccessibility,
        keyboardEnabled = enabledKeyboard,
        keyboardSelected = enabledKeyboard && RemoteKeyboardService.isSelected(context),
        accessibilityDisclosureAccepted = SensitivePermissionConsent.forAndroid(context)
            .isAccepted(SensitivePermission.ACCESSIBILITY),
    )
}
