package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.ProductRuntimeGrant
import com.dalratec.overmobile.runtime.RuntimeHandle

/** Creates and closes product runtime grants for a House runtime context. */
interface HouseRuntimeGrantProvider {
    suspend fun create(product: ProductId, context: HouseRuntimeContext): ProductRuntimeGrant

    /**
     * Defaults to a no-op, so providers that need renewed contexts must override it.
     */
    suspend fun updateRuntimeContext(context: HouseRuntimeContext) {}

    suspend fun close(handle: RuntimeHandle)
}
