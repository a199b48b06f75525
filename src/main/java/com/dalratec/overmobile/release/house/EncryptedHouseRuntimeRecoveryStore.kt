/*
 * Persists one runtime recovery record as encrypted JSON and validates it on both save and load,
 * so a loaded record has exactly the shape that save writes. load decrypts, parses and checks the
 * keys, schema, ids and embedded authorization request. save runs the same checks before
 * encrypting, and clear removes the blob. guarded reports any failure in these three as
 * HouseRuntimeRecoveryException.
 */
package com.dalratec.overmobile.release.house

import java.nio.charset.StandardCharsets
import kotlin.text.Regex
import org.json.JSONObject

internal class EncryptedHouseRuntimeRecoveryStore(
    private val cipher: HouseSessionCipher,
    private val blobs: HouseEncryptedBlobStore,
) : HouseRuntimeRecoveryStore {
    override fun load(): HouseRuntimeRecoveryRecord? = guarded {
        // A missing blob yields null rather than an error.
        val blob = blobs.read() ?: return@guarded null
        val bytes = cipher.decrypt(blob)
        try {
            val object_ = objectValue(String(bytes, StandardCharsets.UTF_8))
            // Missing or extra keys are rejected, so "lease_id" must be present even when its
            // value is JSON null.
            object_.requireExactKeys("schema", "session_id", "installation_id", "request_json", "lease_id")
            object_.requireString("schema", STORAGE_SCHEMA)
            val requestJson = object_.requireNonBlankString("request_json")
            requestJson.validateAuthorizationRequest()
            HouseRuntimeRecoveryRecord(
                object_.requireCanonicalUuid("session_id"),
                object_.requireCanonicalUuid("installation_id"),
                requestJson,
                if (object_.isNull("lease_id")) null else object_.requireCanonicalUuid("lease_id"),
            )
        } finally {
            // The decrypted plaintext is zeroed whether parsing succeeds or throws.
            bytes.fill(0)
        }
    }

    override fun save(record: HouseRuntimeRecoveryRecord) = guarded {
        // These are the same checks load applies, so nothing is saved that load would later
        // reject.
        validateCanonicalUuid(record.sessionId)
        validateCanonicalUuid(record.installationId)
        record.leaseId?.let { validateCanonicalUuid(it) }
        record.requestJson.validateAuthorizationRequest()
        val bytes = JSONObject()
            .put("schema", STORAGE_SCHEMA)
            .put("session_id", record.sessionId)
            .put("installation_id", record.installationId)
            .put("request_json", record.requestJson)
            .put("lease_id", record.leaseId ?: JSONObject.NULL)
            .toString()
            .toByteArray(StandardCharsets.UTF_8)
        val blob = try {
            cipher.encrypt(bytes)
        } finally {
            // The plaintext JSON is zeroed whether encryption succeeds or throws.
            bytes.fill(0)
        }
        // A false write result becomes an IllegalStateException, which guarded then replaces.
        check(blobs.write(blob))
    }

    override fun clear() = guarded {
        check(blobs.clear())
    }

    private fun String.validateAuthorizationRequest() {
        // The length limit of 16,384 characters is enforced before any parsing.
        require(length <= 16_384)
        val object_ = objectValue(this)
        object_.requireExactKeys(
            "schema",
            "request_id",
            "product",
            "component",
            "app_version",
            "channel",
            "requested_capabilities",
        )
        object_.requireString("schema", "dalratec.runtime-authorization-request/v2")
        object_.requireCanonicalUuid("request_id")
        // Only these three product and component pairs are allowed; for example, "overdesk" with
        // "client" fails.
        require(
            (object_.requireString("product") to object_.requireString("component")) in setOf(
                "overview" to "client",
                "overview" to "control",
                "overdesk" to "mobile-controller",
            ),
        )
        // For example, "1.2.3" passes, while "1.2" or "v1.2.3" fail.
        require(Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(object_.requireString("app_version")))
        object_.requireString("channel", "stable")
        val capabilities = object_.requireStringList("requested_capabilities")
        // There must be 1 to 64 capabilities, and none may repeat.
        require(capabilities.size in 1..64 && capabilities.distinct().size == capabilities.size)
        // Each capability is lowercase alphanumeric segments joined by a single '.', '_' or '-';
        // for example, "runtime.read" passes, while "a..b" or "-a" fail.
        require(capabilities.all { Regex("[a-z0-9]+(?:[._-][a-z0-9]+)*").matches(it) })
    }

    /**
     * Every Exception from the block, including require and check failures, is replaced by a new
     * HouseRuntimeRecoveryException.
     */
    private inline fun <T> guarded(block: () -> T): T = try {
        block()
    } catch (_: Exception) {
        throw HouseRuntimeRecoveryException()
    }

    private companion object {
        const val STORAGE_SCHEMA = "dalratec.mobile-runtime-recovery/v1"
    }
}
