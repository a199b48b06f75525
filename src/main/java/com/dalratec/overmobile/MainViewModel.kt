/*
 * Drives the main screen of the app through login and three remote products: overview control,
 * overview client and OverDesk. Only one product runs at a time, and one MainUiState flow carries
 * the whole screen state. Public actions check their input, then run start or stop work under
 * operationMutex. Product starts go through launchProductStart, so only one start is in flight at
 * a time. Every failed start stops the feature, stops the runtime only if it had started, and
 * clears activeProduct. Four collectors copy feature and runtime state into the UI, and terminal
 * phases schedule one locked teardown, guarded by handlingRuntimeFailure.
 */
package com.dalratec.overmobile

import android.view.Surface
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalratec.overmobile.client.CapturePermission
import com.dalratec.overmobile.client.OverviewClientFeature
import com.dalratec.overmobile.client.OverviewClientPhase
import com.dalratec.overmobile.client.OverviewClientState
import com.dalratec.overmobile.control.ControlVideoSettings
import com.dalratec.overmobile.control.OverviewControlFeature
import com.dalratec.overmobile.control.OverviewControlPhase
import com.dalratec.overmobile.control.OverviewControlState
import com.dalratec.overmobile.control.PcInputBackend
import com.dalratec.overmobile.control.RemoteInput
import com.dalratec.overmobile.control.VideoCodec
import com.dalratec.overmobile.desk.DeskInput
import com.dalratec.overmobile.desk.OverDeskFeature
import com.dalratec.overmobile.desk.OverDeskPhase
import com.dalratec.overmobile.desk.OverDeskState
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import com.dalratec.overmobile.runtime.RuntimeState
import com.dalratec.overmobile.runtime.StopReason
import com.dalratec.overmobile.runtime.requireValidOverDeskId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The configurators are nullable, but connectControl and prepareClientConnection reach theirs
 * through checkNotNull, so manual mode expects both to be supplied. Both scopes are optional for
 * injection: scope falls back to viewModelScope, and observation falls back to scope. With
 * clientEnabled false, every client entry point returns without doing anything.
 */
