package com.dalratec.overmobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalratec.overmobile.client.OverviewClientFeature
import com.dalratec.overmobile.control.OverviewControlFeature
import com.dalratec.overmobile.desk.OverDeskFeature
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class MainViewModel(
    private val runtimeCoordinator: RuntimeCoordinator,
    private val overviewControlFeature: OverviewControlFeature,
    private val overviewClientFeature: OverviewClientFeature,
    private val overDeskFeature: OverDeskFeature,
    private val connectionConfigurator: ConnectionConfigurator?,
    private val clientConnectionConfigurator: ClientConnectionConfigurator?,
    private val accountSession: AppAccountSession,
    private val manualConnectionConfiguration: Boolean,
    coroutineScope: CoroutineScope? = null,
    stateCollectionScope: CoroutineScope? = null,
    private val clientEnabled: Boolean = true,
) : ViewModel() {
    private var activeProduct: ProductId? = null
    private var clientPrepared = false

    private val scope = coroutineScope ?: viewModelScope
    private val observationScope = stateCollectionScope ?: scope
    private val operationMutex = Mutex()
    private val handlingRuntimeFailure = AtomicBoolean(false)
    private val productStartJob = AtomicReference<Job?>()
    /**
     * Declared above the launch blocks because property initializers run in order, and an
     * immediate dispatcher can start a collector that touches this flow before the constructor
     * finishes.
     */
    private val mutableUiState = MutableStateFlow(baseUiState())

    val uiState: StateFlow<MainUiState> = mutableUiState.asStateFlow()

    /**
     * collectLatest cancels a handler still running for an older state as soon as a newer state
     * arrives.
     */
    private var controlStateJob = observationScope.launch {
        overviewControlFeature.state.collectLatest(::onFeatureStateChanged)
    }
    private var clientStateJob = observationScope.launch {
        overviewClientFeature.state.collectLatest(::onClientStateChanged)
    }
    private var deskStateJob = observationScope.launch {
        overDeskFeature.state.collectLatest(::onDeskStateChanged)
    }
    private var runtimeStateJob = observationScope.launch {
        runtimeCoordinator.state.collectLatest(::onRuntimeStateChanged)
    }
    private var accountRestoreJob = if (manualConnectionConfiguration) {
        null
    } else {
        observationScope.launch {
            // A failing or empty account lookup ends the job and keeps the base state, so the user
            // stays on the initial screen.
            val account = runCatching { accountSession.current() }.getOrNull() ?: return@launch
            // Replaces the whole state, not a copy of it, so any error shown earlier is cleared.
            mutableUiState.value = baseUiState().copy(
                screen = MainScreen.APPS,
                accountDisplayName = account.displayName,
            )
        }
    }

    fun login(displayName: String) {
        if (manualConnectionConfiguration) {
            // Surrounding whitespace is dropped, so a blank name counts as empty and only sets the
            // error.
            val resolvedName = displayName.trim()
            if (resolvedName.isEmpty()) {
                mutableUiState.update {
                    it.copy(errorMessage = "계정 아이디를 입력하세요.")
                }
                return
            }
            mutableUiState.value = baseUiState().copy(
                screen = MainScreen.APPS,
                accountDisplayName = resolvedName,
            )
            return
        }
        // Outside manual mode this only sets the error message; the screen stays unchanged.
        mutableUiState.update {
            it.copy(
                errorMessage = "아이디와 비밀번호를 입력하세요.",
            )
        }
    }

    private companion object {
        const val DEFAULT_CLIENT_INPUT_PORT = 18446
        const val DEFAULT_CLIENT_MAIN_PORT = 18443
        const val LOGIN_FAILED_MESSAGE = "House 로그인에 실패했습니다."
        const val MAX_CLIENT_CONNECTION_AUTH_LENGTH = 8192
    }
}
