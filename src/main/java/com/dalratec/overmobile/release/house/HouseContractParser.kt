/*
 * Gives callers one entry point for parsing House auth, runtime and signaling responses. Each call
 * goes unchanged to one of three parsers built in the constructor. The facade adds no logic of its
 * own, so each method's checks and failures are those of its delegate.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.HouseServerTime
import java.time.Instant

internal class HouseContractParser(
    now: () -> Instant = { HouseServerTime.now() },
    val overviewRole: String = "client",
) {
    // All three parsers receive the same now lambda, so they read time from one source.
    private val auth = HouseAuthContractParser(now)
    private val runtime = HouseRuntimeContractParser(now)
    private val signaling = HouseSignalingContractParser(now, overviewRole)

    @Throws(HouseContractException::class)
    fun parseSessionResponse(json: String): HouseNativeSession =
        this.auth.parseSessionResponse(json)

    @Throws(HouseContractException::class)
    fun parseRuntimeContextResponse(json: String): HouseRuntimeContext =
        this.runtime.parseRuntimeContextResponse(json)

    @Throws(HouseContractException::class)
    fun parseReleasedLeaseResponse(
        json: String,
        expectedLeaseId: String,
    ): HouseLease = this.runtime.parseReleasedLeaseResponse(json, expectedLeaseId)

    @Throws(HouseContractException::class)
    fun parseSignalingTicketResponse(json: String): HouseSignalingTicket =
        this.signaling.parseSignalingTicketResponse(json)

    @Throws(HouseContractException::class)
    fun parseTransportReady(json: String): HouseTransportReady =
        this.signaling.parseTransportReady(json)

    // Each expected identifier is passed by name, which keeps the three same-typed String
    // arguments from being swapped.
    @Throws(HouseContractException::class)
    fun parseChannelAttached(
        json: String,
        expectedChannelId: String,
        expectedProductSessionId: String,
        expectedLeaseId: String,
    ): HouseChannelAttached =
        this.signaling.parseChannelAttached(
            json = json,
            expectedChannelId = expectedChannelId,
            expectedProductSessionId = expectedProductSessionId,
            expectedLeaseId = expectedLeaseId,
        )

    // The Int comes straight from the signaling parser, which also checks the message against the
    // expected channel and command.
    @Throws(HouseContractException::class)
    fun parseRegisteredAck(
        json: String,
        expectedChannelId: String,
        expectedCommandId: String,
    ): Int = this.signaling.parseRegisteredAck(json, expectedChannelId, expectedCommandId)

    @Throws(HouseContractException::class)
    fun parsePostRegistrationMessage(
        json: String,
        expectedChannelId: String,
    ): HousePostRegistrationMessage =
        this.signaling.parsePostRegistrationMessage(json, expectedChannelId)
}
