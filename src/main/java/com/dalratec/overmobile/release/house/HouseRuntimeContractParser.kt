/*
 * Turns House JSON responses into HouseRuntimeContext or HouseLease values, accepting only bodies
 * that pass every key, literal, identifier, range and ordering check below.
 * parseRuntimeContextResponse reads the envelope and then the context, and hands the nested lease
 * to parseActiveLease. parseReleasedLeaseResponse follows the same path through parseReleasedLease
 * and ties the result to the caller's lease id. Any failed require or JSON read inside either
 * public method is rethrown as a new HouseContractException. The injected clock is read only when
 * checking an active lease's expiry.
 */
package com.dalratec.overmobile.release.house

import java.time.Instant
import kotlin.ranges.IntRange
import kotlin.text.Regex
import org.json.JSONException
import org.json.JSONObject

/** Validates House runtime contract responses. */
class HouseRuntimeContractParser(
    private val now: () -> Instant,
) {
    @Throws(HouseContractException::class)
    fun parseRuntimeContextResponse(json: String): HouseRuntimeContext {
        // Every failure is reported as a bare contract error, without its cause.
        try {
            val response = objectValue(json)
            response.requireExactKeys("ok", "runtime_context")
            response.requireBoolean("ok", true)
            val context = response.requireObject("runtime_context")
            context.requireExactKeys(
                "schema",
                "authorization_id",
                "product_session_id",
                "lease",
                "granted_capabilities",
                "grants",
                "compatibility",
            )
            context.requireString("schema", RUNTIME_CONTEXT_SCHEMA)
            val authorizationId = context.requireCanonicalUuid("authorization_id")
            val productSessionId = context.requireCanonicalUuid("product_session_id")
            val lease = parseActiveLease(context.requireObject("lease"))
            // The three identifiers must be pairwise distinct; if the authorization id equals the
            // lease id, the set shrinks to size 2 and parsing fails.
            require(setOf(authorizationId, productSessionId, lease.leaseId).size == 3)
            val capabilities = context.requireStringList("granted_capabilities")
            require(capabilities.distinct().size == capabilities.size)
            // Capabilities must arrive already unique and in ascending string order; ["b", "a"] is
            // rejected even though it has no duplicates.
            require(capabilities == capabilities.sorted())
            // Regex.matches tests the whole string, so "sync.read" passes but "Sync" and
            // "sync..read" fail.
            capabilities.forEach { capability -> require(CAPABILITY.matches(capability)) }
            val gratis = context.requireObject("grants")
            // Keys are sorted before associate, so the resulting map iterates in key order.
            val grants = gratis.keyNames().sorted().associate { key ->
                require(GRANT_KEY.matches(key))
                // Each grant count must be at least 1; a value of 0 or a negative count fails the
                // whole response.
                key to gratis.requireInteger(key, 1..Int.MAX_VALUE)
            }
            val compatibility = context.requireObject("compatibility")
            compatibility.requireExactKeys("update_required", "minimum_supported_version")
            // Converting to a set keeps the same elements because uniqueness was checked above.
            return HouseRuntimeContext(
                authorizationId = authorizationId,
                productSessionId = productSessionId,
                lease = lease,
                grantedCapabilities = capabilities.toSet(),
                grants = grants,
                updateRequired = compatibility.requireBoolean("update_required"),
                minimumSupportedVersion = compatibility.requireNonBlankString("minimum_supported_version"),
            )
        } catch (e: HouseContractException) {
            // The caught exception is replaced rather than rethrown, so no nested message or cause
            // reaches the caller.
            throw HouseContractException()
        } catch (e: Exception) {
            throw HouseContractException()
        }
    }

    @Throws(HouseContractException::class)
    fun parseReleasedLeaseResponse(json: String, expectedLeaseId: String): HouseLease {
        try {
            // A malformed expected id fails before the JSON is read at all.
            expectedLeaseId.validateCanonicalUuid()
            val response = objectValue(json)
            response.requireExactKeys("ok", "lease")
            response.requireBoolean("ok", true)
            // The lease must be the one the caller asked to release; a well-formed lease with
            // another id is rejected.
            return parseReleasedLease(response.requireObject("lease")).also { lease -> require(lease.leaseId == expectedLeaseId) }
        } catch (e: HouseContractException) {
            throw HouseContractException()
        } catch (e: Exception) {
            throw HouseContractException()
        }
    }

    @Throws(JSONException::class)
    private fun parseActiveLease(value: JSONObject): HouseLease {
        value.requireExactKeys(
            "lease_id",
            "expires_at",
            "renew_after_seconds",
            "runtime_role",
            "role_slot_index",
            "revision",
            "status",
        )
        val expiresAt = value.requireInstant("expires_at")
        // Expiry must be strictly after the clock's current instant, so a lease expiring exactly
        // now is rejected.
        require(expiresAt.isAfter(now()))
        val role = value.requireNonBlankString("runtime_role")
        // The role is checked against the known set first, so roleSlots below never reaches its
        // error branch from here.
        require(role in MOBILE_RUNTIME_ROLES)
        value.requireString("status", "active")
        return HouseLease(
            leaseId = value.requireCanonicalUuid("lease_id"),
            expiresAt = expiresAt,
            renewAfterSeconds = value.requireInteger("renew_after_seconds", 1..MAX_RENEW_SECONDS),
            runtimeRole = role,
            roleSlotIndex = value.requireInteger("role_slot_index", roleSlots(role)),
            revision = value.requireInteger("revision", 1..Int.MAX_VALUE),
            status = "active",
        )
    }

    @Throws(JSONException::class)
    private fun parseReleasedLease(value: JSONObject): HouseLease {
        value.requireExactKeys(
            "lease_id",
            "expires_at",
            "renew_after_seconds",
            "runtime_role",
            "role_slot_index",
            "revision",
            "status",
        )
        val role = value.requireNonBlankString("runtime_role")
        require(role in MOBILE_RUNTIME_ROLES)
        value.requireString("status", "released")
        // Only 0 is accepted, which is why the returned lease sets renewAfterSeconds to 0
        // directly.
        value.requireInteger("renew_after_seconds", 0..0)
        return HouseLease(
            leaseId = value.requireCanonicalUuid("lease_id"),
            expiresAt = value.requireInstant("expires_at"),
            renewAfterSeconds = 0,
            runtimeRole = role,
            roleSlotIndex = value.requireInteger("role_slot_index", roleSlots(role)),
            revision = value.requireInteger("revision", 1..Int.MAX_VALUE),
            status = "released",
        )
    }

    /**
     * Maps a role to its allowed slot range; an unknown role throws IllegalStateException, which
     * the public methods turn into a contract error.
     */
    private fun roleSlots(role: String): IntRange = when (role) {
        "manager" -> 1..64
        "client" -> 1..500
        "peer" -> 1..Int.MAX_VALUE
        else -> error("Unknown runtime role.")
    }

    private companion object {
        const val RUNTIME_CONTEXT_SCHEMA = "dalratec.runtime-context/v2"
        const val MAX_RENEW_SECONDS = 31 * 24 * 60 * 60
        val MOBILE_RUNTIME_ROLES = setOf("manager", "client", "peer")
        val CAPABILITY = Regex("[a-z0-9]+(?:[._-][a-z0-9]+)*")
        /**
         * Unlike capabilities, grant keys may only be joined by underscores, so "a.b" is rejected.
         */
        val GRANT_KEY = Regex("[a-z0-9]+(?:_[a-z0-9]+)*")
    }
}
