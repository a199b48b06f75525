package com.dalratec.overmobile

import androidx.lifecycle.ViewModel
import com.dalratec.overmobile.client.CapturePermission
import com.dalratec.overmobile.client.OverviewClientFeature
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import com.dalratec.overmobile.runtime.StopReason
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Suppress("TooManyFunctions")
class MainViewModel(
    private val runtimeCoordinator: RuntimeCoordinator,
    private val overviewClientFeature: OverviewClientFeature,
    private val clientConnectionConfigurator: ClientConnectionConfigurator?,
    private val manualConnectionConfiguration: Boolean,
    private val clientEnabled: Boolean,
) : ViewModel() {

    private val mutableUiState = MutableStateFlow(MainUiState())
    private val operationMutex = Mutex()
    private var activeProduct: ProductId? = null
    private var clientPrepared: Boolean = false

    fun prepareClientConnection(
        mainEndpointText: String,
        inputEndpointText: String,
        clientSessionId: String,
        generationText: String,
        connectionAuth: String,
        deviceName: String,
    ): Boolean {
        if (!clientEnabled) return false
        if (!manualConnectionConfiguration) {
            showClientConnectionError("수동 연결 정보는 릴리스 앱에서 사용할 수 없습니다.")
            return false
        }
        if (activeProduct != null || mutableUiState.value.isBusy) return false

        val mainEndpoint = try {
            GatewayEndpointParser.parse(
                raw = mainEndpointText,
                defaultPort = CLIENT_MAIN_DEFAULT_PORT,
            )
        } catch (_: IllegalArgumentException) {
            showClientConnectionError("클라이언트 연결 주소 형식을 확인하세요.")
            return false
        }
        val inputEndpoint = try {
            GatewayEndpointParser.parse(
                raw = inputEndpointText,
                defaultPort = CLIENT_INPUT_DEFAULT_PORT,
            )
        } catch (_: IllegalArgumentException) {
            showClientConnectionError("클라이언트 연결 주소 형식을 확인하세요.")
            return false
        }
        val sessionId = clientSessionId.trim()
        val generation = generationText.trim().toIntOrNull()
        val device = deviceName.trim()

        // Blank input, "abc" and "0" all fail here because generation must parse to a positive
        // Int.
        if (sessionId.length !in 8..128 || generation == null || generation <= 0) {
            showClientConnectionError("클라이언트 세션 ID와 세대 값을 확인하세요.")
            return false
        }
        // Unlike the other fields, this value is not trimmed before its length is checked.
        if (connectionAuth.length !in 20..8192) {
            showClientConnectionError("개발용 클라이언트 인증값을 확인하세요.")
            return false
        }
        if (device.isEmpty()) {
            showClientConnectionError("장치 이름을 입력하세요.")
            return false
        }

        return try {
            // A null configurator throws IllegalStateException here, which the catch below turns
            // into the generic error message.
            checkNotNull(clientConnectionConfigurator).configure(
                mainEndpoint = mainEndpoint,
                inputEndpoint = inputEndpoint,
                clientSessionId = sessionId,
                generation = generation,
                connectionKeyHex = connectionAuth,
                deviceName = device,
            )
            clientPrepared = true
            mutableUiState.update { current ->
                current.copy(clientConnectionReady = true, errorMessage = null)
            }
            true
        } catch (cause: Exception) {
            // Clears anything the failed configure call may have stored, so no half-prepared state
            // remains.
            clientConnectionConfigurator?.clear()
            clientPrepared = false
            showClientConnectionError("클라이언트 연결 설정을 준비하지 못했습니다.")
            false
        }
    }

    fun startPreparedClient(permission: CapturePermission) {
        if (!clientEnabled) return
        launchProductStart {
            operationMutex.withLock {
                // Checked again under the mutex, because preparation runs outside it and two start
                // requests could both pass an earlier check.
                if (!clientPrepared || activeProduct != null) {
                    return@launchProductStart
                }
                // Records whether the runtime start succeeded, so the runtime is stopped on
                // failure only when it was actually started.
                var runtimeStarted = false
                try {
                    val launchContext = runtimeCoordinator.start(ProductId.OVERVIEW_CLIENT)
                    runtimeStarted = true
                    activeProduct = ProductId.OVERVIEW_CLIENT
                    overviewClientFeature.start(launchContext, permission)
                    // A prepared configuration is single-use. It is cleared once the client
                    // starts, so another start needs a new prepare call.
                    clientPrepared = false
                    clientConnectionConfigurator?.clear()
                    mutableUiState.update { current ->
                        current.copy(
                            screen = MainScreen.CLIENT_ACTIVE,
                            clientConnectionReady = false,
                            errorMessage = null,
                        )
                    }
                } catch (cause: Throwable) {
                    // The feature is stopped even if its own start never ran. runCatching keeps a
                    // failing stop from hiding the original cause.
                    runCatching { overviewClientFeature.stop(StopReason.ERROR) }
                    if (runtimeStarted) {
                        runCatching { runtimeCoordinator.stop(StopReason.ERROR) }
                    }
                    activeProduct = null
                    clientPrepared = false
                    clientConnectionConfigurator?.clear()
                    showClientConnectionError(displayMessage(cause, "Overview Client를 시작하지 못했습니다."))
                    // Cleanup and the error message run first, then cancellation is rethrown so
                    // the coroutine still ends as cancelled instead of being swallowed.
                    if (cause is CancellationException) throw cause
                }
            }
        }
    }

    private companion object {
        const val CLIENT_MAIN_DEFAULT_PORT = 18443
        const val CLIENT_INPUT_DEFAULT_PORT = 18446
    }
}
