/*
 * Checks JSON replies from the shared-network service against one fixed schema and turns them into
 * typed state, acquisition and offer objects. state and acquired parse raw text and check that
 * "ok" is true; state then hands the rest to snapshot, which checks the top-level fields, each
 * link, each use through parseUse and uniqueness across links. Each of state, snapshot, acquired,
 * released and offer catches any exception and rethrows a bare HouseContractException, so callers
 * never learn which check failed. Every expiry is compared with the injected clock, so the same
 * JSON can pass now and fail later.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.HouseServerTime
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID

/**
 * The clock is read only by expiry, once per deadline parsed, so tests can pass a fixed instant.
 */
internal class HouseSharedNetworkContract(
    private val now: () -> Instant = HouseServerTime::now,
) {
    fun state(json: String, engineId: String): HouseNetworkState = try {
        val root = objectValue(json)
        root.requireBoolean("ok", true)
        // snapshot demands exactly five keys, so "ok" must be removed first or the extra key would
        // fail the exact-key check.
        root.remove("ok")
        snapshot(root, engineId)
    } catch (e: Exception) {
        throw HouseContractException()
    }

    fun snapshot(root: JSONObject, engineId: String): HouseNetworkState =
        try {
            // The result is discarded; this only rejects a malformed or nil engine id before any
            // link is compared with it.
            nonzeroUuid(engineId)
            root.requireExactKeys("schema", "address", "tailscaleAddress", "servers", "links")
            root.requireString("schema", SCHEMA)
            val address = root.requireString("address")
            require(isSharedNetworkAddress(address))
            val tailscale = root.nullableAddress("tailscaleAddress")
            val servers = root.requireArray("servers").strings(4)
            require(servers.distinct().size == servers.size)
            // The regex allows at most five port digits, so toInt cannot overflow; the range check
            // then rejects ports such as 0 or 70000.
            require(servers.all { it.matches(STUN) && it.substringAfterLast(':').toInt() in 1..65535 })
            val rawLinks = root.requireArray("links")
            require(rawLinks.length() <= 1024)
            var useCount = 0
            val links = (0 until rawLinks.length()).map { index ->
                val link = rawLinks.requireObject(index)
                link.requireExactKeys("id", "peerEngineId", "peerPublicKey", "peerAddress", "controlling", "uses", "expiresAtUnixMs", "offer")
                val peer = nonzeroUuid(link.requireString("peerEngineId"))
                require(peer != engineId)
                val id = useId(link.requireString("id"))
                // linkId sorts its inputs, so both engines derive the same id for their shared
                // link whichever side parses it.
                require(id == linkId(engineId, peer))
                val peerKey = publicKey(link.requireString("peerPublicKey"))
                val peerAddress = link.requireString("peerAddress")
                require(isSharedNetworkAddress(peerAddress) && peerAddress != address)
                val controlling = link.requireBoolean("controlling")
                // The engine with the lower id controls the link.
                require(controlling == (engineId < peer))
                val rawUses = link.requireArray("uses")
                require(rawUses.length() in 1..MAX_USES)
                val uses = (0 until rawUses.length()).map { parseUse(rawUses.requireObject(it)) }
                val expiresAt = link.expiry("expiresAtUnixMs")
                // uses has at least one entry, so maxOf cannot fail; the link deadline must equal
                // its latest use deadline exactly.
                require(expiresAt == uses.maxOf { it.expiresAt })
                useCount += uses.size
                HouseNetworkLink(
                    id = id,
                    peerEngineId = peer,
                    peerPublicKey = peerKey,
                    peerAddress = peerAddress,
                    controlling = controlling,
                    uses = uses,
                    expiresAt = expiresAt,
                    offer = if (link.isNull("offer")) null else offer(link.requireObject("offer")),
                )
            }
            require(links.map(HouseNetworkLink::id).distinct().size == links.size)
            require(links.map(HouseNetworkLink::peerEngineId).distinct().size == links.size)
            require(links.map(HouseNetworkLink::peerAddress).distinct().size == links.size)
            // Each link may hold up to MAX_USES uses, but this caps the total across all links at
            // the same number.
            require(useCount <= MAX_USES)
            // Use ids must be unique across the whole snapshot, not just within one link.
            require(links.flatMap { it.uses }.map { it.id }.distinct().size == useCount)
            HouseNetworkState(address, tailscale, servers, links)
        } catch (e: Exception) {
            throw HouseContractException()
        }

    fun acquired(json: String, stage: String): HouseNetworkAcquisition =
        try {
            // The expected stage is checked before parsing, and the reply must echo it back
            // unchanged.
            require(stage in STAGES)
            val root = objectValue(json)
            root.requireExactKeys("ok", "schema", "useId", "stage", "expiresAtUnixMs")
            root.requireBoolean("ok", true)
            root.requireString("schema", SCHEMA)
            root.requireString("stage", stage)
            HouseNetworkAcquisition(
                id = useId(root.requireString("useId")),
                stage = stage,
                expiresAt = root.expiry("expiresAtUnixMs"),
            )
        } catch (e: Exception) {
            throw HouseContractException()
        }

    /**
     * Returns nothing; it succeeds only when the reply has exactly "ok" and "released", both true.
     */
    fun released(json: String) {
        try {
            val root = objectValue(json)
            root.requireExactKeys("ok", "released")
            root.requireBoolean("ok", true)
            root.requireBoolean("released", true)
        } catch (e: Exception) {
            throw HouseContractException()
        }
    }

    fun offer(value: JSONObject): HouseNetworkOffer = try {
        value.requireExactKeys("id", "replyTo", "ufrag", "password", "candidates", "dataProbeVersion")
        value.requireInteger("dataProbeVersion", 1..1)
        val id = nonzeroUuid(value.requireString("id"))
        val replyTo = value.requireString("replyTo")
        // An empty replyTo short-circuits and is accepted; otherwise it must be a nonzero UUID
        // different from the offer's own id.
        require(replyTo.isEmpty() || nonzeroUuid(replyTo) != id)
        val ufrag = value.requireString("ufrag")
        require(ufrag.length in 4..256 && ufrag.matches(CREDENTIAL))
        val password = value.requireString("password")
        require(password.length in 22..256 && password.matches(CREDENTIAL))
        val candidates = value.requireArray("candidates").strings(64).also { values ->
            require(values.isNotEmpty())
            require(values.sumOf(String::length) <= 8192)
            values.forEach { candidate ->
                require(candidate.length in 1..1024)
                require(candidate.all { it.code in 0x20..0x7e })
                val parts = candidate.split(' ')
                require(parts.size >= 8 && parts[1] == "1")
                require(parts[2].lowercase() == "udp")
                require(parts[6] == "typ")
                require(parts[7] in setOf("host", "srflx"))
                val port = parts[5].toIntOrNull()
                // Because require throws first, getByName below only runs after isIpLiteral has
                // accepted the address.
                require(port != null && port in 1..65535 && isIpLiteral(parts[4]))
                val inetAddress = InetAddress.getByName(parts[4])
                // Loopback, multicast, wildcard, link-local and shared-network addresses are all
                // refused as candidate addresses.
                require(
                    !inetAddress.isLoopbackAddress
                        && !inetAddress.isMulticastAddress
                        && !inetAddress.isAnyLocalAddress
                        && !inetAddress.isLinkLocalAddress
                        && !isSharedNetworkAddress(parts[4])
                )
            }
        }
        HouseNetworkOffer(id, replyTo, HouseSecret(ufrag), HouseSecret(password), candidates.toList())
    } catch (e: Exception) {
        throw HouseContractException()
    }

    /**
     * Has no catch of its own; any failure reaches snapshot's handler and becomes a
     * HouseContractException there.
     */
    private fun parseUse(value: JSONObject): HouseNetworkUse {
        value.requireExactKeys("id", "initiator", "reference", "expiresAtUnixMs", "stage", "tailscaleCandidate", "localChannels", "remoteChannels")
        val id = useId(value.requireString("id"))
        val expiresAt = value.expiry("expiresAtUnixMs")
        val stage = value.requireString("stage")
        require(stage in STAGES)
        val reference = value.requireNonBlankString("reference")
        require(reference.length <= 256 && reference.none(Char::isWhitespace))
        val tailscale = if (value.isNull("tailscaleCandidate")) {
            null
        } else {
            value.requireObject("tailscaleCandidate").let { candidate ->
                candidate.requireExactKeys("host", "expiresAtUnixMs")
                val host = candidate.requireString("host")
                require(isTailscaleAddress(host))
                val candidateExpiresAt = candidate.expiry("expiresAtUnixMs")
                // A Tailscale candidate may not outlive the use that carries it.
                require(candidateExpiresAt <= expiresAt)
                HouseTailscaleCandidate(host, candidateExpiresAt)
            }
        }
        // The "tailscale" stage is only valid when a candidate is present; "peer" may have one or
        // not.
        require(stage != "tailscale" || tailscale != null)
        return HouseNetworkUse(
            id = id,
            initiator = value.requireBoolean("initiator"),
            reference = reference,
            expiresAt = expiresAt,
            stage = stage,
            tailscaleCandidate = tailscale,
            localChannels = channels(value.requireArray("localChannels")),
            remoteChannels = channels(value.requireArray("remoteChannels")),
        )
    }

    /**
     * Only Int and Long values are accepted, so fractional numbers or strings fail, and the
     * deadline must be strictly after now.
     */
    private fun JSONObject.expiry(name: String): Instant =
        when (val value = get(name)) {
            is Int -> Instant.ofEpochMilli(value.toLong())
            is Long -> Instant.ofEpochMilli(value)
            else -> error("Invalid deadline.")
        }.also { require(it.isAfter(now())) }

    /**
     * requireExactKeys has already ensured the key exists, so isNull here means an explicit JSON
     * null.
     */
    private fun JSONObject.nullableAddress(name: String): String? =
        if (isNull(name)) null else requireString(name).also { require(isTailscaleAddress(it)) }

    companion object {
        const val SCHEMA = "dalratec.shared-network/v5"
        const val MAX_USES = 1024
        private val STAGES = setOf("peer", "tailscale")
        private val CREDENTIAL = Regex("[A-Za-z0-9+/]+")
        private val USE_ID = Regex("[0-9a-f]{64}")
        private val STUN = Regex("stun:[A-Za-z0-9.-]+:[0-9]{1,5}")
        /**
         * Returns the input unchanged once it matches 64 lowercase hex digits, the same form
         * linkId produces.
         */
        fun useId(value: String): String = value.also { require(value.matches(USE_ID)) }
        /**
         * Requires the canonical text form and then rejects the nil UUID.
         */
        fun nonzeroUuid(value: String): String = validateCanonicalUuid(value).also { UUID.fromString(it).also { id -> require(id != UUID(0, 0)) } }
        fun publicKey(value: String): String {
            val bytes = Base64.getDecoder().decode(value)
            // Decoding throws on characters outside the alphabet; the key must be 32 bytes and not
            // all zero.
            require(bytes.size == 32 && bytes.any { it != 0.toByte() })
            // Re-encoding must reproduce the input, so only canonical padded base64 is accepted.
            require(Base64.getEncoder().encodeToString(bytes) == value)
            return value
        }
        // Hex SHA-256 of both engine ids, sorted and joined by a newline.
        fun linkId(left: String, right: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(listOf(left, right).sorted().joinToString("\n").toByteArray())
            // Masking with 0xff turns each signed byte into 0..255, so every byte gives exactly
            // two hex digits.
            return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
        private fun JSONArray.strings(maximum: Int) =
            buildList {
                require(length() <= maximum)
                // Any element that is not a string, including JSON null, fails the whole list.
                repeat(length()) { add(this@strings.get(it) as? String ?: error("Invalid string.")) }
            }
        /**
         * Allows up to eight channels with distinct names; protocol is taken as any string, and
         * port must be 1..65535.
         */
        fun channels(array: JSONArray): List<HouseNetworkChannel> =
            buildList {
                require(array.length() <= 8)
                repeat(array.length()) {
                    val value = array.requireObject(it)
                    value.requireExactKeys("name", "protocol", "port")
                    add(HouseNetworkChannel(value.requireString("name"), value.requireString("protocol"), value.requireInteger("port", 1..65535)))
                }
            }.also { require(it.map(HouseNetworkChannel::name).distinct().size == it.size) }
    }
}
