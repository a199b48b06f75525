/*
 * Configures a client connection from two gateway endpoints plus session details, or clears it.
 */
package com.dalratec.overmobile

import com.dalratec.overmobile.runtime.GatewayEndpoint

internal interface ClientConnectionConfigurator {
    fun configure(mainEndpoint: GatewayEndpoint, inputEndpoint: GatewayEndpoint, clientSessionId: String, generation: Int, connectionAuth: String, deviceName: String)
    fun clear()
}
