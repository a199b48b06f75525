package com.dalratec.overmobile.release.house

/**
 * One call below the House API base; the path starts with '/'.
 */
internal data class HouseHttpRequest(
    val method: HouseHttpMethod,
    val path: String,
    val jsonBody: String?,
    val bearerToken: HouseSecret?,
    val headers: Map<String, String> = emptyMap(),
)
