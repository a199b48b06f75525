package com.dalratec.overmobile

import androidx.lifecycle.ViewModel
import com.dalratec.overmobile.client.OverviewClientFeature
import com.dalratec.overmobile.client.OverviewClientPhase
import com.dalratec.overmobile.client.OverviewClientState
import com.dalratec.overmobile.control.OverviewControlFeature
import com.dalratec.overmobile.control.OverviewControlState
import com.dalratec.overmobile.desk.OverDeskFeature
import com.dalratec.overmobile.desk.OverDeskState
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import com.dalratec.overmobile.runtime.StopReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel(
    private val runtimeCoordinator: RuntimeCoordinator,
    private val overviewControlFeature: OverviewControlFeature,
    private val overviewClientFeature: OverviewClientFeature,
    private val overDeskFeature: OverDeskFeature,
    private val connectionConfigurator: ConnectionConfigurator? = null,
    private val clientConnectionConfigurator: ClientConnectionConfigurator? = null,
    private val accountSession: AppAccountSession
) : ViewModel() {
    private val scope = CoroutineScope(Dispatchers.Main.immediate)
    /**
     * Serializes stop and logout work so two launches never interleave inside stopSessionLocked.
     */
    private val operationMutex = Mutex()
    private val mutableUiState = MutableStateFlow(MainUiState())

    private var activeProduct: ProductId? = null
    private var clientPrepared = false
    private var accountRestoreJob: Job? = null

    private companion object

    fun onAppBackgrounded() {
        // An active client session and an idle client-connection screen survive backgrounding.
        if (
            activeProduct == ProductId.OVERVIEW_CLIENT &&
            overviewClientFeature.state.value.phase == OverviewClientPhase.ACTIVE
        ) {
            return
        }
        val state = mutableUiState.value
        if (activeProduct == null && state.screen == MainScreen.CLIENT_CONNECTION && !state.isBusy) {
            return
        }
        // A blank display name means no signed-in account, so the user goes to LOGIN instead of
        // APPS.
        stopSession(
            reason = StopReason.BACKGROUND,
            destination = if (state.displayName.isBlank()) MainScreen.LOGIN else MainScreen.APPS
        )
    }

    fun logout() {
        // The pending account restore is cancelled first so it does not run alongside the logout.
        accountRestoreJob?.cancel()
        accountRestoreJob = null
        cancelProductStart()
        scope.launch {
            operationMutex.withLock {
                stopSessionLocked(StopReason.LOGOUT)
                // A failed account logout is ignored, so the UI still returns to the base state.
                runCatching { accountSession.logout() }
                mutableUiState.value = baseUiState()
            }
        }
    }

    private fun stopSession(reason: StopReason, destination: MainScreen): Job {
        cancelProductStart()
        // The Job is returned so callers can wait for the stop to finish.
        return scope.launch {
            operationMutex.withLock {
                stopSessionLocked(reason)
                // Only session fields are reset; other fields such as displayName are kept.
                mutableUiState.update {
                    it.copy(
                        screen = destination,
                        control = OverviewControlState(),
                        client = OverviewClientState(),
                        desk = OverDeskState(),
                        isBusy = false,
                        pendingClientToken = null,
                        errorMessage = null
                    )
                }
            }
        }
    }

    /**
     * Caller must hold operationMutex. Each stop runs in runCatching so one failing stop cannot
     * skip the runtime stop or the clearing below; with no active product only the clearing runs.
     */
    private suspend fun stopSessionLocked(reason: StopReason) {
        val product = activeProduct
        if (product == null) {
            connectionConfigurator?.clear()
            clientConnectionConfigurator?.clear()
            clientPrepared = false
            return
        }
        when (product) {
            ProductId.OVERVIEW_CONTROL -> runCatching { overviewControlFeature.stop(reason) }
            ProductId.OVERVIEW_CLIENT -> runCatching { overviewClientFeature.stop(reason) }
            ProductId.OVERDESK_CONTROLLER -> runCatching { overDeskFeature.stop(reason) }
        }
        runCatching { runtimeCoordinator.stop(reason) }
        connectionConfigurator?.clear()
        clientConnectionConfigurator?.clear()
        clientPrepared = false
        // Cleared last, after every stop call has run.
        activeProduct = null
    }
}
