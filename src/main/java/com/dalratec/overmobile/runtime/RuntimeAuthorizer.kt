/*
 * Authorizes a product into a LaunchContext, renews that context, and releases a RuntimeHandle
 * with a StopReason. Only authorize and renew declare RuntimeAuthorizationException.
 */
package com.dalratec.overmobile.runtime

interface RuntimeAuthorizer {
    @Throws(RuntimeAuthorizationException::class)
    suspend fun authorize(product: ProductId): LaunchContext

    @Throws(RuntimeAuthorizationException::class)
    suspend fun renew(context: LaunchContext): LaunchContext

    suspend fun release(handle: RuntimeHandle, reason: StopReason)
}
