/*
 * Declares the account session contract: read the current account, log in with an identifier and
 * password, log out, and report whether a password is required.
 */
package com.dalratec.overmobile

import com.dalratec.overmobile.release.house.HouseContractException
import com.dalratec.overmobile.release.house.HouseNetworkException
import com.dalratec.overmobile.release.house.HouseServiceException
import com.dalratec.overmobile.release.house.HouseSessionException
import org.json.JSONException

internal interface AppAccountSession {
    @Throws(
        HouseContractException::class,
        HouseNetworkException::class,
        HouseServiceException::class,
        HouseSessionException::class,
        JSONException::class,
    )
    suspend fun current(): AppAccount?
    suspend fun login(identifier: String, password: String): AppAccount
    suspend fun logout()
    val requiresPassword: Boolean
}
