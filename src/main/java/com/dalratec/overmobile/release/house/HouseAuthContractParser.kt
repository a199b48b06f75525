/*
 * Checks a JSON session response against a fixed shape and turns it into a HouseNativeSession. The
 * parse works top-down: it checks exact key sets, matches constant fields to the companion values,
 * and compares three expiry instants with one clock reading. It then wraps both tokens in
 * HouseSecret. Any Exception raised along the way becomes a HouseContractException.
 */
package com.dalratec.overmobile.release.house

import org.json.JSONObject
import java.time.Instant

/**
 * now is supplied by the caller, so the expiry checks compare against whichever time source it
 * provides.
 */
internal class HouseAuthContractParser(
    private val now: () -> Instant,
) {
    @Throws(HouseContractException::class)
    fun parseSessionResponse(json: String): HouseNativeSession {
        return try {
            val root = objectValue(json)
            // The top level must hold exactly ok and session, and ok must be true, so a false ok
            // fails the whole parse.
            root.requireExactKeys("ok", "session")
            root.requireBoolean("ok", true)
            val session = root.requireObject("session")
            session.requireExactKeys(
                "schema",
                "session_id",
                "installation_id",
                "runtime_host",
                "platform",
                "token_type",
                "access_token",
                "access_token_expires_at",
                "refresh_token",
                "refresh_token_expires_at",
                "absolute_expires_at",
                "member",
            )
            // A response whose schema, host, platform or token type differs from the constants is
            // rejected even when its keys match.
            session.requireString("schema", NATIVE_SESSION_SCHEMA)
            session.requireString("runtime_host", RUNTIME_HOST)
            session.requireString("platform", ANDROID_PLATFORM)
            session.requireString("token_type", BEARER_TOKEN_TYPE)
            val member = session.requireObject("member")
            member.requireExactKeys("member_id", "display_name", "email")
            val accessTokenExpiresAt = session.requireInstant("access_token_expires_at")
            val refreshTokenExpiresAt = session.requireInstant("refresh_token_expires_at")
            val absoluteExpiresAt = session.requireInstant("absolute_expires_at")
            // The clock is read once, so all five comparisons below use the same instant.
            val currentTime = now()
            // Every expiry must still be in the future, and no token may outlive the absolute expiry.
            require(accessTokenExpiresAt.isAfter(currentTime))
            require(refreshTokenExpiresAt.isAfter(currentTime))
            require(absoluteExpiresAt.isAfter(currentTime))
            // Equality passes: with an absolute expiry of 12:00, an access expiry of 12:00 is
            // accepted and 12:01 fails.
            require(!accessTokenExpiresAt.isAfter(absoluteExpiresAt))
            require(!refreshTokenExpiresAt.isAfter(absoluteExpiresAt))
            HouseNativeSession(
                sessionId = session.requireCanonicalUuid("session_id"),
                installationId = session.requireCanonicalUuid("installation_id"),
                accessToken = HouseSecret(session.requireNonBlankString("access_token")),
                accessTokenExpiresAt = accessTokenExpiresAt,
                refreshToken = HouseSecret(session.requireNonBlankString("refresh_token")),
                refreshTokenExpiresAt = refreshTokenExpiresAt,
                absoluteExpiresAt = absoluteExpiresAt,
                member = HouseMember(
                    memberId = member.requireNonBlankString("member_id"),
                    displayName = member.requireString("display_name"),
                    email = member.requireString("email"),
                ),
            )
        } catch (cause: Exception) {
            // Failed require calls land here as well; the new exception carries no cause, so
            // callers see only its fixed message.
            throw HouseContractException()
        }
    }

    private companion object {
        const val NATIVE_SESSION_SCHEMA = "dalratec.native-session/v2"
        const val RUNTIME_HOST = "dalratec_mobile"
        const val ANDROID_PLATFORM = "android"
        const val BEARER_TOKEN_TYPE = "Bearer"
    }
}
