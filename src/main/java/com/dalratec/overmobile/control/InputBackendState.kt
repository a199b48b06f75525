/*
 * Snapshot of the PC input backend with revision and optional request identifiers.
 */
package com.dalratec.overmobile.control

data class InputBackendState(
    val runtimeEpoch: String,
    val revision: Long,
    val backend: PcInputBackend,
    val phase: String,
    val softwareAvailability: String,
    val umdfAvailability: String,
    val error: String,
    val requestId: String? = null,
    val requestSeq: Long? = null,
) {
    /**
     * Exact, case-sensitive match: "Ready" gives false.
     */
    val ready: Boolean get() = phase == "ready"
    val umdfAvailable: Boolean get() = umdfAvailability == "ready"
}
