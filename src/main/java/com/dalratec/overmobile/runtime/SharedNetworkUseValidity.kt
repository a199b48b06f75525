/*
 * Tracks whether one shared-network use is still valid, measuring its lifetime on a monotonic
 * elapsed clock so that wall-clock changes cannot stretch it; update can move the expiry, and
 * revoke ends validity permanently.
 */
package com.dalratec.overmobile.runtime

import java.time.Duration
import java.time.Instant

class SharedNetworkUseValidity(
    val useId: String,
    val reference: String,
    expiresAt: Instant,
    private val wallClockAnchor: Instant,
    private val elapsedMillis: () -> Long
) : RuntimeEndpointValiditySource {
    private val elapsedAnchor = elapsedMillis()
    private var expiry = expiresAt
    private var revoked = false

    init {
        require(Regex("[0-9a-f]{64}").matches(useId))
        require(reference.isNotBlank())
        require(expiresAt.isAfter(wallClockAnchor))
    }

    @Synchronized
    fun isValid(): Boolean {
        if (revoked) {
            return false
        }
        // Lifetime is the wall-clock span from the anchor to the expiry; for example, 12:00:00 to
        // 12:05:00 gives 300_000 ms, which is compared with the time elapsed since construction.
        val monotonicLifetime =
            Duration.between(wallClockAnchor, expiry).toMillis()
        return elapsedMillis() - elapsedAnchor < monotonicLifetime
    }

    @Synchronized
    fun update(id: String, reference: String, expiresAt: Instant): Boolean {
        require(id == useId && reference == this.reference)
        // A use that has already lapsed cannot be revived and is marked revoked for good.
        if (!isValid()) {
            revoked = true
            return false
        }
        expiry = expiresAt
        if (!isValid()) {
            revoked = true
        }
        return !revoked
    }

    @Synchronized
    fun revoke() {
        revoked = true
    }

    @Synchronized
    override fun endpointExpiresAt(): Instant = if (isValid()) expiry else Instant.EPOCH
}
