/*
 * Two-part route key whose client slot is 1 to 500 and manager slot 1 to 64, checked on
 * construction.
 */
package com.dalratec.overmobile.runtime

data class OverviewClientRouteId(
    val clientSlot: Int,
    val managerSlot: Int,
) {
    init {
        require(clientSlot in 1..MAX_CLIENT_SLOT) { "Client slot is invalid." }
        require(managerSlot in 1..MAX_MANAGER_SLOT) { "Manager slot is invalid." }
    }

    companion object {
        const val MAX_CLIENT_SLOT = 500
        const val MAX_MANAGER_SLOT = 64
    }
}
