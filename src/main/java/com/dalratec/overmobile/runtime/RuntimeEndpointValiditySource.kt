/*
 * Supplies the instant at which a runtime endpoint stops being valid.
 */
package com.dalratec.overmobile.runtime

import java.time.Instant

fun interface RuntimeEndpointValiditySource {
    fun endpointExpiresAt(): Instant
}
