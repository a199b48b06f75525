/*
 * Declares the suspend calls that yield a HouseNativeSession, either from login credentials with
 * installation details or from a refresh token.
 */
package com.dalratec.overmobile.release.house

import org.json.JSONException

internal interface HouseAuthGateway {
    suspend fun login(
        identifier: String,
        password: HouseSecret,
        installation: HouseInstallation,
    ): HouseNativeSession

    /**
     * Only refresh declares its exceptions, including a raw JSONException.
     */
    @Throws(
        HouseContractException::class,
        HouseNetworkException::class,
        HouseServiceException::class,
        JSONException::class,
    )
    suspend fun refresh(
        refreshToken: HouseSecret,
        clientInstanceId: String,
    ): HouseNativeSession
}
