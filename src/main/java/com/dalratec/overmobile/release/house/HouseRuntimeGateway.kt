package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.ProductId

/** Authorizes, renews and releases House runtime leases. */
interface HouseRuntimeGateway {
    suspend fun authorize(product: ProductId): HouseRuntimeContext

    /**
     * Renew and release address a lease by its id, not by product.
     */
    suspend fun renew(leaseId: String): HouseRuntimeContext

    suspend fun release(leaseId: String)
}