internal class MainViewModel(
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
    /**
     * Set only after runtimeCoordinator.start has returned, and reset to null on every failed
     * start, in stopSessionLocked and in onCleared. The state collectors compare against it, so an
     * update from a feature that is not the active product is ignored.
     */
    private var activeProduct: ProductId? = null
    /**
     * True only between a successful prepareClientConnection and the next startPreparedClient,
     * permission denial or session stop. startPreparedClient does nothing while it is false.
     */
    private var clientPrepared = false

    private val scope = coroutineScope ?: viewModelScope
    private val observationScope = stateCollectionScope ?: scope
    /**
     * Serializes login, product starts, stops and failure teardowns. Checks of activeProduct and
     * calls into the runtime coordinator therefore cannot interleave between two coroutines.
     */
    private val operationMutex = Mutex()
    /**
     * Lets only one failure teardown be scheduled at a time. Collectors claim it with
     * compareAndSet(false, true), and the teardown clears it when done. A second terminal signal
     * that arrives while it is set is dropped.
     */
    private val handlingRuntimeFailure = AtomicBoolean(false)
    /**
     * Holds the single in-flight product start job. It is null when no start is running.
     */
    private val productStartJob = AtomicReference<Job?>()
    /**
     * Seeded from baseUiState, so the login mode and manual-configuration flag are correct before
     * any collector emits.
     */
    private val mutableUiState = MutableStateFlow(baseUiState())

    val uiState: StateFlow<MainUiState> = mutableUiState.asStateFlow()

    /**
     * The four collectors start as soon as the view model is built and run for its whole life.
     * Each handler is a plain function, so collectLatest simply forwards every emission. onCleared
     * cancels them.
     */
    private var controlStateJob = observationScope.launch {
        overviewControlFeature.state.collectLatest(::onControlStateChanged)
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
    /**
     * Runs only outside manual mode and tries to restore a stored account. If current() throws or
     * returns null, the UI stays on the login state. Otherwise the whole state is replaced, moving
     * to APPS with that display name. login and logout cancel this job, so a slow restore cannot
     * overwrite what they set.
     */
    private var accountRestoreJob = if (manualConnectionConfiguration) {
        null
    } else {
        observationScope.launch {
            val account = runCatching { accountSession.current() }.getOrNull() ?: return@launch
            mutableUiState.value = baseUiState().copy(
                screen = MainScreen.APPS,
                displayName = account.displayName,
            )
        }
    }

    /**
     * In manual mode the trimmed name is the whole login: a blank name sets an error, and any
     * other name resets the state onto APPS. For example, "  kim " becomes "kim". Outside manual
     * mode a name alone is not enough, so only an error asking for identifier and password is set.
     */
    fun login(displayName: String) {
        if (manualConnectionConfiguration) {
            val resolvedName = displayName.trim()
            if (resolvedName.isEmpty()) {
                mutableUiState.update {
                    it.copy(errorMessage = "계정 아이디를 입력하세요.")
                }
                return
            }
            mutableUiState.value = baseUiState().copy(
                screen = MainScreen.APPS,
                displayName = resolvedName,
            )
            return
        }
        mutableUiState.update {
            it.copy(
                errorMessage = "아이디와 비밀번호를 입력하세요.",
            )
        }
    }

    /**
     * Manual mode ignores the password and uses the name-only login. Otherwise only the identifier
     * is trimmed, and the password is sent exactly as typed. Empty input fails at once, without
     * launching anything.
     */
    fun login(identifier: String, password: String) {
        if (manualConnectionConfiguration) {
            login(identifier)
            return
        }
        val normalizedIdentifier = identifier.trim()
        if (normalizedIdentifier.isEmpty() || password.isEmpty()) {
            mutableUiState.update { it.copy(errorMessage = "아이디와 비밀번호를 입력하세요.") }
            return
        }
        // Cancelled first, so a restore that finishes late cannot replace the result of this
        // login.
        accountRestoreJob?.cancel()
        accountRestoreJob = null
        scope.launch {
            operationMutex.withLock {
                // Ignore the request while another operation is in progress.
                if (mutableUiState.value.isBusy) return@withLock
                mutableUiState.update { it.copy(isBusy = true, errorMessage = null) }
                try {
                    val account = accountSession.login(normalizedIdentifier, password)
                    // Replacing the whole state with baseUiState also clears isBusy and any
                    // earlier error, so no separate reset is needed.
                    mutableUiState.value = baseUiState().copy(
                        screen = MainScreen.APPS,
                        displayName = account.displayName,
                    )
                } catch (error: CancellationException) {
                    // On the JVM this is the same class as coroutine cancellation. Rethrowing it
                    // lets a cancelled login end quietly instead of showing a login error.
                    throw error
                } catch (error: AppAccountException) {
                    // The account error's own message is shown when it has one. Other throwables
                    // fall through to the next branch, which shows only the fixed message.
                    mutableUiState.update { it.copy(isBusy = false, errorMessage = error.message ?: LOGIN_FAILED_MESSAGE) }
                } catch (error: Throwable) {
                    mutableUiState.update { it.copy(isBusy = false, errorMessage = LOGIN_FAILED_MESSAGE) }
                }
            }
        }
    }
    /**
     * Without a display name the user is sent back to login. In manual mode this only opens the
     * connection form with a fresh control state, and the product starts later in connectControl.
     * Otherwise control starts right away.
     */
    fun openOverviewControl() {
        if (mutableUiState.value.displayName.isBlank()) {
            mutableUiState.update { it.copy(screen = MainScreen.LOGIN) }
            return
        }
        if (manualConnectionConfiguration) {
            mutableUiState.update {
                it.copy(screen = MainScreen.CONNECTION, control = OverviewControlState(), errorMessage = null)
            }
            return
        }
        connectHouseControl()
    }

    private fun connectHouseControl() {
        launchProductStart {
            operationMutex.withLock {
                // This label exits the whole start block. withLock is inline and unlocks in a
                // finally, so the mutex is still released.
                if (activeProduct != null || mutableUiState.value.isBusy) return@launchProductStart
                mutableUiState.update { it.copy(isBusy = true, pendingProduct = ProductId.OVERVIEW_CONTROL, errorMessage = null) }

                // Set once the runtime has started, so a failure afterwards also stops the runtime.
                var launchContextCreated = false
                try {
                    // The runtime starts first because the feature needs its LaunchContext.
                    // activeProduct is set before the feature starts, so state the feature emits
                    // while starting already passes onControlStateChanged's check.
                    val launchContext: LaunchContext = runtimeCoordinator.start(ProductId.OVERVIEW_CONTROL)
                    launchContextCreated = true
                    activeProduct = ProductId.OVERVIEW_CONTROL
                    overviewControlFeature.start(launchContext)

                    mutableUiState.update {
                        it.copy(screen = MainScreen.PC_LIST, isBusy = false, pendingProduct = null, errorMessage = null)
                    }
                } catch (error: Throwable) {
                    runCatching { overviewControlFeature.stop(StopReason.ERROR) }
                    if (launchContextCreated) {
                        runCatching { runtimeCoordinator.stop(StopReason.ERROR) }
                    }
                    activeProduct = null
                    showConnectionError(error.displayMessage("PC 연결을 시작하지 못했습니다."))
                    if (error is CancellationException) throw error
                }
            }
        }
    }

    /**
     * A first-time open passes no retry id, so the feature starts without connecting to any desk.
     */
    fun openOverDesk() {
        startDesk(null)
    }

    /**
     * A non-null retryId marks a retry from a failed DESK screen. The product restarts and
     * connects straight to that id. Manual mode never runs OverDesk.
     */
    private fun startDesk(retryId: String?) {
        if (manualConnectionConfiguration) return
        if (mutableUiState.value.displayName.isBlank()) {
            mutableUiState.update { it.copy(screen = MainScreen.LOGIN) }
            return
        }
        launchProductStart {
            operationMutex.withLock {
                // Busy state or an active product rejects the start. A retry is also rejected
                // unless the screen is still DESK with retryAllowed. This is checked again under
                // the lock, because the state may have changed since connectDesk looked at it.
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
                        pendingProduct = ProductId.OVERDESK_CONTROLLER,
                        errorMessage = null,
                    )
                }
                var startedProduct = false
                try {
                    val startedContext = runtimeCoordinator.start(ProductId.OVERDESK_CONTROLLER)
                    activeProduct = ProductId.OVERDESK_CONTROLLER
                    startedProduct = true
                    // For a retry, connect runs right after start. A rejected id or connect
                    // failure takes the same cleanup path as a failed start.
                    overDeskFeature.start(startedContext)
                    if (retryId != null) overDeskFeature.connect(retryId)
                    // The feature's current state is copied in directly, so the DESK screen shows
                    // it even before the desk collector has delivered it.
                    mutableUiState.update {
                        it.copy(
                            isBusy = false,
                            screen = MainScreen.DESK,
                            desk = overDeskFeature.state.value,
                            pendingProduct = null,
                        )
                    }
                } catch (error: Throwable) {
                    runCatching { overDeskFeature.stop(StopReason.ERROR) }
                    // 런타임이 이미 시작된 경우에만 함께 중지한다.
                    if (startedProduct) {
                        runCatching { runtimeCoordinator.stop(StopReason.ERROR) }
                    }
                    activeProduct = null
                    // True only for a retry whose failure is a RuntimeAuthorizationException
                    // marked retryable. Such a failure stays on DESK with a FAILED state that
                    // keeps the id and retryAllowed, so connectDesk can retry again. A first open
                    // that fails, or any other error, goes back to APPS with an empty desk state.
                    val canRetryInPlace = retryId != null &&
                        error is RuntimeAuthorizationException && error.retryable
                    mutableUiState.update {
                        it.copy(
                            isBusy = false,
                            screen = if (canRetryInPlace) MainScreen.DESK else MainScreen.APPS,
                            pendingProduct = null,
                            errorMessage = error.displayMessage("OverDesk를 시작하지 못했습니다."),
                            desk = when {
                                // canRetryInPlace already implies that retryId is non-null here.
                                canRetryInPlace -> OverDeskState(
                                    phase = OverDeskPhase.FAILED,
                                    deskId = retryId ?: "",
                                    retryAllowed = true,
                                )
                                else -> OverDeskState()
                            },
                        )
                    }
                    if (error is CancellationException) throw error
                }
            }
        }
    }

    /**
     * Busy state ignores the call. With no active product on a DESK screen that allows retry, the
     * id is checked with requireValidOverDeskId, and a valid id restarts the product through
     * startDesk; an invalid id is ignored silently. Otherwise the call acts only while OverDesk is
     * active. There, an IllegalArgumentException maps to an ID-format message and an
     * IllegalStateException to a message about an ongoing connection.
     */
    fun connectDesk(deskId: String) {
        if (mutableUiState.value.isBusy) return
        if (
            activeProduct == null &&
            mutableUiState.value.screen == MainScreen.DESK &&
            mutableUiState.value.desk.retryAllowed
        ) {
            if (runCatching { requireValidOverDeskId(deskId) }.isSuccess) startDesk(deskId)
            return
        }
        if (activeProduct != ProductId.OVERDESK_CONTROLLER) return
        try {
            overDeskFeature.connect(deskId)
            mutableUiState.update { it.copy(errorMessage = null) }
        } catch (_: IllegalArgumentException) {
            mutableUiState.update { it.copy(errorMessage = "PC의 10자리 OverDesk ID를 확인하세요.") }
        } catch (_: IllegalStateException) {
            mutableUiState.update { it.copy(errorMessage = "진행 중인 연결을 먼저 종료하세요.") }
        }
    }

    /**
     * Forwarded whether or not OverDesk is the active product.
     */
    fun attachDeskSurface(surface: Surface?) {
        overDeskFeature.attachSurface(surface)
    }

    /**
     * Input is dropped silently unless OverDesk is the active product.
     */
    fun sendDesk(input: DeskInput) {
        if (activeProduct != ProductId.OVERDESK_CONTROLLER) return
        overDeskFeature.send(input)
    }

    /**
     * Only moves to the client connection form with a fresh client state. Nothing starts until
     * prepareClientConnection and startPreparedClient, or startHouseClient, are called.
     */
    fun openOverviewClient() {
        if (!clientEnabled) return
        if (mutableUiState.value.displayName.isBlank()) {
            mutableUiState.update { it.copy(screen = MainScreen.LOGIN) }
            return
        }
        mutableUiState.update {
            it.copy(
                screen = MainScreen.CLIENT_CONNECTION,
                client = OverviewClientState(),
                errorMessage = null,
            )
        }
    }

    // Validates the manual connection input, then starts the overview control product
    // under the operation mutex and reports any failure.
    fun connectControl(
        endpointText: String,
        gatewayId: String,
        gatewayRevisionText: String,
        certificateSha256: String,
        ticket: String,
    ) {
        // Manual values are refused outside manual mode, before any coroutine is launched.
        if (!manualConnectionConfiguration) {
            showConnectionError("수동 연결 정보는 릴리스 앱에서 사용할 수 없습니다.")
            return
        }

        launchProductStart {
            operationMutex.withLock {
                // Input is checked only after the lock is taken and nothing is active. A rejected
                // request therefore leaves no error from the parser or the checks.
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
                // The revision must be a positive integer: "3" is accepted, while "0", "-1" or
                // "abc" set an error and stop here.
                val gatewayRevision = gatewayRevisionText.toIntOrNull()
                if (gatewayRevision == null || gatewayRevision <= 0) {
                    showConnectionError("House가 발급한 게이트웨이 revision을 입력하세요.")
                    return@withLock
                }

                // checkNotNull throws IllegalStateException when no configurator was supplied.
                val configurator = checkNotNull(connectionConfigurator)
                mutableUiState.update { it.copy(isBusy = true, errorMessage = null) }
                // Tracks whether the runtime was started, so a failure only stops what is running.
                var runtimeStarted = false
                try {
                    // The configuration is applied before the runtime starts. Any later failure
                    // calls configurator.clear(), so the entered ticket and gateway data are not
                    // kept.
                    configurator.configure(
                        endpoint = endpoint,
                        gatewayId = gatewayId.trim(),
                        gatewayRevision = gatewayRevision,
                        certificateSha256 = certificateSha256.trim(),
                        ticket = ticket,
                    )
                    val context = runtimeCoordinator.start(ProductId.OVERVIEW_CONTROL)
                    runtimeStarted = true
                    activeProduct = ProductId.OVERVIEW_CONTROL
                    overviewControlFeature.start(context)
                    mutableUiState.update {
                        it.copy(
                            screen = MainScreen.PC_LIST,
                            isBusy = false,
                            errorMessage = null,
                        )
                    }
                } catch (error: Throwable) {
                    runCatching { overviewControlFeature.stop(StopReason.ERROR) }
                    if (runtimeStarted) {
                        runCatching { runtimeCoordinator.stop(StopReason.ERROR) }
                    }
                    activeProduct = null
                    configurator.clear()
                    showConnectionError(error.displayMessage("PC 연결을 시작하지 못했습니다."))
                    if (error is CancellationException) throw error
                }
            }
        }
    }

    /**
     * Synchronous. It returns true only once the configurator has accepted every value and
     * clientPrepared is set. While a product is active or a start is busy it returns false without
     * showing an error. The checks run in order: main endpoint, input endpoint, session id and
     * generation, auth, device name.
     */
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
            // Each endpoint is parsed with its own default port from the companion object.
            GatewayEndpointParser.parse(
                value = mainEndpointText,
                defaultPort = CLIENT_MAIN_DEFAULT_PORT,
            )
        } catch (_: IllegalArgumentException) {
            showClientConnectionError("클라이언트 연결 주소 형식을 확인하세요.")
            return false
        }
        val inputEndpoint = try {
            GatewayEndpointParser.parse(
                value = inputEndpointText,
                defaultPort = CLIENT_INPUT_DEFAULT_PORT,
            )
        } catch (_: IllegalArgumentException) {
            showClientConnectionError("클라이언트 연결 주소 형식을 확인하세요.")
            return false
        }
        val sessionId = clientSessionId.trim()
        val generation = generationText.trim().toIntOrNull()
        val device = deviceName.trim()

        // The session id counts after trimming and must be 8 to 128 characters long. A 3-character
        // id, or a generation of "0", is rejected.
        if (sessionId.length !in 8..128 || generation == null || generation <= 0) {
            showClientConnectionError("클라이언트 세션 ID와 세대 값을 확인하세요.")
            return false
        }
        // connectionAuth is not trimmed, so surrounding spaces count toward the 20 to 8192
        // character limit.
        if (connectionAuth.length !in 20..MAX_CLIENT_CONNECTION_AUTH_LENGTH) {
            showClientConnectionError("개발용 클라이언트 인증값을 확인하세요.")
            return false
        }
        if (device.isEmpty()) {
            showClientConnectionError("장치 이름을 입력하세요.")
            return false
        }

        return try {
            checkNotNull(clientConnectionConfigurator).configure(
                mainEndpoint = mainEndpoint,
                inputEndpoint = inputEndpoint,
                clientSessionId = sessionId,
                generation = generation,
                connectionAuth = connectionAuth,
                deviceName = device,
            )
            clientPrepared = true
            mutableUiState.update { current ->
                current.copy(errorMessage = null)
            }
            true
        } catch (cause: Exception) {
            clientConnectionConfigurator?.clear()
            clientPrepared = false
            showClientConnectionError("클라이언트 연결 설정을 준비하지 못했습니다.")
            false
        }
    }

    /**
     * Consumes one preparation. Success and failure both reset clientPrepared and clear the client
     * configurator, so another start needs a new prepareClientConnection. The configurator is
     * cleared only after the feature has started with it.
     */
    fun startPreparedClient(permission: CapturePermission) {
        if (!clientEnabled) return
        launchProductStart {
            operationMutex.withLock {
                if (!clientPrepared || activeProduct != null) {
                    return@launchProductStart
                }
                var runtimeStarted = false
                try {
                    val launchContext = runtimeCoordinator.start(ProductId.OVERVIEW_CLIENT)
                    runtimeStarted = true
                    activeProduct = ProductId.OVERVIEW_CLIENT
                    overviewClientFeature.start(launchContext, permission)
                    clientPrepared = false
                    clientConnectionConfigurator?.clear()
                    mutableUiState.update { current ->
                        current.copy(
                            screen = MainScreen.CLIENT_ACTIVE,
                            errorMessage = null,
                        )
                    }
                } catch (cause: Throwable) {
                    runCatching { overviewClientFeature.stop(StopReason.ERROR) }
                    if (runtimeStarted) {
                        runCatching { runtimeCoordinator.stop(StopReason.ERROR) }
                    }
                    activeProduct = null
                    clientPrepared = false
                    clientConnectionConfigurator?.clear()
                    showClientConnectionError(cause.displayMessage("Overview Client를 시작하지 못했습니다."))
                    if (cause is CancellationException) throw cause
                }
            }
        }
    }

    /**
     * Non-manual client start with no preparation step. Unlike startPreparedClient, it marks the
     * UI busy while the start runs.
     */
    fun startHouseClient(permission: CapturePermission) {
        if (!clientEnabled || manualConnectionConfiguration) return
        launchProductStart {
            operationMutex.withLock {
                if (activeProduct != null || mutableUiState.value.isBusy) return@withLock
                mutableUiState.update {
                    it.copy(
                        isBusy = true,
                        errorMessage = null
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
                        it.copy(screen = MainScreen.CLIENT_ACTIVE, isBusy = false, errorMessage = null)
                    }
                } catch (failure: Throwable) {
                    runCatching { overviewClientFeature.stop(StopReason.ERROR) }
                    if (runtimeStarted) {
                        runCatching { runtimeCoordinator.stop(StopReason.ERROR) }
                    }
                    activeProduct = null
                    showClientConnectionError(failure.displayMessage("Overview Client를 시작하지 못했습니다."))
                    if (failure is CancellationException) throw failure
                }
            }
        }
    }

    /**
     * Ignored while a product is running. Otherwise it drops any prepared configuration, so a
     * later start needs a new preparation.
     */
    fun onClientCapturePermissionDenied() {
        if (activeProduct != null) return
        clientPrepared = false
        clientConnectionConfigurator?.clear()
        showClientConnectionError("화면 공유 권한이 필요합니다.")
    }

    /**
     * Acts only while control is active. On success the screen switches to CONTROL at once and old
     * errors clear. A RuntimeException keeps the current screen and sets an error. The codec
     * defaults to H264.
     */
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
                it.copy(screen = MainScreen.CONTROL, errorMessage = null, controlSettingError = null)
            }
        } catch (e: RuntimeException) {
            mutableUiState.update { it.copy(errorMessage = "PC 화면을 시작하지 못했습니다.") }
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

    /**
     * The PC id is checked before the request and again inside update, because the selection may
     * move to another PC while the request runs. A setting error for a PC that is no longer
     * selected is then dropped. Success stores null, which clears an earlier setting error for the
     * same PC. For example, with "A" selected, a request for "B" does nothing.
     */
    private fun requestControlSetting(
        pcId: String,
        setting: ControlSetting,
        errorMessage: String,
        request: () -> Unit
    ) {
        if (activeProduct != ProductId.OVERVIEW_CONTROL) return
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

    /**
     * Failures are swallowed: no error is shown and the UI state is not changed.
     */
    fun configureControlPreview(fps: Int) {
        if (activeProduct != ProductId.OVERVIEW_CONTROL) return
        runCatching {
            overviewControlFeature.configurePreview(fps)
        }
    }

    /**
     * Forwarded whether or not control is the active product.
     */
    fun attachSurface(surface: Surface?) {
        overviewControlFeature.attachSurface(surface)
    }

    /**
     * check throws IllegalStateException when control is not active, and runCatching catches it
     * together with any send failure. For a Text input the failure is handed to its receipt, so a
     * caller waiting on that receipt is completed instead of left waiting.
     */
    fun send(input: RemoteInput) {
        runCatching {
            check(activeProduct == ProductId.OVERVIEW_CONTROL)
            overviewControlFeature.send(input)
        }.onFailure { failure ->
            (input as? RemoteInput.Text)?.receipt?.completeExceptionally(failure)
        }
    }

    /**
     * Back works in two steps. From CONTROL it returns to PC_LIST and keeps the session. From any
     * other screen it stops the whole session and goes to APPS.
     */
    fun disconnectControl() {
        if (mutableUiState.value.screen == MainScreen.CONTROL) {
            overviewControlFeature.returnToList()
            mutableUiState.update {
                it.copy(screen = MainScreen.PC_LIST, errorMessage = null, controlSettingError = null)
            }
            return
        }
        stopSession(StopReason.USER, MainScreen.APPS)
    }

    fun disconnectClient() {
        stopSession(StopReason.USER, MainScreen.APPS)
    }

    /**
     * Returns the stop job, so a caller can wait until the session is fully stopped before editing
     * client settings. Returns null when the client is disabled.
     */
    fun prepareClientSettings(): Job? {
        if (!clientEnabled) return null
        return stopSession(StopReason.USER, MainScreen.CLIENT_CONNECTION)
    }

    fun disconnectDesk() {
        stopSession(StopReason.USER, MainScreen.APPS)
    }

    fun onAppBackgrounded() {
        // An active client session and an idle client-connection screen survive backgrounding.
        if (
            activeProduct == ProductId.OVERVIEW_CLIENT &&
            overviewClientFeature.state.value.phase == OverviewClientPhase.ACTIVE
        ) {
            return
        }
        val state = mutableUiState.value
        // An idle connection form is kept as it is, so input typed into it survives backgrounding.
        if (activeProduct == null && state.screen == MainScreen.CLIENT_CONNECTION && !state.isBusy) {
            return
        }
        // The user returns to APPS when logged in, otherwise to LOGIN.
        stopSession(
            reason = StopReason.BACKGROUND,
            destination = if (state.displayName.isBlank()) MainScreen.LOGIN else MainScreen.APPS
        )
    }

    /**
     * The restore job and any start in flight are cancelled before the locked stop, so neither can
     * restore a session after logout. A failing accountSession.logout is ignored, and the state is
     * always reset to baseUiState.
     */
    fun logout() {
        accountRestoreJob?.cancel()
        accountRestoreJob = null
        cancelProductStart()
        scope.launch {
            operationMutex.withLock {
                stopSessionLocked(StopReason.LOGOUT)
                runCatching { accountSession.logout() }
                mutableUiState.value = baseUiState()
            }
        }
    }

    /**
     * Cancelling the in-flight start first means a start waiting for the mutex never runs. A start
     * already running cleans up in its own catch. The returned job resets all three product states
     * and clears busy and error once the lock is held.
     */
    private fun stopSession(reason: StopReason, destination: MainScreen): Job {
        cancelProductStart()
        return scope.launch {
            operationMutex.withLock {
                stopSessionLocked(reason)
                mutableUiState.update {
                    it.copy(
                        screen = destination,
                        control = OverviewControlState(),
                        client = OverviewClientState(),
                        desk = OverDeskState(),
                        isBusy = false,
                        errorMessage = null
                    )
                }
            }
        }
    }

    /**
     * Must be called with operationMutex held. Even with no active product it clears both
     * configurators and clientPrepared. Otherwise it stops the active feature, then the runtime,
     * each inside runCatching, and clears activeProduct last.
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
        activeProduct = null
    }

    /**
     * Worked cases: IDLE or FAILED keep the current screen. CONNECTED stays on CONTROL only if it
     * is already showing with a PC selected, and otherwise goes to PC_LIST. STREAMING always shows
     * CONTROL. The feature's error wins when present; STREAMING clears an old error, and other
     * phases keep it. A setting error survives only for the same PC while on CONTROL.
     */
    private fun onControlStateChanged(control: OverviewControlState) {
        if (activeProduct != ProductId.OVERVIEW_CONTROL) return
        mutableUiState.update { currentForPhase ->
            val screenForPhase = when (control.phase) {
                OverviewControlPhase.IDLE,
                OverviewControlPhase.FAILED,
                -> currentForPhase.screen

                OverviewControlPhase.CONNECTING,
                OverviewControlPhase.RECONNECTING,
                OverviewControlPhase.CONNECTED,
                -> {
                    if (currentForPhase.screen == MainScreen.CONTROL &&
                        control.selectedPcId != null
                    ) {
                        MainScreen.CONTROL
                    } else {
                        MainScreen.PC_LIST
                    }
                }

                OverviewControlPhase.STREAMING -> MainScreen.CONTROL
            }
            val nextError = control.errorMessage
                ?: if (control.phase == OverviewControlPhase.STREAMING) null else currentForPhase.errorMessage
            val preservedControlSettingError = currentForPhase.controlSettingError
                ?.takeIf { it.pcId == control.selectedPcId && screenForPhase == MainScreen.CONTROL }
            currentForPhase.copy(
                screen = screenForPhase,
                control = control,
                errorMessage = nextError,
                controlSettingError = preservedControlSettingError,
            )
        }
        // A FAILED phase schedules one locked teardown. The flag is cleared both on the early
        // return and after the reset.
        if (
            control.phase == OverviewControlPhase.FAILED &&
            activeProduct == ProductId.OVERVIEW_CONTROL &&
            handlingRuntimeFailure.compareAndSet(false, true)
        ) {
            scope.launch {
                operationMutex.withLock {
                    if (activeProduct != ProductId.OVERVIEW_CONTROL) {
                        handlingRuntimeFailure.set(false)
                        return@launch
                    }
                    // The message is read from the failing state before the stop replaces the
                    // control state.
                    val message = control.errorMessage ?: PC_CONNECTION_ENDED
                    stopSessionLocked(StopReason.ERROR)
                    mutableUiState.update {
                        it.copy(
                            screen = if (manualConnectionConfiguration) MainScreen.CONNECTION else MainScreen.APPS,
                            control = OverviewControlState(),
                            isBusy = false,
                            errorMessage = message,
                        )
                    }
                    handlingRuntimeFailure.set(false)
                }
            }
        }
    }

    /**
     * Only ACTIVE forces the CLIENT_ACTIVE screen, and every other phase keeps the current one.
     * The error is replaced only on FAILED, by the status message when there is one.
     */
    private fun onClientStateChanged(client: OverviewClientState) {
        if (activeProduct != ProductId.OVERVIEW_CLIENT) return
        mutableUiState.update { currentForPhase ->
            val screenForPhase = when (client.phase) {
                OverviewClientPhase.IDLE,
                OverviewClientPhase.STARTING,
                OverviewClientPhase.FAILED,
                OverviewClientPhase.STOPPED,
                -> currentForPhase.screen
                OverviewClientPhase.ACTIVE -> MainScreen.CLIENT_ACTIVE
            }
            val nextError = if (client.phase == OverviewClientPhase.FAILED) {
                client.statusMessage ?: currentForPhase.errorMessage
            } else {
                currentForPhase.errorMessage
            }
            currentForPhase.copy(
                screen = screenForPhase,
                client = client,
                errorMessage = nextError,
            )
        }
        // FAILED and STOPPED both end the session. STOPPED counts as a user stop and goes to APPS
        // with no error. FAILED returns to the connection form with the status message or the
        // default message. The finally clears the flag on every exit, including the early return.
        if (
            (
                client.phase == OverviewClientPhase.FAILED ||
                    client.phase == OverviewClientPhase.STOPPED
                ) &&
            activeProduct == ProductId.OVERVIEW_CLIENT &&
            handlingRuntimeFailure.compareAndSet(false, true)
        ) {
            scope.launch {
                operationMutex.withLock {
                    try {
                        if (activeProduct != ProductId.OVERVIEW_CLIENT) {
                            return@launch
                        }
                        val stoppedByUser = client.phase == OverviewClientPhase.STOPPED
                        val message = if (stoppedByUser) null else client.statusMessage ?: CLIENT_CONNECTION_ENDED
                        stopSessionLocked(if (stoppedByUser) StopReason.USER else StopReason.ERROR)
                        mutableUiState.update {
                            it.copy(
                                screen = if (stoppedByUser) MainScreen.APPS else MainScreen.CLIENT_CONNECTION,
                                client = OverviewClientState(),
                                isBusy = false,
                                errorMessage = message,
                            )
                        }
                    } finally {
                        handlingRuntimeFailure.set(false)
                    }
                }
            }
        }
    }

    /**
     * States other than FAILED are copied in together with their errorMessage, which clears the
     * error when it is null. A FAILED state is not copied here, because the teardown below decides
     * what remains.
     */
    private fun onDeskStateChanged(desk: OverDeskState) {
        if (activeProduct != ProductId.OVERDESK_CONTROLLER) return
        if (desk.phase != OverDeskPhase.FAILED) {
            mutableUiState.update { it.copy(desk = desk, errorMessage = desk.errorMessage) }
        }
        if (
            desk.phase == OverDeskPhase.FAILED &&
            handlingRuntimeFailure.compareAndSet(false, true)
        ) {
            scope.launch {
                operationMutex.withLock {
                    try {
                        if (activeProduct != ProductId.OVERDESK_CONTROLLER) {
                            return@launch
                        }
                        stopSessionLocked(StopReason.ERROR)
                        mutableUiState.update {
                            // The failed desk stays on screen only when retry is allowed, the id
                            // is non-blank and DESK is still showing. activeProduct is null by
                            // then, so connectDesk takes its retry branch.
                            val keepForegroundSession = desk.retryAllowed &&
                                desk.deskId.isNotBlank() &&
                                it.screen == MainScreen.DESK
                            it.copy(
                                screen = if (keepForegroundSession) MainScreen.DESK else MainScreen.APPS,
                                desk = if (keepForegroundSession) desk else OverDeskState(),
                                isBusy = false,
                                errorMessage = desk.errorMessage ?: OVERDESK_CONNECTION_ENDED,
                            )
                        }
                    } finally {
                        handlingRuntimeFailure.set(false)
                    }
                }
            }
        }
    }

    /**
     * Reacts only to LeaseLost while a product is active. It shares handlingRuntimeFailure with
     * the feature handlers, so a lease loss during a teardown that is already running is dropped.
     * When it does run, it resets every product state and shows the lease message.
     */
    private fun onRuntimeStateChanged(state: RuntimeState) {
        if (state !is RuntimeState.LeaseLost || activeProduct == null) {
            return
        }
        if (!handlingRuntimeFailure.compareAndSet(false, true)) {
            return
        }
        scope.launch {
            operationMutex.withLock {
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
                        isBusy = false,
                        pendingProduct = null,
                        errorMessage = state.message,
                    )
                }
                handlingRuntimeFailure.set(false)
            }
        }
    }

    /**
     * Used by the control start paths. It returns to the manual connection form, or to APPS
     * outside manual mode, with a fresh control state and busy cleared.
     */
    private fun showConnectionError(message: String) {
        mutableUiState.update {
            it.copy(
                screen = if (manualConnectionConfiguration) MainScreen.CONNECTION else MainScreen.APPS,
                control = OverviewControlState(),
                isBusy = false,
                pendingProduct = null,
                errorMessage = message,
            )
        }
    }

    /**
     * Always lands on the client connection form with a fresh client state, whatever screen was
     * showing.
     */
    private fun showClientConnectionError(message: String) {
        mutableUiState.update {
            it.copy(
                screen = MainScreen.CLIENT_CONNECTION,
                client = OverviewClientState(),
                isBusy = false,
                errorMessage = message,
            )
        }
    }

    /**
     * Runs synchronously, so it cannot take operationMutex. It cancels the start and collector
     * jobs, releases all three features and clears the configurators. requestStop is called only
     * if a product was running when clearing began.
     */
    override fun onCleared() {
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

    /**
     * Fresh state carrying only the login mode and manual flag. Restore, login and logout use it,
     * so they wipe every other field.
     */
    private fun baseUiState(): MainUiState = MainUiState(
        loginRequiresPassword = accountSession.requiresPassword,
        manualConnectionConfiguration = manualConnectionConfiguration,
    )

    /**
     * The job starts lazily, so it is registered before any of its code runs. If another start is
     * already registered, the new job is cancelled before it ever runs, so a second tap is
     * dropped. invokeOnCompletion clears the slot only while it still holds this job, so a newer
     * start is not removed.
     */
    private fun launchProductStart(block: suspend () -> Unit) {
        val job = scope.launch(start = CoroutineStart.LAZY) {
            block()
        }
        // Only one product start may run at a time; a second request is dropped.
        if (!productStartJob.compareAndSet(null, job)) {
            job.cancel()
            return
        }
        job.invokeOnCompletion { _ ->
            productStartJob.compareAndSet(job, null)
        }
        job.start()
    }

    private fun cancelProductStart() {
        // getAndSet empties the slot at once, so a new start can register before the cancelled job
        // has finished.
        productStartJob.getAndSet(null)?.cancel()
    }

    /**
     * Only a RuntimeAuthorizationException marked safeToDisplay with a non-blank message shows its
     * own text. Every other throwable shows the given fallback, so other internal messages never
     * reach the UI.
     */
    private fun Throwable.displayMessage(fallback: String): String =
        if (this is RuntimeAuthorizationException && safeToDisplay) message?.takeIf { it.isNotBlank() } ?: fallback else fallback

    /**
     * The two port constants are the default ports passed to GatewayEndpointParser for the client
     * main and input endpoints. The auth constant is the upper bound of the connectionAuth length
     * check.
     */
    private companion object {
        const val LOGIN_FAILED_MESSAGE = "House 로그인에 실패했습니다."
        const val MAX_CLIENT_CONNECTION_AUTH_LENGTH = 8192
        const val CLIENT_MAIN_DEFAULT_PORT = 18443
        const val CLIENT_INPUT_DEFAULT_PORT = 18446
        const val PC_CONNECTION_ENDED = "PC 연결이 종료되었습니다."
        const val CLIENT_CONNECTION_ENDED = "Overview Client 연결이 종료되었습니다."
        const val OVERDESK_CONNECTION_ENDED = "OverDesk 연결이 종료되었습니다."
    }
}
