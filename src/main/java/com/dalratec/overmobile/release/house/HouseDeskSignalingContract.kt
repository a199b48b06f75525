package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.GatewayEndpoint
import com.dalratec.overmobile.runtime.OverDeskApprovedConnection
import com.dalratec.overmobile.runtime.RuntimeCredential
import com.dalratec.overmobile.runtime.requireValidOverDeskId
import org.json.JSONObject

/**
 * Parses what House sends on a desk channel. The envelopes are the signaling channel's own
 * (channel.event, channel.ack, channel.error, channel.closed); the events inside are "overdesk.*".
 */
internal class HouseDeskSignalingContract {
    @Throws(HouseContractException::class)
    fun message(text: String, channelId: String): HouseDeskMessage = parseHouseContract {
        require(CHANNEL_ID.matches(channelId))
        val root = objectValue(text)
        when (root.requireNonBlankString("type")) {
            "channel.closed" -> {
                root.requireExactKeys("type", "channelId", "code", "reason", "retryable")
                root.requireString("channelId", channelId)
                HouseDeskMessage.Closed(root.requireBoolean("retryable"))
            }
            "channel.error" -> {
                if (root.has("commandId")) {
                    root.requireExactKeys("type", "channelId", "commandId", "code", "retryAfterSeconds", "retryable")
                } else {
                    root.requireExactKeys("type", "channelId", "code", "retryAfterSeconds", "retryable")
                }
                root.requireString("channelId", channelId)
                HouseDeskMessage.Error(
                    commandId = if (root.has("commandId")) root.commandId() else null,
                    code = root.requireNonBlankString("code"),
                    retryable = root.requireBoolean("retryable"),
                    retryAfterSeconds = root.requireInteger("retryAfterSeconds", 0..3_600),
                )
            }
            // An event on its own, or the answer to one of the phone's commands.
            "channel.event" -> {
                root.requireExactKeys("type", "channelId", "event")
                root.requireString("channelId", channelId)
                HouseDeskMessage.Event(event(root.requireObject("event")), null)
            }
            "channel.ack" -> {
                root.requireExactKeys("type", "channelId", "commandId", "event")
                root.requireString("channelId", channelId)
                HouseDeskMessage.Event(event(root.requireObject("event")), root.commandId())
            }
            else -> throw IllegalArgumentException("Unknown desk signaling message.")
        }
    }

    private fun event(event: JSONObject): HouseDeskEvent = when (event.requireNonBlankString("type")) {
        "overdesk.registered" -> {
            event.requireExactKeys("type", "deskId")
            HouseDeskEvent.Registered(event.deskId("deskId"))
        }
        "overdesk.connect.progress" -> {
            event.requireExactKeys("type", "requestId", "clientRequestId", "targetDeskId", "expiresIn")
            HouseDeskEvent.Progress(
                requestId = event.requestId("requestId"),
                clientRequestId = event.requestId("clientRequestId"),
                targetDeskId = event.deskId("targetDeskId"),
                expiresIn = event.requireInteger("expiresIn", 1..3_600),
            )
        }
        "overdesk.connect.approved" -> {
            event.requireExactKeys(
                "type", "requestId", "clientRequestId", "targetDeskId", "approvalMode", "endpointMode",
                "endpoint", "lanCandidates", "endpointExpiresAt", "connectionAuth",
            )
            val lanCandidates = event.requireStringList("lanCandidates")
            require(lanCandidates.size <= 4)
            // The connection checks ids, modes and that LAN candidates come only in direct mode.
            HouseDeskEvent.Approved(
                OverDeskApprovedConnection(
                    requestId = event.requireNonBlankString("requestId"),
                    clientRequestId = event.requireNonBlankString("clientRequestId"),
                    targetDeskId = event.requireNonBlankString("targetDeskId"),
                    approvalMode = event.requireNonBlankString("approvalMode"),
                    endpointMode = event.requireNonBlankString("endpointMode"),
                    endpoint = endpoint(event.requireNonBlankString("endpoint")),
                    lanCandidates = lanCandidates.map(::endpoint),
                    endpointExpiresAt = event.requireInstant("endpointExpiresAt"),
                    connectionAuth = RuntimeCredential(event.requireNonBlankString("connectionAuth")),
                ),
            )
        }
        "overdesk.connect.ended" -> {
            event.requireExactKeys("type", "requestId", "clientRequestId", "targetDeskId", "reason")
            HouseDeskEvent.Ended(
                requestId = event.requestId("requestId"),
                clientRequestId = event.requestId("clientRequestId"),
                targetDeskId = event.deskId("targetDeskId"),
                reason = event.requireNonBlankString("reason"),
            )
        }
        "overdesk.presence.probe" -> {
            event.requireExactKeys("type", "probeId")
            HouseDeskEvent.Probe(event.requireNonBlankString("probeId").also { require(COMMAND_ID.matches(it)) })
        }
        "overdesk.presence.probe.ack" -> {
            event.requireExactKeys("type")
            HouseDeskEvent.ProbeAcknowledged
        }
        else -> throw IllegalArgumentException("Unknown desk event.")
    }

    // "host:port", split at the last colon.
    private fun endpoint(value: String): GatewayEndpoint =
        GatewayEndpoint(value.substringBeforeLast(':'), value.substringAfterLast(':').toInt())

    private fun JSONObject.commandId(): String = requireNonBlankString("commandId").also { require(COMMAND_ID.matches(it)) }

    private fun JSONObject.requestId(key: String): String = requireCanonicalUuid(key)

    private fun JSONObject.deskId(key: String): String = requireString(key).also(::requireValidOverDeskId)
}
