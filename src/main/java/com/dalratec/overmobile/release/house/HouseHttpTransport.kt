/*
 * Holds the HTTP helpers for House requests. HouseHttpTransport turns a request into a response
 * body string. Call.await suspends on an OkHttp call. The Response extensions check for a JSON
 * content type and read the body up to a byte limit. validateOrigin accepts only bare origins.
 * Error bodies are reduced to a pattern-checked code, which safeServiceMessage maps to a fixed
 * Korean message.
 */
package com.dalratec.overmobile.release.house

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import org.json.JSONObject

internal interface HouseHttpTransport {
    suspend fun execute(request: HouseHttpRequest): String
}

/**
 * Cancelling the coroutine cancels the OkHttp call, and a failure that arrives after cancellation
 * is dropped because the continuation is no longer active.
 */
internal suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) {
            if (continuation.isActive) {
                continuation.resumeWithException(error)
            }
        }

        override fun onResponse(call: Call, response: Response) {
            // A response delivered after cancellation is closed so its connection is released.
            if (continuation.isActive) {
                // The lambda closes the response if cancellation races with this resume, so the
                // body is not leaked.
                continuation.resume(response) { _, value, _ -> value.close() }
                return
            }
            response.close()
        }
    })
}

/**
 * Throws IllegalArgumentException for unparsable input or any failed check. Since && binds tighter
 * than ||, plain http passes only for the three loopback hosts, while https passes for any host.
 * An https origin whose path is exactly "/" passes, but one with the path "/api" fails.
 */
internal fun validateOrigin(value: String): HttpUrl {
    require(value == value.trim())
    return value.toHttpUrl().also { parsed ->
        require(parsed.username.isEmpty() && parsed.password.isEmpty())
        require(parsed.query == null && parsed.fragment == null && parsed.encodedPath == "/")
        require(parsed.scheme == "https" || parsed.scheme == "http" && parsed.host in setOf("localhost", "127.0.0.1", "::1"))
    }
}

internal fun Response.readBoundedBody(
    maximumBytes: Long,
): String {
    val source = body.source()
    // Buffer one byte past the limit to detect oversized bodies without reading them fully.
    source.request(maximumBytes + 1L)
    if (source.buffer.size > maximumBytes) {
        throw HouseNetworkException()
    }
    return source.readUtf8()
}

/**
 * Parameters such as charset are ignored, but a missing media type is rejected.
 */
internal fun Response.requireJsonContentType() {
    val contentType = body.contentType()
    if (contentType == null || contentType.type != "application" || contentType.subtype != "json") {
        throw HouseNetworkException()
    }
}

internal const val MAX_RESPONSE_BYTES = 1_048_576L

/**
 * 16 MiB, held as an Int, unlike the Long byte limit above.
 */
internal const val MAX_NETWORK_STATE_BYTES = 16 * 1_024 * 1_024

private const val GENERIC_ERROR_CODE = "house_request_failed"

private val ERROR_CODE = Regex("[a-z][a-z0-9_]{0,95}")

/**
 * Falls back to the generic code for non-JSON bodies, a missing or non-string code, or a code that
 * is not a lowercase letter followed by at most 95 of [a-z0-9_].
 */
internal fun parseSafeErrorCode(body: String): String = runCatching {
    (JSONObject(body).opt("code") as? String)?.takeIf(ERROR_CODE::matches) ?: GENERIC_ERROR_CODE
}.getOrDefault(GENERIC_ERROR_CODE)

/**
 * Any unlisted code, including the generic one, gets the generic message.
 */
internal fun safeServiceMessage(code: String): String = when (code) {
    "capability_denied", "entitlement_missing", "entitlement_expired" ->
        "이 제품을 사용할 권한이 없습니다."
    "invalid_credentials" -> "아이디 또는 비밀번호가 올바르지 않습니다."
    "member_inactive" -> "비활성화된 계정입니다."
    "runtime_lease_conflict" -> "다른 제품 실행을 먼저 종료해야 합니다."
    "runtime_version_unsupported" -> "앱 업데이트가 필요합니다."
    "installation_identity_mismatch", "installation_identity_invalid" -> "앱 설치 정보를 확인하지 못했습니다."
    "rate_limit_exceeded" -> "요청이 많습니다. 잠시 후 다시 시도해 주세요."
    else -> "House 요청을 처리하지 못했습니다."
}
