package com.dalratec.overmobile

import androidx.lifecycle.ViewModel
import com.dalratec.overmobile.control.OverviewControlFeature
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import com.dalratec.overmobile.runtime.StopReason
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel(
    private val runtimeCoordinator: RuntimeCoordinator,
    private val overviewControlFeature: OverviewControlFeature,
) : ViewModel() {
    private val operationMutex = Mutex()
    private val mutableUiState = MutableStateFlow(MainUiState())

    private var activeProduct: ProductId? = null

    private fun connectHouseControl() {
        launchProductStart {
            operationMutex.withLock {
                // Checked under the mutex, so a repeated request while one product is active or a
                // start is still running does nothing.
                if (activeProduct != null || mutableUiState.value.isBusy) return@launchProductStart
                mutableUiState.update { it.copy(isBusy = true, busyTarget = ProductId.OVERVIEW_CONTROL, message = null) }

                // Set once the runtime has started, so a failure afterwards also stops the runtime.
                var launchContextCreated = false
                try {
                    val launchContext: LaunchContext = runtimeCoordinator.start(ProductId.OVERVIEW_CONTROL)
                    launchContextCreated = true
                    // Cleared again in the catch block if the feature fails to start.
                    activeProduct = ProductId.OVERVIEW_CONTROL
                    overviewControlFeature.start(launchContext)

                    mutableUiState.update {
                        it.copy(screen = MainScreen.PC_LIST, isBusy = false, busyTarget = null, message = null)
                    }
                } catch (error: Throwable) {
                    // Each cleanup step is wrapped in runCatching so a failing stop cannot hide
                    // the original error or skip the later reset steps.
                    runCatching { overviewControlFeature.stop(StopReason.ERROR) }
                    if (launchContextCreated) {
                        runCatching { runtimeCoordinator.stop(StopReason.ERROR) }
                    }
                    activeProduct = null
                    showConnectionError(displayMessage(error, "PC 연결을 시작하지 못했습니다."))
                    // Cancellation is rethrown only after cleanup and the error message, so the
                    // coroutine still ends as cancelled instead of being swallowed.
                    if (error is CancellationException) throw error
                }
            }
        }
    }

    fun openOverDesk() {
        startDesk(null)
    }

    private companion object
}
