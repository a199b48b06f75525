package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.RuntimeEndpointValiditySource
import java.util.function.BooleanSupplier

private class HouseSharedNetworkSessionActiveCheck(
    private val caller: BooleanSupplier,
    private val session: HouseSharedNetworkSession,
    private val routeValidity: RuntimeEndpointValiditySource,
) : () -> Boolean {
    /**
     * Passes the session as its own argument; the check reruns on every invocation.
     */
    override fun invoke(): Boolean = session.acquireActive(caller, session, routeValidity)
}
