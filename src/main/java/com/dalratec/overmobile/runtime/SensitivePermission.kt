/*
 * Permissions that need explicit consent, each with a storage key and a revision number.
 */
package com.dalratec.overmobile.runtime

enum class SensitivePermission(val key: String, val revision: Int) {
    VPN("vpn", 1),
    ACCESSIBILITY("accessibility", 1)
}
