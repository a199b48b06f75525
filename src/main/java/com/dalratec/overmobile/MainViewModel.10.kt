package com.dalratec.overmobile

import androidx.lifecycle.ViewModel
import com.dalratec.overmobile.client.OverviewClientFeature
import com.dalratec.overmobile.client.OverviewClientState
import com.dalratec.overmobile.control.OverviewControlFeature
import com.dalratec.overmobile.control.OverviewControlState
import com.dalratec.overmobile.desk.OverDeskFeature
import com.dalratec.overmobile.desk.OverDeskState
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import com.dalratec.overmobile.runtime.RuntimeState
import com.dalratec.overmobile.runtime.StopReason
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MainViewModel : ViewModel() {
    private val mutableUiState: MutableStateFlow<MainUiState>
    private val operationMutex = Mutex()
    private val productStartJob = AtomicReference<Job?>(null)
    private val scope: CoroutineScope
    private val overviewControlFeature: OverviewControlFeature
    private val overviewClientFeature: OverviewClientFeature
    private val overDeskFeature: OverDeskFeature
    private val accountSession: AppAccountSession
    private val connectionConfigurator: ConnectionConfigurator?
    private val clientConnectionConfigurator: ClientConnectionConfigurator?
    private val manualConnectionConfiguration: Boolean
    private val runtimeCoordinator: RuntimeCoordinator
    private var clientPrepared = false
    private var activeProduct: ProductId? = null
    private val handlingRuntimeFailure = AtomicBoolean(false)

    private val controlStateJob: Job
    private val clientStateJob: Job
    private val deskStateJob: Job
    private val runtimeStateJob: Job
    private var accountRestoreJob: Job? = null

    private fun onRuntimeStateChanged(state: RuntimeState) {
        if (state !is RuntimeState.LeaseLost || activeProduct == null) {
            return
        }
        // Only one lease-loss handler may be queued at a time; further LeaseLost states are
        // ignored until the flag is reset below.
        if (!handlingRuntimeFailure.compareAndSet(false, true)) {
            return
        }
        scope.launch {
            operationMutex.withLock {
                // Rechecked under the mutex because another operation may have cleared the product
                // before the lock was taken; the flag is still reset, or later lease losses would
                // be ignored.
                if (activeProduct == null) {
                    handlingRuntimeFailure.set(false)
                    return@withLock
                }
                stopSessionLocked(StopReason.AUTH_REVOKED)
                mutableUiState.update {
                    it.copy(
                        screen = MainScreen.APPS,
                        control = OverviewControlState(),
                        client = OverviewClientState(),
                        desk = OverDeskState(),
                        savingConnection = false,
                        loadingProduct = null,
                        globalError = state.message,
                    )
                }
                // Reset only after the UI is cleared, so a LeaseLost arriving while this runs does
                // not queue a second stop.
                handlingRuntimeFailure.set(false)
            }
        }
    }

    private fun showConnectionError(message: String) {
        mutableUiState.update {
            // With manual configuration the error returns to the connection screen; otherwise to
            // the app list.
            it.copy(
                screen = if (manualConnectionConfiguration) MainScreen.CONNECTION else MainScreen.APPS,
                control = OverviewControlState(),
                savingConnection = false,
                loadingProduct = null,
                globalError = message,
            )
        }
    }

    private fun showClientConnectionError(message: String) {
        mutableUiState.update {
            it.copy(
                screen = MainScreen.CLIENT_CONNECTION,
                client = OverviewClientState(),
                savingConnection = false,
                globalError = message,
            )
        }
    }

    override fun onCleared() {
        // Captured before activeProduct is nulled below, so a stop is requested only if a product
        // was running.
        val wasActive = activeProduct != null
        cancelProductStart()
        controlStateJob.cancel()
        clientStateJob.cancel()
        deskStateJob.cancel()
        runtimeStateJob.cancel()
        accountRestoreJob?.cancel()
        overviewControlFeature.release()
        overviewClientFeature.release()
        overDeskFeature.release()
        connectionConfigurator?.clear()
        clientConnectionConfigurator?.clear()
        activeProduct = null
        clientPrepared = false
        if (wasActive) {
            runtimeCoordinator.requestStop(StopReason.BACKGROUND)
        }
        super.onCleared()
    }

    private fun baseUiState(): MainUiState = MainUiState(
        requiresAccountPassword = accountSession.requiresPassword,
        manualConnectionConfiguration = manualConnectionConfiguration,
    )

    private fun launchProductStart(block: suspend () -> Unit) {
        // Started lazily so the body cannot run, or finish, before the job is stored in
        // productStartJob.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            block()
        }
        // Only one product start may run at a time; a second request is dropped.
        if (!productStartJob.compareAndSet(null, job)) {
            job.cancel()
            return
        }
        // Compare-and-set so a finished job never clears a newer start that took the slot after it
        // was cancelled.
        job.invokeOnCompletion { _ ->
            productStartJob.compareAndSet(job, null)
        }
        job.start()
    }

    private fun cancelProductStart() {
        // Emptying the slot lets the next start register even before the cancelled job completes.
        productStartJob.getAndSet(null)?.cancel()
    }

    /**
     * Only an authorization error flagged safeToDisplay with a non-blank message is shown;
     * anything else yields the fallback.
     */
    private fun Throwable.displayMessage(fallback: String): String =
        if (this is RuntimeAuthorizationException && safeToDisplay) message?.takeIf { it.isNotBlank() } ?: fallback else fallback

    private companion object
}
