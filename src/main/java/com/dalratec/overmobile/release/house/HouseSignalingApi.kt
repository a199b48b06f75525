/*
 * Requests short-lived signaling tickets by posting a JSON body to /signaling/tickets under the
 * session's access token and parsing the reply into a HouseSignalingTicket. Both public methods go
 * through issue. They then check that the returned ticket matches what was asked for, so a
 * mismatched reply fails with IllegalArgumentException before it reaches callers.
 */
package com.dalratec.overmobile.release.house

import org.json.JSONObject

internal class HouseSignalingApi(
    private val transport: HouseHttpTransport,
    private val sessionManager: HouseSessionManager,
    private val parser: HouseContractParser,
) : HouseSignalingTicketGateway {
    override suspend fun issueTransportTicket(): HouseSignalingTicket {
        val ticket = issue(JSONObject().put("kind", "transport"))
        require(ticket.kind == "transport")
        return ticket
    }

    override suspend fun issueChannelTicket(
        authorizationId: String,
        leaseId: String,
    ): HouseSignalingTicket {
        // Both ids are validated before the request is sent.
        validateCanonicalUuid(authorizationId)
        validateCanonicalUuid(leaseId)
        val ticket = issue(
            JSONObject()
                .put("kind", "channel")
                .put("authorization_id", authorizationId),
        )
        // The reply must echo the requested kind, authorization id and lease id, or require
        // throws.
        require(ticket.kind == "channel")
        require(ticket.authorizationId == authorizationId)
        require(ticket.leaseId == leaseId)
        return ticket
    }

    private suspend fun issue(body: JSONObject): HouseSignalingTicket =
        sessionManager.withAccessToken { secret ->
            val request = HouseHttpRequest(
                HouseHttpMethod.POST,
                "/signaling/tickets",
                body.toString(),
                secret,
            )
            parser.parseSignalingTicketResponse(transport.execute(request))
        }
}
