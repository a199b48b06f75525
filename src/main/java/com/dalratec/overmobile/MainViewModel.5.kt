package com.dalratec.overmobile

import androidx.lifecycle.ViewModel
import com.dalratec.overmobile.control.OverviewControlFeature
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
    private val connectionConfigurator: ConnectionConfigurator?,
    private val manualConnectionConfiguration: Boolean,
) : ViewModel() {

    private var activeProduct: ProductId? = null
    private val operationMutex = Mutex()
    private val mutableUiState = MutableStateFlow(MainUiState())

    // Validates the manual connection input, then starts the overview control product
    // under the operation mutex and reports any failure.
    fun connectControl(
        endpointText: String,
        gatewayId: String,
        gatewayRevisionText: String,
        certificateSha256: String,
        ticket: String,
    ) {
        if (!manualConnectionConfiguration) {
            showConnectionError("수동 연결 정보는 릴리스 앱에서 사용할 수 없습니다.")
            return
        }

        launchProductStart {
            operationMutex.withLock {
                // Both checks run inside the mutex, so two overlapping calls cannot both start the
                // product.
                if (activeProduct != null || mutableUiState.value.isBusy) {
                    return@withLock
                }

                val endpoint = try {
                    GatewayEndpointParser.parse(endpointText)
                } catch (error: IllegalArgumentException) {
                    showConnectionError("PC 연결 주소 형식을 확인하세요.")
                    return@withLock
                }
                if (ticket.isBlank()) {
                    showConnectionError("일회용 연결 티켓을 입력하세요.")
                    return@withLock
                }
                // Only a positive integer is accepted: "3" passes, while "0", "-1" and "abc" are
                // rejected.
                val gatewayRevision = gatewayRevisionText.toIntOrNull()
                if (gatewayRevision == null || gatewayRevision <= 0) {
                    showConnectionError("House가 발급한 게이트웨이 revision을 입력하세요.")
                    return@withLock
                }

                // When manual configuration is enabled, a configurator must be supplied. Otherwise
                // this throws before isBusy is set.
                val configurator = checkNotNull(connectionConfigurator)
                mutableUiState.update { it.copy(isBusy = true, message = null) }
                // Tracks whether the runtime was started, so a failure only stops what is running.
                var runtimeStarted = false
                try {
                    configurator.configure(
                        endpoint = endpoint,
                        gatewayId = gatewayId.trim(),
                        gatewayRevision = gatewayRevision,
                        certificateSha256 = certificateSha256.trim(),
                        ticket = ticket,
                    )
                    val context = runtimeCoordinator.start(ProductId.OVERVIEW_CONTROL)
                    runtimeStarted = true
                    // activeProduct is set only after the runtime has started.
                    activeProduct = ProductId.OVERVIEW_CONTROL
                    overviewControlFeature.start(context)
                    mutableUiState.update {
                        it.copy(
                            screen = MainScreen.PC_LIST,
                            isBusy = false,
                            message = null,
                        )
                    }
                } catch (error: Throwable) {
                    // Stop runs even if the feature never started. runCatching keeps a cleanup
                    // failure from replacing the original error.
                    runCatching { overviewControlFeature.stop(StopReason.ERROR) }
                    if (runtimeStarted) {
                        runCatching { runtimeCoordinator.stop(StopReason.ERROR) }
                    }
                    activeProduct = null
                    // The applied connection settings are cleared, so a failed attempt does not
                    // leave them for the next one.
                    configurator.clear()
                    showConnectionError(displayMessage(error, "PC 연결을 시작하지 못했습니다."))
                    // Cancellation is rethrown only after cleanup, so the coroutine still ends as
                    // cancelled while leaving nothing running.
                    if (error is CancellationException) throw error
                }
            }
        }
    }

}
