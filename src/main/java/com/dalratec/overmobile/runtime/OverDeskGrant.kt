/*
 * Pairs an OverDesk connection broker with its invalidation source as a product runtime grant.
 */
package com.dalratec.overmobile.runtime

data class OverDeskGrant(
    val broker: OverDeskConnectionBroker,
    val invalidationSource: RuntimeInvalidationSource,
) : ProductRuntimeGrant
