/*
 * Obtains a desk channel ticket with two POSTs to /signaling/tickets: first a challenge for the
 * device public key, then a channel request carrying that challenge and the identity's proof for
 * it. Both requests go through post, which attaches an access token from the session manager, and
 * both responses pass through ticketObject, which unwraps the ok/signaling_ticket envelope. Each
 * ticket is checked against the runtime context and the injected clock before use. Any parse or
 * check failure becomes a new HouseContractException, while failures raised by post itself
 * propagate unchanged because the calls sit outside the try blocks.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.HouseServerTime
import com.dalratec.overmobile.runtime.requireValidOverDeskId
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class HouseDeskSignalingApi(
    private val transport: HouseHttpTransport,
    private val sessions: HouseSessionManager,
    private val identity: () -> HouseDeskIdentity,
    private val now: () -> Instant = HouseServerTime::now,
) : HouseDeskTicketGateway {
    override suspend fun issue(context: HouseRuntimeContext): HouseDeskChannelTicket {
        // The identity provider runs on the IO dispatcher, so any blocking work it does stays off
        // the caller's thread; the same identity supplies both the public key and the proof below.
        val trustedIdentity = withContext(Dispatchers.IO) { identity() }
        val challengeRequest = JSONObject()
            .put("kind", "channel_challenge")
            .put("authorization_id", context.authorizationId)
            .put("device_public_key", trustedIdentity.publicKey)
        val challengeResponse = post(challengeRequest)
        // A challenge is accepted only if it is still unexpired by the injected clock and matches
        // CHALLENGE_PATTERN; every failure in here, including an existing HouseContractException,
        // is rethrown as a fresh HouseContractException without the original cause.
        val challenge = try {
            val challengeTicket = ticketObject(challengeResponse)
            challengeTicket.requireExactKeys("kind", "challenge", "expires_at")
            challengeTicket.requireString("kind", "channel_challenge")
            require(challengeTicket.requireInstant("expires_at").isAfter(now()))
            challengeTicket.requireNonBlankString("challenge").also { value ->
                require(CHALLENGE_PATTERN.matches(value))
            }
        } catch (failure: HouseContractException) {
            throw HouseContractException()
        } catch (failure: Exception) {
            throw HouseContractException()
        }

        // The second request echoes the accepted challenge and the same public key, so the server
        // can match the proof to the challenge it issued.
        val channelRequest = JSONObject()
            .put("kind", "channel")
            .put("authorization_id", context.authorizationId)
            .put("device_challenge", challenge)
            .put("device_public_key", trustedIdentity.publicKey)
            .put("device_proof", trustedIdentity.signChallenge(challenge))
        val channelResponse = post(channelRequest)
        return try {
            val channelTicket = ticketObject(channelResponse)
            // The channel ticket must name the authorization and lease of this context, so a
            // ticket issued for another lease is refused even when it is otherwise well formed.
            channelTicket.requireExactKeys(
                "kind", "ticket", "expires_at", "authorization_id", "lease_id", "websocket_url", "desk_id"
            )
            channelTicket.requireString("kind", "channel")
            channelTicket.requireString("authorization_id", context.authorizationId)
            channelTicket.requireString("lease_id", context.lease.leaseId)
            val expiresAt = channelTicket.requireInstant("expires_at")
            require(expiresAt.isAfter(now()))
            val websocketUrl = channelTicket.requireNonBlankString("websocket_url")
                .also(::requireValidWebsocketUrl)
            val deskId = channelTicket.requireString("desk_id").also { value -> requireValidOverDeskId(value) }
            // The stored authorization and lease IDs come from the context rather than the
            // response; the checks above make them equal.
            HouseDeskChannelTicket(
                ticket = HouseSignalingTicket(
                    kind = CHANNEL_KIND,
                    ticket = HouseSecret(channelTicket.requireUrlSafeToken("ticket")),
                    expiresAt = expiresAt,
                    websocketUrl = websocketUrl,
                    authorizationId = context.authorizationId,
                    leaseId = context.lease.leaseId,
                ),
                deskId = deskId,
            )
        } catch (failure: HouseContractException) {
            throw HouseContractException()
        } catch (failure: Exception) {
            throw HouseContractException()
        }
    }

    /**
     * Unwraps the shared response envelope: it must hold only ok and signaling_ticket, with ok
     * true, and the inner object is returned for the caller's own key checks.
     */
    private fun ticketObject(text: String): JSONObject {
        val envelope = objectValue(text)
        envelope.requireExactKeys("ok", "signaling_ticket")
        envelope.requireBoolean("ok", true)
        return envelope.requireObject("signaling_ticket")
    }

    /**
     * The HTTP call runs inside withAccessToken, so the bearer token is whatever the session
     * manager hands to this block.
     */
    private suspend fun post(body: JSONObject): String = sessions.withAccessToken { accessToken ->
        transport.execute(
            HouseHttpRequest(
                method = HouseHttpMethod.POST,
                path = "/signaling/tickets",
                jsonBody = body.toString(),
                bearerToken = accessToken,
            ),
        )
    }

    private companion object {
        const val CHANNEL_KIND: String = "channel"
        /**
         * Accepts 32 to 128 characters of letters, digits, underscore and hyphen; a 31-character
         * challenge fails the require above.
         */
        val CHALLENGE_PATTERN = Regex("[A-Za-z0-9_-]{32,128}")
    }
}
