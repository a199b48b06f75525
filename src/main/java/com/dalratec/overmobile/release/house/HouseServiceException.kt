package com.dalratec.overmobile.release.house

/**
 * A House answer other than 200. The message is the user-safe text for the code, never the body.
 */
internal class HouseServiceException(
    val statusCode: Int,
    val code: String,
    val retryAfterSeconds: Int?,
) : Exception(safeServiceMessage(code))
