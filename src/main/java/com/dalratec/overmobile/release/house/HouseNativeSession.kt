/*
 * Immutable session record that pairs access and refresh tokens, each a HouseSecret with its own
 * expiry, with a separate absolute expiry and the member.
 */
package com.dalratec.overmobile.release.house

import java.time.Instant

internal data class HouseNativeSession(
    val sessionId: String,
    val installationId: String,
    val accessToken: HouseSecret,
    val accessTokenExpiresAt: Instant,
    val refreshToken: HouseSecret,
    val refreshTokenExpiresAt: Instant,
    val absoluteExpiresAt: Instant,
    val member: HouseMember,
)
