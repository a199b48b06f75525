/*
 * Defers an action until the user accepts a sensitive-permission disclosure. request runs the
 * action at once if consent already exists, and otherwise parks it as pending. accept records
 * consent and then runs the action, while dismiss drops it.
 */
package com.dalratec.overmobile

import com.dalratec.overmobile.runtime.SensitivePermission
import com.dalratec.overmobile.runtime.SensitivePermissionConsent

internal class PermissionDisclosureGate(private val consent: SensitivePermissionConsent) {
    var pendingPermission: SensitivePermission? = null
        private set

    private var continuation: (() -> Unit)? = null

    fun request(permission: SensitivePermission, action: () -> Unit) {
        // Only one disclosure can be pending at a time, so a request made while one waits is
        // ignored and its action never runs.
        if (pendingPermission != null) return
        if (consent.isAccepted(permission)) {
            action()
            return
        }
        pendingPermission = permission
        continuation = action
    }

    fun accept(): Boolean {
        val permission = pendingPermission ?: return false
        val action = continuation
        // Pending state is cleared before consent is recorded, so a failed accept drops the action
        // instead of leaving it queued.
        dismiss()
        if (!consent.accept(permission)) return false
        action?.invoke()
        return true
    }

    fun dismiss() {
        pendingPermission = null
        continuation = null
    }
}
