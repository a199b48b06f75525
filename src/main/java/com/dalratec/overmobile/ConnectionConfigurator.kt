/*
 * Defines the contract for applying or clearing a gateway connection setup.
 */
package com.dalratec.overmobile

import com.dalratec.overmobile.runtime.GatewayEndpoint

interface ConnectionConfigurator {
    fun configure(
        endpoint: GatewayEndpoint,
        gatewayId: String,
        gatewayRevision: Int,
        certificateSha256: String,
        ticket: String,
    )

    fun clear()
}
