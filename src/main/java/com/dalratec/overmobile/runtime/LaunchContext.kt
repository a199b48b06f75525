/*
 * Ties a runtime handle and lease to a product and its grant; construction fails unless the grant
 * type and lease role match the product, such as a manager lease for overview control.
 */
package com.dalratec.overmobile.runtime

data class LaunchContext(
    val handle: RuntimeHandle,
    val lease: RuntimeLease,
    val product: ProductId,
    val grant: ProductRuntimeGrant,
) {
    init {
        // With no else branch, a new ProductId entry needs a branch here before this compiles.
        val grantMatches = when (product) {
            ProductId.OVERVIEW_CONTROL ->
                grant is OverviewControlGrant && lease.role == RuntimeRole.MANAGER
            ProductId.OVERVIEW_CLIENT ->
                grant is OverviewClientGrant && lease.role == RuntimeRole.CLIENT
            ProductId.OVERDESK_CONTROLLER ->
                grant is OverDeskGrant && lease.role == RuntimeRole.PEER
        }
        require(grantMatches) { "Runtime product, role, and grant do not match." }
    }
}
