/*
 * Issues a gateway connection offer on demand, or throws RuntimeAuthorizationException.
 */
package com.dalratec.overmobile.runtime

fun interface OverviewGatewayConnectionOfferSource {
    @Throws(RuntimeAuthorizationException::class)
    fun issue(): OverviewGatewayConnectionOffer
}
