/*
 * Carries the values the contract parser accepts from a runtime context response, including the
 * active lease and grants.
 */
package com.dalratec.overmobile.release.house

data class HouseRuntimeContext(
    val authorizationId: String,
    val productSessionId: String,
    val lease: HouseLease,
    val grantedCapabilities: Set<String>,
    val grants: Map<String, Int>,
    val updateRequired: Boolean,
    val minimumSupportedVersion: String,
)
