package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.OverDeskApprovedConnection
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import java.util.UUID
import kotlinx.coroutines.channels.ClosedReceiveChannelException

/**
 * The string must be in canonical form first, then its version field must be 4.
 */
private fun validateDeskUuid4(value: String) {
    val parsed = UUID.fromString(value.validateCanonicalUuid())
    require(parsed.version() == 4)
}

private fun deskFailure(
    userMessage: String,
    retryable: Boolean = false,
): RuntimeAuthorizationException = RuntimeAuthorizationException(userMessage, retryable, userSafe = true)

private fun endedFailure(reason: String): RuntimeAuthorizationException = RuntimeAuthorizationException(
    userMessage = endedMessage(reason),
    retryable = reason in setOf(
        "desk_request_expired",
        "desk_not_ready",
        "desk_offline",
        "request_limit_exceeded",
    ),
    userSafe = true,
)

/**
 * Only 429 and 5xx statuses count as retryable service failures; other statuses do not.
 */
private fun retryableDeskFailure(failure: Throwable): Boolean = when (failure) {
    is HouseNetworkException -> true
    is ClosedReceiveChannelException -> true
    is HouseServiceException -> failure.statusCode == 429 || failure.statusCode >= 500
    else -> false
}

private fun endedMessage(reason: String): String = when (reason) {
    "desk_request_expired" -> "PC 연결 승인 시간이 만료되었습니다."
    "desk_not_ready" -> "PC가 연결 요청에 응답하지 않습니다."
    "desk_offline" -> "PC가 오프라인입니다."
    "denied" -> "PC에서 연결 요청을 거절했습니다."
    "request_limit_exceeded" -> "PC에 대기 중인 연결 요청이 많습니다."
    else -> "OverDesk 연결 요청이 종료되었습니다."
}

/**
 * Compares every approval field, including the connectionAuth value itself.
 */
private fun OverDeskApprovedConnection.sameApproval(next: OverDeskApprovedConnection): Boolean = requestId == next.requestId &&
        clientRequestId == next.clientRequestId &&
        targetDeskId == next.targetDeskId &&
        approvalMode == next.approvalMode &&
        endpointMode == next.endpointMode &&
        endpoint == next.endpoint &&
        lanCandidates == next.lanCandidates &&
        endpointExpiresAt == next.endpointExpiresAt &&
        connectionAuth.value == next.connectionAuth.value
