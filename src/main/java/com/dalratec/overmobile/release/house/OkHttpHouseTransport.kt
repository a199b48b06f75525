/*
 * Sends a checked request to the house API under the fixed api/native/v2/ base and returns the
 * response body as a string. execute first runs validateRequest on the path, method and body size,
 * then builds an OkHttp request with no-cache headers, an optional bearer token and allow-listed
 * custom headers. The server Date header is reported together with the elapsed-clock reading taken
 * before the call, and the body is read under a size cap. I/O failures become
 * HouseNetworkException, and any status other than 200 becomes HouseServiceException.
 */
package com.dalratec.overmobile.release.house

import android.os.SystemClock
import com.dalratec.overmobile.runtime.HouseServerTime
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.text.Charsets

internal class OkHttpHouseTransport(
    origin: String,
    client: OkHttpClient,
    private val elapsed: () -> Long = SystemClock::elapsedRealtime,
    private val observeDate: (Long, Long) -> Unit = HouseServerTime::observeHttpDate,
) : HouseHttpTransport {
    private val apiBase = validateOrigin(origin).newBuilder().addPathSegments("api/native/v2/").build()
    /**
     * With redirects off, a 3xx reply is returned as it is and ends in HouseServiceException,
     * since only 200 counts as success.
     */
    private val client = client.newBuilder().followRedirects(false).followSslRedirects(false).build()

    override suspend fun execute(request: HouseHttpRequest): String = withContext(Dispatchers.IO) {
        validateRequest(request)
        val url = apiBase.newBuilder()
            .addPathSegments(request.path.removePrefix("/"))
            .build()
        val jsonBody = request.jsonBody
        val body = jsonBody?.toRequestBody(JSON_MEDIA_TYPE)
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .header("Pragma", "no-cache")
        request.bearerToken?.let { token ->
            builder.header("Authorization", "Bearer ${token.reveal()}")
        }
        request.headers.forEach { (name, value) ->
            require(name in ALLOWED_CUSTOM_HEADERS)
            require(value.isNotBlank() && value.length <= 256)
            builder.header(name, value)
        }
        when (request.method) {
            HouseHttpMethod.GET -> builder.get()
            // A POST without a JSON body still sends an empty body, with no content type.
            HouseHttpMethod.POST -> builder.post(body ?: EMPTY_REQUEST_BODY)
            HouseHttpMethod.DELETE -> builder.delete()
        }
        // This reading is taken before the call is sent, so the value passed with the server Date
        // comes before the whole round trip.
        val requestStartedAt = elapsed()
        val response = try {
            client.newCall(builder.build()).await()
        } catch (_: IOException) {
            throw HouseNetworkException()
        }
        try {
            response.use {
                it.headers.getDate("Date")?.let { serverTime ->
                    observeDate(serverTime.time, requestStartedAt)
                }
                // The network state document gets a larger response cap than other calls.
                val maxBytes = if (request.path == "/network/state") {
                    MAX_NETWORK_STATE_BYTES.toLong()
                } else {
                    MAX_RESPONSE_BYTES
                }
                // The body is read before the status check so that an error payload can reach
                // parseSafeErrorCode.
                val payload = it.readBoundedBody(maxBytes)
                if (it.code != 200) {
                    throw HouseServiceException(
                        statusCode = it.code,
                        code = parseSafeErrorCode(payload),
                        // Only a positive Retry-After value is passed on.
                        retryAfterSeconds = it.header("Retry-After")?.toIntOrNull()
                            ?.takeIf { seconds -> seconds > 0 },
                    )
                }
                // The content type is checked only on a 200 response.
                it.requireJsonContentType()
                payload
            }
        } catch (_: IOException) {
            throw HouseNetworkException()
        }
    }

    private fun validateRequest(request: HouseHttpRequest) {
        require(request.path.startsWith('/'))
        // This length range rejects a bare slash.
        require(request.path.length in 2..256)
        require(!request.path.contains("..") && !request.path.contains('?') && !request.path.contains('#'))
        when (request.method) {
            HouseHttpMethod.POST -> Unit
            HouseHttpMethod.GET, HouseHttpMethod.DELETE -> require(request.jsonBody == null)
        }
        // The network state document may send a larger body than other calls.
        val maxBytes = if (request.path == "/network/state") {
            MAX_NETWORK_STATE_BYTES
        } else {
            MAX_REQUEST_BYTES
        }
        // Size is counted in UTF-8 bytes, so a character such as é counts as two.
        request.jsonBody?.let { require(it.toByteArray(Charsets.UTF_8).size <= maxBytes) }
    }

    private companion object {
        // Outbound bodies are capped before they reach OkHttp.
        const val MAX_REQUEST_BYTES = 256 * 1024
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        val EMPTY_REQUEST_BODY = ByteArray(0).toRequestBody(null)
        val ALLOWED_CUSTOM_HEADERS = setOf("X-Dalratec-Authorization-Id")
    }
}
