/*
 * Identifies one product runtime by its authorization, product session and lease ids, each a
 * canonical lowercase UUID.
 */
package com.dalratec.overmobile.runtime

data class RuntimeHandle(
    val authorizationId: String,
    val productSessionId: String,
    val leaseId: String,
) {
    init {
        requireCanonicalUuid(authorizationId, "Authorization id")
        requireCanonicalUuid(productSessionId, "Product session id")
        requireCanonicalUuid(leaseId, "Lease id")
        // A set smaller than 3 means an id repeats. For example, a leaseId equal to the
        // authorizationId gives a set of size 2 and throws.
        require(
            setOf(
                authorizationId,
                productSessionId,
                leaseId,
            ).size == 3,
        ) {
            "Runtime identities must be distinct."
        }
    }
}
