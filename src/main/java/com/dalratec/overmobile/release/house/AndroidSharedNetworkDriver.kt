/*
 * Runs a shared-network engine inside an Android VPN service for the house layer. start binds the
 * VPN service, waits for it, and keeps the engine that establish returns. permissions, prepare,
 * connect, bindTcp and tailscaleStatus all need that engine and throw IllegalStateException before
 * start or after it is cleared. The engine and stopped flag are shared with the service-disconnect
 * callback, which clears the engine and stops the driver. close shuts the engine, unbinds and
 * stops the service; after that, start always fails its first check.
 */
package com.dalratec.overmobile.release.house

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import com.dalratec.overmobile.release.network.SharedNetworkVpnService
import com.dalratec.overmobile.runtime.SensitivePermission
import com.dalratec.overmobile.runtime.SensitivePermissionConsent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import sharedengine.Engine
import sharedengine.Sharedengine

internal class AndroidSharedNetworkDriver(
    private val context: Context,
    private val identityStore: AndroidSharedNetworkIdentity,
    private val loginRequired: (String?) -> Unit,
) : HouseSharedNetworkDriver {
    override val engineId: String
    /**
     * A pair: first becomes engineId, and second is passed to Sharedengine.publicKey, establish
     * and nothing else here.
     */
    private val identity = identityStore.identity()
    override val publicKey = Sharedengine.publicKey(identity.second)
    private val contract = HouseSharedNetworkContract()
    /**
     * Kept so that a later start or close can unbind the same connection.
     */
    private var binding: ServiceConnection? = null
    /**
     * Volatile because it is written on the IO dispatcher and in the service-disconnect callback
     * on another thread.
     */
    @Volatile
    private var engine: Engine? = null
    @Volatile
    private var stopped = false
    private var tailscaleStarted = false

    init {
        engineId = identity.first
    }

    override suspend fun start(address: String?) =
        withContext(Dispatchers.IO) {
            // A failure here throws IllegalStateException with no message, for a stopped driver, a
            // null address or one that isSharedNetworkAddress rejects.
            check(!stopped && address != null && isSharedNetworkAddress(address))
            check(SensitivePermissionConsent.forAndroid(context).isAccepted(SensitivePermission.VPN)) {
                "VPN disclosure consent is required."
            }
            // A second start after a successful one returns without binding again.
            if (engine != null) return@withContext
            // VpnService.prepare returns null only when the user has already granted VPN
            // permission.
            check(VpnService.prepare(context) == null) { "VPN permission is required." }
            // Turns the binder callback into a value that the coroutine can await.
            val service = CompletableDeferred<SharedNetworkVpnService>()
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    val value = (binder as? SharedNetworkVpnService.LocalBinder)?.getService()
                    if (value == null) {
                        service.completeExceptionally(IllegalStateException("VPN service unavailable."))
                    } else {
                        service.complete(value)
                    }
                }

                // Losing the service ends this driver; it is not restarted.
                override fun onServiceDisconnected(name: ComponentName?) {
                    synchronized(this@AndroidSharedNetworkDriver) {
                        engine = null
                        stopped = true
                    }
                }
            }
            val bindIntent = Intent(context, SharedNetworkVpnService::class.java)
            // A start retried after a timeout or a failed establish unbinds the earlier connection.
            binding?.let(context::unbindService)
            binding = null
            // If bindService returns false, this throws and binding stays null.
            check(context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE))
            binding = connection
            // The engine is stored only if the service arrives within 10 seconds and establish
            // returns.
            engine = withTimeout(10_000) { service.await() }.establish(address, identity.second)
        }

    /**
     * Turns each link and its uses into one JSON array for the engine, with expiry as epoch
     * milliseconds. For example, one link with two uses gives one object whose "uses" array has
     * two entries.
     */
    override fun permissions(links: List<HouseNetworkLink>) {
        val values =
            JSONArray().apply {
                links.forEach { link ->
                    put(
                        JSONObject()
                            .put("id", link.id)
                            .put("peerAddress", link.peerAddress)
                            .put("peerPublicKey", link.peerPublicKey)
                            .put(
                                "uses",
                                JSONArray().apply {
                                    link.uses.forEach { use ->
                                        put(
                                            JSONObject()
                                                .put("id", use.id)
                                                .put("expiresAtUnixMs", use.expiresAt.toEpochMilli())
                                                .put("localChannels", JSONArray(use.localChannels.map { it.json() }))
                                                .put("remoteChannels", JSONArray(use.remoteChannels.map { it.json() })),
                                        )
                                    }
                                },
                            ),
                    )
                }
            }
        requireEngine().setPermissions(values.toString())
    }

    /**
     * The server list is sent as a JSON array string, and the engine's JSON reply is parsed into
     * an offer by the contract.
     */
    override fun prepare(id: String, servers: List<String>, replyTo: String?): HouseNetworkOffer =
        contract.offer(JSONObject(requireEngine().prepare(id, JSONArray(servers).toString(), replyTo)))

    override fun connect(link: HouseNetworkLink) {
        val value = requireEngine()
        // A tailscale use with a candidate takes precedence over the offer-based connection.
        val candidate = link.uses.firstOrNull { it.stage == "tailscale" }?.tailscaleCandidate
        if (candidate != null) {
            value.connectTailscale(link.id, link.peerPublicKey, link.peerAddress, candidate.host)
            return
        }
        // With no tailscale candidate, a link without an offer throws IllegalStateException.
        val offer = checkNotNull(link.offer)
        value.connect(link.id, link.peerPublicKey, link.peerAddress, offer.json().toString(), link.controlling)
    }

    /**
     * Returns false instead of throwing when there is no engine; failed and remove behave the same
     * way.
     */
    override fun ready(id: String, stage: String?): Boolean = engine?.ready(id, stage) == true

    override fun failed(id: String, stage: String?): Boolean = engine?.failed(id, stage) == true

    override fun bindTcp(useId: String, localPort: Int, remotePort: Int) =
        requireEngine().bindTCP(useId, localPort.toLong(), remotePort.toLong())

    override fun remove(id: String) { engine?.removePeer(id) }

    override fun tailscaleStatus(requestLogin: Boolean): HouseTailscaleStatus {
        val value = requireEngine()
        // Tailscale is started once per driver. State goes under
        // filesDir/shared-tsnet-prod/<engineId>, and the name uses the first 8 characters of
        // engineId.
        if (!tailscaleStarted) {
            value.startTailscale(
                context.filesDir.resolve("shared-tsnet-prod").resolve(engineId).absolutePath,
                "dalratec-mobile-${engineId.take(8)}",
                identityStore,
            )
            tailscaleStarted = true
        }
        // loginRequired gets the auth URL, possibly null, only when a login was requested.
        return HouseTailscaleStatus.parse(value.tailscaleStatus(requestLogin))
            .also { status -> if (requestLogin) loginRequired(status.authUrl) }
    }

    override suspend fun close(): Unit =
        withContext(Dispatchers.IO) {
            // Set first so that any later start fails, even if engine.close throws.
            stopped = true
            engine?.close()
            engine = null
            binding?.let(context::unbindService)
            binding = null
            context.stopService(Intent(context, SharedNetworkVpnService::class.java))
        }

    /**
     * Throws IllegalStateException when start has not stored an engine, or close or a disconnect
     * has cleared it.
     */
    private fun requireEngine(): Engine = checkNotNull(engine)
}
