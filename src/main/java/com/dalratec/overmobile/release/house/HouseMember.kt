/*
 * Immutable value that holds a member's identifier, display name and email address.
 */
package com.dalratec.overmobile.release.house

internal data class HouseMember(
    val memberId: String,
    val displayName: String,
    val email: String,
)
