/*
 * Closed set of desk event types. Because the interface is sealed, a `when` over `HouseDeskEvent`
 * can be exhaustive without an else branch.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.OverDeskApprovedConnection

sealed interface HouseDeskEvent {
    data class Registered(val deskId: String): HouseDeskEvent
    data class Progress(
        val requestId: String,
        val clientRequestId: String,
        val targetDeskId: String,
        val expiresIn: Int,
    ): HouseDeskEvent
    data class Approved(val connection: OverDeskApprovedConnection): HouseDeskEvent
    data class Ended(
        val requestId: String,
        val clientRequestId: String,
        val targetDeskId: String,
        val reason: String,
    ): HouseDeskEvent
    data class Probe(val probeId: String): HouseDeskEvent
    /**
     * `ProbeAcknowledged` carries no fields, so one shared object instance stands for every
     * acknowledgement, and equality reduces to identity.
     */
    data object ProbeAcknowledged: HouseDeskEvent
}
