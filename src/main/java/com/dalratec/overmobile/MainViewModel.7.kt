package com.dalratec.overmobile

import android.view.Surface
import androidx.lifecycle.ViewModel
import com.dalratec.overmobile.client.CapturePermission
import com.dalratec.overmobile.client.OverviewClientFeature
import com.dalratec.overmobile.control.ControlVideoSettings
import com.dalratec.overmobile.control.OverviewControlFeature
import com.dalratec.overmobile.control.PcInputBackend
import com.dalratec.overmobile.control.RemoteInput
import com.dalratec.overmobile.control.VideoCodec
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import com.dalratec.overmobile.runtime.StopReason
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

class MainViewModel(
    startDestination: MainScreen = MainScreen.APPS,
    private val runtimeCoordinator: RuntimeCoordinator,
    private val overviewControlFeature: OverviewControlFeature,
    private val overviewClientFeature: OverviewClientFeature,
    private val clientConnectionConfigurator: ClientConnectionConfigurator? = null,
    private val clientEnabled: Boolean = BuildConfig.OVERVIEW_CLIENT_ENABLED
) : ViewModel() {
    private val manualConnectionConfiguration =
        BuildConfig.OVERVIEW_CONNECTION_SOURCE == "manual"
    private val operationMutex = Mutex()
    private var activeProduct: ProductId? = null
    private var clientPrepared = false
    private val mutableUiState: MutableStateFlow<MainUiState> = MutableStateFlow(
        MainUiState(
            clientEnabled = clientEnabled,
            screen = if (startDestination == MainScreen.CLIENT_CONNECTION && !clientEnabled) MainScreen.APPS else startDestination
        )
    )

    fun startHouseClient(permission: CapturePermission) {
        // With manual connection configuration, this entry point never starts the client.
        if (!clientEnabled || manualConnectionConfiguration) return
        launchProductStart {
            operationMutex.withLock {
                // This is checked under the mutex so two overlapping taps cannot both start a
                // product. A second request while one is active or busy does nothing.
                if (activeProduct != null || mutableUiState.value.isBusy()) return@withLock
                mutableUiState.update {
                    it.copy(
                        starting = true,
                        controlError = null
                    )
                }
                // The runtime is only stopped on failure if it was actually started.
                var runtimeStarted = false
                try {
                    val context = runtimeCoordinator.start(ProductId.OVERVIEW_CLIENT)
                    runtimeStarted = true
                    activeProduct = ProductId.OVERVIEW_CLIENT
                    overviewClientFeature.start(context, permission)
                    mutableUiState.update {
                        it.copy(screen = MainScreen.CLIENT_ACTIVE, starting = false, controlError = null)
                    }
                } catch (failure: Throwable) {
                    // The client feature is stopped even if it never started. Cleanup errors are
                    // swallowed so they cannot hide the original failure.
                    runCatching { overviewClientFeature.stop(StopReason.ERROR) }
                    if (runtimeStarted) {
                        runCatching { runtimeCoordinator.stop(StopReason.ERROR) }
                    }
                    activeProduct = null
                    showClientConnectionError(failure.displayMessage("Overview Client를 시작하지 못했습니다."))
                    // Cleanup and the error message run first, then cancellation is rethrown so
                    // the coroutine still ends as cancelled instead of being treated as an
                    // ordinary failure.
                    if (failure is CancellationException) throw failure
                }
            }
        }
    }

    fun onClientCapturePermissionDenied() {
        // A late denial is ignored once a product is running. Otherwise it drops the prepared
        // connection settings.
        if (activeProduct != null) return
        clientPrepared = false
        clientConnectionConfigurator?.clear()
        showClientConnectionError("화면 공유 권한이 필요합니다.")
    }

    fun selectPc(
        pcId: String,
        width: Int,
        height: Int,
        codec: VideoCodec = VideoCodec.H264
    ) {
        if (activeProduct != ProductId.OVERVIEW_CONTROL) return
        try {
            overviewControlFeature.selectPc(pcId, width, height, codec)
            mutableUiState.update {
                it.copy(screen = MainScreen.CONTROL, controlError = null, controlSettingError = null)
            }
        } catch (e: RuntimeException) {
            // Only runtime exceptions are caught. The screen stays unchanged and only the error is
            // shown.
            mutableUiState.update { it.copy(controlError = "PC 화면을 시작하지 못했습니다.") }
        }
    }

    fun configureControlVideo(pcId: String, settings: ControlVideoSettings) {
        requestControlSetting(
            pcId = pcId,
            setting = ControlSetting.VIDEO,
            errorMessage = "영상 설정을 요청하지 못했습니다. 연결 상태를 확인한 뒤 다시 시도하세요."
        ) {
            overviewControlFeature.configureVideo(pcId, settings)
        }
    }

    fun selectControlInput(pcId: String, backend: PcInputBackend) {
        requestControlSetting(
            pcId = pcId,
            setting = ControlSetting.INPUT,
            errorMessage = "입력 방식 변경을 요청하지 못했습니다. 연결 상태를 확인한 뒤 다시 시도하세요."
        ) {
            overviewControlFeature.selectInputBackend(pcId, backend)
        }
    }

    private fun requestControlSetting(
        pcId: String,
        setting: ControlSetting,
        errorMessage: String,
        request: () -> Unit
    ) {
        if (activeProduct != ProductId.OVERVIEW_CONTROL) return
        // Settings for a PC that is not the selected one are ignored.
        if (mutableUiState.value.control.selectedPcId != pcId) return
        val settingError = try {
            request()
            null
        } catch (e: Exception) {
            ControlSettingError(pcId, setting, errorMessage)
        }
        mutableUiState.update { current ->
            if (current.control.selectedPcId != pcId) return@update current
            current.copy(
                controlSettingError = settingError
            )
        }
    }

    fun configureControlPreview(fps: Int) {
        if (activeProduct != ProductId.OVERVIEW_CONTROL) return
        runCatching {
            overviewControlFeature.configurePreview(fps)
        }
    }

    fun attachSurface(surface: Surface?) {
        overviewControlFeature.attachSurface(surface)
    }

    fun send(input: RemoteInput) {
        runCatching {
            // Sending outside a control session fails here, so a text input's receipt is completed
            // exceptionally instead of being left pending.
            check(activeProduct == ProductId.OVERVIEW_CONTROL)
            overviewControlFeature.send(input)
        }.onFailure { failure ->
            (input as? RemoteInput.Text)?.receipt?.completeExceptionally(failure)
        }
    }

    fun disconnectControl() {
        // From the control screen, disconnecting only goes back to the PC list and keeps the
        // session. From any other screen it stops the session.
        if (mutableUiState.value.screen == MainScreen.CONTROL) {
            overviewControlFeature.returnToList()
            mutableUiState.update {
                it.copy(screen = MainScreen.PC_LIST, controlError = null, controlSettingError = null)
            }
            return
        }
        stopSession(StopReason.USER, MainScreen.APPS)
    }

    fun disconnectClient() {
        stopSession(StopReason.USER, MainScreen.APPS)
    }

    fun prepareClientSettings(): Job? {
        if (!clientEnabled) return null
        return stopSession(StopReason.USER, MainScreen.CLIENT_CONNECTION)
    }

    fun disconnectDesk() {
        stopSession(StopReason.USER, MainScreen.APPS)
    }

    private companion object
}
