/*
 * Defines a suspending source of approved connections to a desk, which may throw an authorization
 * failure and offers a separate cancel.
 */
package com.dalratec.overmobile.runtime

interface OverDeskConnectionBroker {
    val deskId: String

    @Throws(RuntimeAuthorizationException::class)
    suspend fun request(deskId: String): OverDeskApprovedConnection
    suspend fun cancel()
}
