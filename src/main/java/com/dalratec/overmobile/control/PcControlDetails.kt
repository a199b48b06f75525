package com.dalratec.overmobile.control

/**
 * Per-PC settings and status; every field has a default, so an empty instance means no video, no
 * backend and no pending changes.
 */
data class PcControlDetails(
    val video: ControlVideoSettings? = null,
    val backend: InputBackendState? = null,
    val videoPending: Boolean = false,
    val backendPending: Boolean = false,
    val message: String? = null,
    val transfer: ControlTransferStats? = null
)
