/*
 * Obtains, renews and releases server-side runtime leases for a product, keeping a persisted
 * recovery record so an authorization cut off before release can be finished later. authorize and
 * release hold one mutex. authorize first calls recoverPreviousRuntime, which releases any lease
 * left by the same session and installation. It then saves the request JSON before sending it and
 * saves it again with the lease id once the server answers. Recovery replays that stored JSON, so
 * the retry reuses the original request id. renew takes no lock and never touches the record.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.ProductId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * requestIdFactory's result is passed through validateCanonicalUuid before any request is built,
 * so a non-UUID value stops authorize before anything is saved.
 */
internal class HouseRuntimeApi(
    private val transport: HouseHttpTransport,
    private val sessionManager: HouseSessionManager,
    private val parser: HouseContractParser,
    private val appVersion: String,
    private val recoveryStore: HouseRuntimeRecoveryStore,
    private val requestIdFactory: () -> String = { UUID.randomUUID().toString() }
) : HouseRuntimeGateway {
    // Keeps authorize and release from interleaving their reads and writes of the single recovery
    // record.
    private val recoveryMutex = Mutex()

    init {
        // appVersion must be exactly three dot-separated digit groups, e.g. "2.14.0"; "2.14" or
        // "2.14.0-beta" fails construction with IllegalArgumentException.
        require(APP_VERSION.matches(appVersion))
    }

    override suspend fun authorize(product: ProductId): HouseRuntimeContext =
        recoveryMutex.withLock {
            // If recovery throws, no new request is sent and the old record stays for the next
            // attempt.
            recoverPreviousRuntime()
            val session = sessionManager.currentSession() ?: throw HouseSessionException()
            val profile = RuntimeProfile.forProduct(product)
            val requestId = validateCanonicalUuid(requestIdFactory())
            val requestJson = JSONObject()
                .put("schema", RUNTIME_AUTHORIZATION_SCHEMA)
                .put("request_id", requestId)
                .put("product", profile.product)
                .put("component", profile.component)
                .put("app_version", appVersion)
                .put("channel", RELEASE_CHANNEL)
                .put("requested_capabilities", JSONArray(profile.capabilities))
                .toString()
            // Persist the pending request so an interrupted authorization can be recovered and released later.
            val recoveryRecord = HouseRuntimeRecoveryRecord(session.sessionId, session.installationId, requestJson)
            // Saved without a lease id before the network call, so a crash or cancellation
            // mid-request leaves a record that recovery will replay.
            withContext(Dispatchers.IO) { recoveryStore.save(recoveryRecord) }
            val context = try {
                executeAuthorization(requestJson)
            } catch (exception: HouseServiceException) {
                // A client error means no lease was created, unless the request id was already used.
                if (exception.statusCode in 400..499 &&
                    exception.code != "runtime_request_id_conflict") {
                    withContext(Dispatchers.IO) { recoveryStore.clear() }
                }
                throw exception
            }
            withContext(Dispatchers.IO) {
                // With the lease id stored, later recovery can release directly instead of
                // replaying the request.
                recoveryStore.save(recoveryRecord.copy(leaseId = context.lease.leaseId))
            }
            // Validation runs after the lease id is saved, so a rejected context still leaves its
            // lease recorded for release by the next authorize.
            profile.validate(context)
            context
        }

    // Shared by authorize and recovery; the body is sent unchanged, so a replay carries the same
    // request id.
    private suspend fun executeAuthorization(body: String): HouseRuntimeContext =
        sessionManager.withAccessToken { accessToken ->
            val payload = transport.execute(
                HouseHttpRequest(HouseHttpMethod.POST, "/runtime/authorizations", body, accessToken)
            )
            parser.parseRuntimeContextResponse(payload)
        }

    // Releases a lease left over from a previous, unfinished authorization of the same session.
    private suspend fun recoverPreviousRuntime() {
        val record = withContext(Dispatchers.IO) { recoveryStore.load() } ?: return
        val currentSession = sessionManager.currentSession() ?: throw HouseSessionException()
        // A record from another session or installation is dropped without contacting the server.
        if (currentSession.sessionId != record.sessionId ||
            currentSession.installationId != record.installationId) {
            withContext(Dispatchers.IO) { recoveryStore.clear() }
            return
        }
        // With no stored lease id, the saved request is replayed to learn it, and it is persisted
        // before release so a failed release can retry by id.
        val leaseId = record.leaseId ?: try {
            val context = executeAuthorization(record.requestJson)
            val leaseId = context.lease.leaseId
            withContext(Dispatchers.IO) { recoveryStore.save(record.copy(leaseId = leaseId)) }
            leaseId
        } catch (exception: HouseServiceException) {
            // An expired request drops the record and ends recovery; other service errors
            // propagate with the record kept.
            if (exception.code == "runtime_request_expired") {
                withContext(Dispatchers.IO) { recoveryStore.clear() }
                return
            }
            throw exception
        }
        executeRelease(leaseId)
        // Cleared only after the release call returns.
        withContext(Dispatchers.IO) { recoveryStore.clear() }
    }

    override suspend fun renew(leaseId: String): HouseRuntimeContext {
        // The id is checked before being interpolated into the request path.
        validateCanonicalUuid(leaseId)
        val context = sessionManager.withAccessToken { accessToken ->
            val payload = transport.execute(
                HouseHttpRequest(HouseHttpMethod.POST, "/runtime/leases/$leaseId/renew", null, accessToken)
            )
            parser.parseRuntimeContextResponse(payload)
        }
        // The server must echo the same lease id, or IllegalArgumentException is thrown.
        require(context.lease.leaseId == leaseId)
        return context
    }

    override suspend fun release(leaseId: String) {
        recoveryMutex.withLock {
            executeRelease(leaseId)
            val storedRecord = withContext(Dispatchers.IO) { recoveryStore.load() }
            // Clears only when the record points at this lease; a missing record or one for
            // another or still-pending authorization is left alone.
            if (storedRecord?.leaseId == leaseId) {
                withContext(Dispatchers.IO) { recoveryStore.clear() }
            }
        }
    }

    private suspend fun executeRelease(leaseId: String) {
        validateCanonicalUuid(leaseId)
        sessionManager.withAccessToken { accessToken ->
            val payload = transport.execute(
                HouseHttpRequest(HouseHttpMethod.DELETE, "/runtime/leases/$leaseId", null, accessToken)
            )
            parser.parseReleasedLeaseResponse(payload, leaseId)
        }
    }

    private data class RuntimeProfile(
        val product: String,
        val component: String,
        val role: String,
        val capabilities: List<String>,
        val requiredGrants: Set<String>
    ) {
        /**
         * Extra roles' capabilities or grants are allowed; only the requested capabilities and
         * required grant keys must be present, and an empty requiredGrants always passes.
         */
        fun validate(context: HouseRuntimeContext) {
            require(context.lease.runtimeRole == role)
            require(context.grantedCapabilities.containsAll(capabilities))
            require(context.grants.keys.containsAll(requiredGrants))
        }

        companion object {
            /**
             * There is no else branch, so every ProductId value needs a profile here for this to
             * compile.
             */
            fun forProduct(product: ProductId): RuntimeProfile =
                when (product) {
                ProductId.OVERVIEW_CONTROL -> RuntimeProfile(
                    product = "overview",
                    component = "control",
                    role = "manager",
                    capabilities = listOf("overview.manager.register", "overview.route.manage"),
                    requiredGrants = setOf("overview_client_slot_limit", "overview_manager_slot_limit")
                )
                ProductId.OVERVIEW_CLIENT -> RuntimeProfile(
                    product = "overview",
                    component = "client",
                    role = "client",
                    capabilities = listOf("overview.client.register"),
                    requiredGrants = setOf("overview_client_slot_limit")
                )
                ProductId.OVERDESK_CONTROLLER -> RuntimeProfile(
                    product = "overdesk",
                    component = "mobile-controller",
                    role = "peer",
                    capabilities = listOf(
                        "overdesk.peer.discover",
                        "overdesk.connection.request",
                        "overdesk.input.send"
                    ),
                    requiredGrants = emptySet()
                )
                }
        }
    }

    private companion object {
        const val RELEASE_CHANNEL = "stable"
        const val RUNTIME_AUTHORIZATION_SCHEMA = "dalratec.runtime-authorization-request/v2"
        val APP_VERSION = Regex("[0-9]+\\.[0-9]+\\.[0-9]+")
    }
}
