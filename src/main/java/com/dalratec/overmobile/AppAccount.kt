/*
 * Holds an account's display name and rejects blank names at construction.
 */
package com.dalratec.overmobile

internal data class AppAccount(val displayName: String) {
    init {
        require(displayName.isNotBlank())
    }
}
