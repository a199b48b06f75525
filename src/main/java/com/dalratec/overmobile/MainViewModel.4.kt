package com.dalratec.overmobile

import android.view.Surface
import androidx.lifecycle.ViewModel
import com.dalratec.overmobile.client.OverviewClientState
import com.dalratec.overmobile.desk.DeskInput
import com.dalratec.overmobile.desk.OverDeskFeature
import com.dalratec.overmobile.desk.OverDeskPhase
import com.dalratec.overmobile.desk.OverDeskState
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import com.dalratec.overmobile.runtime.StopReason
import com.dalratec.overmobile.runtime.requireValidOverDeskId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel(
    private val runtimeCoordinator: RuntimeCoordinator,
    private val overDeskFeature: OverDeskFeature,
    private val manualConnectionConfiguration: Boolean,
    private val clientEnabled: Boolean,
) : ViewModel() {

    private companion object

    // ── 상태 ─────────────────────────────────────────────────────────
    private var activeProduct: ProductId? = null
    private val operationMutex = Mutex()
    private val mutableUiState = MutableStateFlow(MainUiState())

    private fun startDesk(retryId: String?) {
        if (manualConnectionConfiguration) return
        if (mutableUiState.value.displayName.isBlank()) {
            mutableUiState.update { it.copy(screen = MainScreen.LOGIN) }
            return
        }
        launchProductStart {
            operationMutex.withLock {
                // These checks repeat inside the lock because connectDesk reads the same state
                // without it. Two quick calls could both pass that outer check. A retry is
                // honoured only while the DESK screen still shows a retryable failure.
                if (
                    activeProduct != null ||
                    mutableUiState.value.isBusy ||
                    (
                        retryId != null &&
                        (
                            mutableUiState.value.screen != MainScreen.DESK ||
                            !mutableUiState.value.desk.retryAllowed
                        )
                    )
                ) {
                    return@withLock
                }
                mutableUiState.update {
                    it.copy(
                        isBusy = true,
                        startingProduct = ProductId.OVERDESK_CONTROLLER,
                        errorMessage = null,
                    )
                }
                var startedProduct = false
                try {
                    val startedContext = runtimeCoordinator.start(ProductId.OVERDESK_CONTROLLER)
                    activeProduct = ProductId.OVERDESK_CONTROLLER
                    // This is set only after start returns, so a throwing start is not followed by
                    // runtimeCoordinator.stop.
                    startedProduct = true
                    overDeskFeature.start(startedContext)
                    if (retryId != null) overDeskFeature.connect(retryId)
                    mutableUiState.update {
                        it.copy(
                            isBusy = false,
                            screen = MainScreen.DESK,
                            desk = overDeskFeature.state.value,
                            startingProduct = null,
                        )
                    }
                } catch (error: Throwable) {
                    // runCatching keeps a failing stop from replacing the original error, which
                    // still decides the screen and message.
                    runCatching { overDeskFeature.stop(StopReason.ERROR) }
                    // 런타임이 이미 시작된 경우에만 함께 중지한다.
                    if (startedProduct) {
                        runCatching { runtimeCoordinator.stop(StopReason.ERROR) }
                    }
                    activeProduct = null
                    // The user stays on DESK with the same ID only for a retryable authorization
                    // error on a retry. Any other failure returns to APPS with an empty desk
                    // state.
                    val canRetryInPlace = retryId != null &&
                        error is RuntimeAuthorizationException && error.retryable
                    mutableUiState.update {
                        it.copy(
                            isBusy = false,
                            screen = if (canRetryInPlace) MainScreen.DESK else MainScreen.APPS,
                            startingProduct = null,
                            errorMessage = displayMessage(error, "OverDesk를 시작하지 못했습니다."),
                            desk = when {
                                canRetryInPlace -> OverDeskState(
                                    phase = OverDeskPhase.FAILED,
                                    deskId = retryId ?: "",
                                    retryAllowed = true,
                                )
                                else -> OverDeskState()
                            },
                        )
                    }
                    // Cancellation is rethrown only after the runtime and UI state are reset, so a
                    // cancelled start never leaves isBusy set. Every other error ends here and
                    // shows up only as errorMessage.
                    if (error is CancellationException) throw error
                }
            }
        }
    }

    fun connectDesk(deskId: String) {
        if (mutableUiState.value.isBusy) return
        // With nothing running and a retryable failure on screen, the whole product is started
        // again with this ID.
        if (
            activeProduct == null &&
            mutableUiState.value.screen == MainScreen.DESK &&
            mutableUiState.value.desk.retryAllowed
        ) {
            // An ID that fails requireValidOverDeskId starts nothing and sets no message.
            if (runCatching { requireValidOverDeskId(deskId) }.isSuccess) startDesk(deskId)
            return
        }
        if (activeProduct != ProductId.OVERDESK_CONTROLLER) return
        // Only these two exception types become user messages. Any other exception from connect
        // reaches the caller.
        try {
            overDeskFeature.connect(deskId)
            mutableUiState.update { it.copy(errorMessage = null) }
        } catch (_: IllegalArgumentException) {
            mutableUiState.update { it.copy(errorMessage = "PC의 10자리 OverDesk ID를 확인하세요.") }
        } catch (_: IllegalStateException) {
            mutableUiState.update { it.copy(errorMessage = "진행 중인 연결을 먼저 종료하세요.") }
        }
    }

    fun attachDeskSurface(surface: Surface?) {
        overDeskFeature.attachSurface(surface)
    }

    fun sendDesk(input: DeskInput) {
        // Input is dropped unless OverDesk is the active product.
        if (activeProduct != ProductId.OVERDESK_CONTROLLER) return
        overDeskFeature.send(input)
    }

    fun openOverviewClient() {
        if (!clientEnabled) return
        if (mutableUiState.value.displayName.isBlank()) {
            mutableUiState.update { it.copy(screen = MainScreen.LOGIN) }
            return
        }
        // Each open replaces any previous client state with a fresh one.
        mutableUiState.update {
            it.copy(
                screen = MainScreen.CLIENT_CONNECTION,
                clientState = OverviewClientState(),
                errorMessage = null,
            )
        }
    }

}
