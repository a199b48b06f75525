package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.AppAccount
import com.dalratec.overmobile.AppAccountException
import com.dalratec.overmobile.AppAccountSession

/**
 * The app's account over the House session; House failures reach the login screen as
 * AppAccountException with their user-safe message.
 */
internal class HouseAppAccountSession(
    private val authClient: HouseSessionManager,
) : AppAccountSession {
    override val requiresPassword: Boolean = true

    override suspend fun current(): AppAccount? = authClient.currentSession()?.member?.let(::account)

    override suspend fun login(identifier: String, password: String): AppAccount = try {
        account(authClient.login(identifier, HouseSecret(password)).member)
    } catch (error: HouseServiceException) {
        throw AppAccountException(error.message.orEmpty())
    } catch (error: HouseNetworkException) {
        throw AppAccountException(error.message.orEmpty())
    } catch (error: HouseContractException) {
        throw AppAccountException(error.message.orEmpty())
    } catch (error: HouseSessionException) {
        throw AppAccountException(error.message.orEmpty())
    } catch (error: HouseInstallationException) {
        throw AppAccountException(error.message.orEmpty())
    }

    override suspend fun logout() {
        authClient.logout()
    }

    // House allows a blank display name; the app shows the email or member id instead.
    private fun account(member: HouseMember): AppAccount =
        AppAccount(member.displayName.ifBlank { member.email }.ifBlank { member.memberId })
}
