/*
 * Converts a HouseNativeSession to a JSON string and back, under a fixed schema tag. encode writes
 * every field, including both token values taken through reveal(), with instants in their toString
 * form. decode accepts only an object whose top-level keys and member keys match exactly, then
 * checks the schema tag. It rebuilds each field through the require helpers, so a missing, extra
 * or malformed field fails instead of giving a partial session.
 */
package com.dalratec.overmobile.release.house

import org.json.JSONObject

/**
 * The stored form of a session: every field of HouseNativeSession, instants in ISO-8601 UTC.
 */
internal class HouseSessionStorageCodec {
    /**
     * The member is written as its own nested object, and decode expects exactly its three keys.
     */
    fun encode(session: HouseNativeSession): String = JSONObject()
        .put("schema", STORAGE_SCHEMA)
        .put("session_id", session.sessionId)
        .put("installation_id", session.installationId)
        .put("access_token", session.accessToken.reveal())
        .put("access_token_expires_at", session.accessTokenExpiresAt.toString())
        .put("refresh_token", session.refreshToken.reveal())
        .put("refresh_token_expires_at", session.refreshTokenExpiresAt.toString())
        .put("absolute_expires_at", session.absoluteExpiresAt.toString())
        .put(
            "member",
            JSONObject()
                .put("member_id", session.member.memberId)
                .put("display_name", session.member.displayName)
                .put("email", session.member.email),
        )
        .toString()

    /**
     * Checks run before any field is built: exact keys first, then the schema tag, then each
     * field. A string with the right keys but another schema tag therefore fails on the tag, not
     * on a later field.
     */
    fun decode(value: String): HouseNativeSession {
        val root = objectValue(value)
        root.requireExactKeys(
            "schema",
            "session_id",
            "installation_id",
            "access_token",
            "access_token_expires_at",
            "refresh_token",
            "refresh_token_expires_at",
            "absolute_expires_at",
            "member",
        )
        root.requireString("schema", STORAGE_SCHEMA)
        val member = root.requireObject("member")
        member.requireExactKeys("member_id", "display_name", "email")
        // member_id and both tokens must be non-blank, but display_name and email only have to be
        // strings, so blank values for those two still decode.
        return HouseNativeSession(
            sessionId = root.requireCanonicalUuid("session_id"),
            installationId = root.requireCanonicalUuid("installation_id"),
            accessToken = HouseSecret(root.requireNonBlankString("access_token")),
            accessTokenExpiresAt = root.requireInstant("access_token_expires_at"),
            refreshToken = HouseSecret(root.requireNonBlankString("refresh_token")),
            refreshTokenExpiresAt = root.requireInstant("refresh_token_expires_at"),
            absoluteExpiresAt = root.requireInstant("absolute_expires_at"),
            member = HouseMember(
                memberId = member.requireNonBlankString("member_id"),
                displayName = member.requireString("display_name"),
                email = member.requireString("email"),
            ),
        )
    }

    private companion object {
        /**
         * Written by encode and required by decode, so changing it stops decode from accepting
         * strings written under the old value.
         */
        const val STORAGE_SCHEMA = "dalratec.mobile-session/v1"
    }
}
