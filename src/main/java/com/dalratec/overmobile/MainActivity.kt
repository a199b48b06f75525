/*
 * Hosts the Compose UI and connects its actions to MainViewModel, putting system consent steps in
 * front of the actions that need them. Actions that use the embedded network pass through a VPN
 * disclosure dialog and then VpnService consent. Screen capture waits on the MediaProjection
 * consent screen, and input setup walks the user through accessibility, keyboard and app-details
 * settings screens. Fields record which request is in flight and survive recreation through saved
 * instance state. After a settings screen closes, the result callback, onResume and window focus
 * each call resumeClientInputSetup, which decides whether to open the next step. Debuggable builds
 * can also start a client connection from a JSON file in private storage.
 */
package com.dalratec.overmobile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.compose.runtime.collectAsState
import com.dalratec.overmobile.client.capturePermission
import com.dalratec.overmobile.runtime.SensitivePermission
import com.dalratec.overmobile.runtime.SensitivePermissionConsent
import com.dalratec.overmobile.ui.ClientInputSetupState
import com.dalratec.overmobile.ui.ClientInputSetupStep
import com.dalratec.overmobile.ui.OvermobileActions
import com.dalratec.overmobile.ui.OvermobileApp
import com.dalratec.overmobile.ui.OvermobileTheme
import com.dalratec.overmobile.ui.OverviewClientConnectionRequest
import com.dalratec.overmobile.ui.VpnDisclosureDialog
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * Resolved on every access; the application object must implement HasAppContainer or the cast
     * throws ClassCastException.
     */
    private val container get() = (application as HasAppContainer).appContainer

    /**
     * True from the capture consent launch until its result arrives. While set, it blocks settings
     * changes and keeps onStop from reporting backgrounding. If the activity finishes while it is
     * still set, a denial is reported.
     */
    private var capturePermissionRequestInFlight = false
    /**
     * The action waiting on VPN consent. While non-null, a second consent launch is refused and
     * onStop does not report backgrounding.
     */
    private var networkPermissionAction: (() -> Unit)? = null
    /**
     * Decides whether a granted capture goes to startHouseClient or to startPreparedClient.
     */
    private var houseClientCaptureRequest = false
    /**
     * The settings step whose screen was launched and should resume automatically;
     * clientSettingsReturned is set once that screen's result comes back. A step resumes only when
     * both are set and the activity is resumed with window focus.
     */
    private var clientSettingsStep: ClientInputSetupStep? = null
    private var clientSettingsReturned = false
    /**
     * At most one settings job runs at a time; an active job rejects new settings requests.
     */
    private var clientSettingsJob: Job? = null
    private val permissionConsent by lazy { SensitivePermissionConsent.forAndroid(this) }
    /**
     * The gate holds the pending permission and its action, and pendingDisclosure mirrors the
     * gate's pending permission as Compose state so the dialog recomposes.
     */
    private val disclosureGate by lazy { PermissionDisclosureGate(permissionConsent) }
    private var pendingDisclosure by mutableStateOf<SensitivePermission?>(null)
    /**
     * A snapshot from readClientInputSetupState, re-read on most lifecycle and settings events
     * because the user changes these settings outside the app.
     */
    private var clientInputSetup by mutableStateOf(ClientInputSetupState())

    private val clientSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The settings result code is ignored; a return counts only when a tracked step was
            // pending, so app-details and picker launches (which set no step) never auto-resume.
            clientSettingsReturned = clientSettingsStep != null
            resumeClientInputSetup()
        }

    private val networkPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val action = networkPermissionAction
            // Cleared before invoking so that the action, or a later request, can start a new VPN
            // consent.
            networkPermissionAction = null
            if (result.resultCode == Activity.RESULT_OK) {
                action?.invoke()
            } else {
                Toast.makeText(
                    this,
                    "공용 연결을 사용하려면 VPN 허용이 필요합니다.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }

    private val mainViewModel: MainViewModel by viewModels {
        MainViewModelFactory(container)
    }

    /**
     * Any result other than RESULT_OK with data, including a null intent, is reported as a denial.
     * The house flag is reset after either branch so the next request starts from the client path.
     */
    private val capturePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            capturePermissionRequestInFlight = false
            val data = result.data
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                val permission = capturePermission(result.resultCode, data)
                if (houseClientCaptureRequest) {
                    mainViewModel.startHouseClient(permission)
                } else {
                    mainViewModel.startPreparedClient(permission)
                }
            } else {
                mainViewModel.onClientCapturePermissionDenied()
            }
            houseClientCaptureRequest = false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the in-flight flags. A missing bundle yields false for each, so a fresh start
        // has nothing pending.
        capturePermissionRequestInFlight =
            savedInstanceState?.getBoolean(STATE_CAPTURE_PERMISSION_PENDING) == true
        houseClientCaptureRequest = savedInstanceState?.getBoolean(STATE_HOUSE_CLIENT_CAPTURE) == true
        // The step is stored by enum name; a name with no matching entry restores as null, which
        // drops the pending step.
        clientSettingsStep = savedInstanceState
            ?.getString(STATE_CLIENT_SETTINGS_STEP)
            ?.let { name -> ClientInputSetupStep.entries.firstOrNull { it.name == name } }
        clientSettingsReturned = savedInstanceState?.getBoolean(STATE_CLIENT_SETTINGS_RETURNED) == true
        refreshClientInputSetup()
        enableEdgeToEdge()
        // Keep the window and all of its descendants out of autofill.
        window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        setContent {
            val uiState by mainViewModel.uiState.collectAsStateWithLifecycle()
            // With no networkLogin flow in the container, no dialog is shown. shownNetworkLogin is
            // held with remember, so each distinct login URI is offered once per composition.
            // Opening, closing or dismissing the dialog marks that URI as shown, and a different
            // URI brings the dialog back.
            val networkLogin = container.networkLogin?.collectAsState()?.value
            var shownNetworkLogin by remember { mutableStateOf<String?>(null) }
            networkLogin
                ?.takeIf { it != shownNetworkLogin }
                ?.let { loginUri ->
                    AlertDialog(
                        onDismissRequest = { shownNetworkLogin = loginUri },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    shownNetworkLogin = loginUri
                                    try {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(loginUri)))
                                    } catch (_: ActivityNotFoundException) {
                                        Toast.makeText(this, "공용 로그인 페이지를 열 웹 브라우저가 없습니다.", Toast.LENGTH_LONG).show()
                                    } catch (_: SecurityException) {
                                        Toast.makeText(this, "공용 로그인 페이지를 열 수 없습니다.", Toast.LENGTH_LONG).show()
                                    }
                                },
                            ) { Text("열기") }
                        },
                        dismissButton = {
                            TextButton(onClick = { shownNetworkLogin = loginUri }) { Text("닫기") }
                        },
                        title = { Text("공용 로그인") },
                        text = { Text("공용 설정을 완료하려면 이 페이지를 열어야 합니다.") },
                    )
                }
            // OvermobileActions takes its lambdas by position, so this order must match its
            // constructor. The three entry actions that may need the embedded network are wrapped
            // in withNetworkPermission.
            OvermobileApp(
                state = uiState,
                actions = OvermobileActions(
                    mainViewModel::login,
                    { withNetworkPermission(mainViewModel::openOverviewControl) },
                    { withNetworkPermission(mainViewModel::openOverviewClient) },
                    { withNetworkPermission(mainViewModel::openOverDesk) },
                    mainViewModel::connectDesk,
                    mainViewModel::attachDeskSurface,
                    mainViewModel::sendDesk,
                    mainViewModel::connectControl,
                    { pcId, codec ->
                        val decorView = window.decorView
                        // Before layout the decor view can report zero, so each size is clamped to
                        // at least 1. For example, a 0×0 view is sent as 1×1.
                        mainViewModel.selectPc(
                            pcId,
                            decorView.width.coerceAtLeast(1),
                            decorView.height.coerceAtLeast(1),
                            codec,
                        )
                    },
                    mainViewModel::attachSurface,
                    mainViewModel::send,
                    mainViewModel::configureControlVideo,
                    mainViewModel::selectControlInput,
                    mainViewModel::configureControlPreview,
                    ::requestClientCapture,
                    ::requestHouseClientCapture,
                    ::beginClientInputSetup,
                    ::openClientAppSettings,
                    { refreshClientInputSetup() },
                    ::selectRemoteKeyboard,
                    {
                        // The screen is read from the uiState captured at this composition. DESK
                        // disconnects the desk, the two client screens disconnect the client, and
                        // every other screen disconnects control.
                        when (uiState.screen) {
                            MainScreen.DESK -> mainViewModel.disconnectDesk()
                            MainScreen.CLIENT_CONNECTION,
                            MainScreen.CLIENT_ACTIVE -> mainViewModel.disconnectClient()
                            else -> mainViewModel.disconnectControl()
                        }
                    },
                    mainViewModel::logout,
                    ::openPrivacyPolicy,
                ),
                clientSetup = clientInputSetup,
            )
            // A dialog is drawn only for a pending VPN disclosure.
            pendingDisclosure
                ?.takeIf { it == SensitivePermission.VPN }
                ?.let { permission ->
                    OvermobileTheme(darkTheme = false) {
                        VpnDisclosureDialog(
                            onAccept = {
                                pendingDisclosure = null
                                if (!disclosureGate.accept()) {
                                    // accept returns false when the consent could not be stored;
                                    // in that case a toast asks the user to try again. The setup
                                    // state is re-read afterwards either way.
                                    Toast.makeText(
                                        this,
                                        "동의를 저장하지 못했습니다. 다시 시도해 주세요.",
                                        Toast.LENGTH_LONG,
                                    ).show()
                                }
                                refreshClientInputSetup()
                            },
                            onDismiss = ::dismissDisclosure,
                            onOpenPrivacyPolicy = ::openPrivacyPolicy,
                        )
                    }
                }
        }
        // Runs after setContent, so the view model's state changes show on the new screen.
        consumeStandaloneClientBootstrap(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent, whose action the bootstrap then clears.
        setIntent(intent)
        consumeStandaloneClientBootstrap(intent)
    }

    override fun onResume() {
        super.onResume()
        // Resuming needs both the RESUMED state and window focus. Either event may arrive last
        // after a settings screen closes, so both onResume and focus gain try to resume.
        resumeClientInputSetup()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            resumeClientInputSetup()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(
            STATE_CAPTURE_PERMISSION_PENDING,
            capturePermissionRequestInFlight,
        )
        outState.putBoolean(STATE_HOUSE_CLIENT_CAPTURE, houseClientCaptureRequest)
        outState.putString(STATE_CLIENT_SETTINGS_STEP, clientSettingsStep?.name)
        outState.putBoolean(STATE_CLIENT_SETTINGS_RETURNED, clientSettingsReturned)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Only when the activity is finishing; across a configuration change the flag is restored
        // and the pending result still reaches the new instance.
        if (isFinishing && capturePermissionRequestInFlight) {
            mainViewModel.onClientCapturePermissionDenied()
        }
        super.onDestroy()
    }

    override fun onStop() {
        // Consent dialogs from the system stop this activity too. For that reason backgrounding is
        // not reported while capture or VPN consent is pending, or during a configuration change.
        dismissDisclosure()
        if (!isChangingConfigurations && !capturePermissionRequestInFlight && networkPermissionAction == null) {
            mainViewModel.onAppBackgrounded()
        }
        super.onStop()
    }

    private fun withNetworkPermission(action: () -> Unit) {
        // Without the embedded network, no disclosure or VPN consent is needed and the action runs
        // at once.
        if (!container.embeddedNetwork) {
            action()
            return
        }
        requestDisclosure(SensitivePermission.VPN) { requestNetworkPermission(action) }
    }

    private fun requestNetworkPermission(action: () -> Unit) {
        // prepare returns null when VPN consent is already granted. Otherwise the consent screen
        // is launched, but only if none is already waiting; a request made while one is pending is
        // dropped.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            action()
        } else if (networkPermissionAction == null) {
            networkPermissionAction = action
            networkPermissionLauncher.launch(intent)
        }
    }

    private fun requestClientCapture(request: OverviewClientConnectionRequest) {
        val canCapture = mainViewModel.prepareClientConnection(
            request.mainEndpoint,
            request.inputEndpoint,
            request.clientSessionId,
            request.generation,
            request.connectionAuth,
            request.deviceName,
        )
        // When the view model refuses the connection, no capture consent is requested.
        if (!canCapture) {
            return
        }
        // Marks this request as a client capture and sets the in-flight flag before launching, so
        // the result callback and onStop see a consistent state.
        houseClientCaptureRequest = false
        capturePermissionRequestInFlight = true
        capturePermissionLauncher.launch(
            getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent(),
        )
    }

    private fun requestHouseClientCapture() {
        // Skips the prepare step; the flag sends a granted capture to startHouseClient.
        houseClientCaptureRequest = true
        capturePermissionRequestInFlight = true
        capturePermissionLauncher.launch(
            getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent(),
        )
    }

    private fun refreshClientInputSetup(): ClientInputSetupState {
        clientInputSetup = readClientInputSetupState(this)
        return clientInputSetup
    }

    private fun resumeClientInputSetup() {
        val latest = refreshClientInputSetup()
        // Any unmet condition returns without clearing the step, so a later onResume or focus
        // event can try again.
        if (!clientSettingsReturned ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            !window.decorView.hasWindowFocus()
        ) {
            return
        }
        val returnedStep = clientSettingsStep
        // Cleared before the checks below, so a returned step is acted on at most once, even when
        // setup does not continue.
        clientSettingsStep = null
        clientSettingsReturned = false
        // Continues only on the client connection screen, and only when the refreshed state
        // reports a next step after the one that returned.
        if (mainViewModel.uiState.value.screen != MainScreen.CLIENT_CONNECTION ||
            returnedStep == null ||
            latest.nextStepAfterReturn(returnedStep) == null
        ) {
            return
        }
        continueClientSetup()
    }

    private fun beginClientInputSetup(acceptAccessibilityDisclosure: Boolean) {
        // The busy check repeats the one in changeClientSettings so that no consent is stored
        // while a request is busy.
        val busy = capturePermissionRequestInFlight || mainViewModel.uiState.value.isBusy
        if (busy || clientSettingsJob?.isActive == true) {
            return
        }
        // Short-circuits in order: no disclosure to accept, then consent already on record, then a
        // successful store. Only a failed store stops setup.
        val canContinue = !acceptAccessibilityDisclosure ||
            permissionConsent.isAccepted(SensitivePermission.ACCESSIBILITY) ||
            permissionConsent.accept(SensitivePermission.ACCESSIBILITY)
        if (!canContinue) {
            Toast.makeText(
                this,
                "동의를 저장하지 못했습니다. 다시 시도해 주세요.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        continueClientSetup()
    }

    private fun continueClientSetup() {
        val setup = refreshClientInputSetup()
        // Nothing opens until there is a next step and the accessibility disclosure has been
        // accepted.
        if (setup.nextStep == null || !setup.accessibilityDisclosureAccepted) {
            return
        }
        // The step is chosen inside the job, after the view model's suspension finishes, from
        // freshly read state.
        changeClientSettings { continueClientSettingsStep() }
    }

    private fun continueClientSettingsStep() {
        val setup = refreshClientInputSetup()
        if (!setup.accessibilityDisclosureAccepted) {
            return
        }
        when (val next = setup.nextStep) {
            // The accessibility and keyboard-enable steps record the step before launching, so the
            // settings result can resume setup at the following step.
            ClientInputSetupStep.ACCESSIBILITY -> {
                clientSettingsStep = next
                clientSettingsReturned = false
                clientSettingsLauncher.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            ClientInputSetupStep.ENABLE_KEYBOARD -> {
                clientSettingsStep = next
                clientSettingsReturned = false
                clientSettingsLauncher.launch(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
            }
            ClientInputSetupStep.SELECT_KEYBOARD -> {
                // Opening the picker does not guarantee a result or return callback.
                // Keep this as a manual final action instead of auto-resuming setup.
                clientSettingsStep = null
                clientSettingsReturned = false
                getSystemService(InputMethodManager::class.java)!!.showInputMethodPicker()
            }
            // No step remains, so any leftover tracking is cleared.
            null -> {
                clientSettingsStep = null
                clientSettingsReturned = false
            }
        }
    }

    private fun openClientAppSettings() {
        // No step is recorded, so returning from app details refreshes the state but never
        // advances setup automatically.
        changeClientSettings {
            clientSettingsStep = null
            clientSettingsReturned = false
            clientSettingsLauncher.launch(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                ),
            )
        }
    }

    private fun selectRemoteKeyboard() {
        // The picker is of no use until the keyboard is enabled, so the ordinary setup sequence
        // runs instead.
        if (!refreshClientInputSetup().keyboardEnabled) {
            continueClientSetup()
            return
        }
        changeClientSettings {
            clientSettingsStep = null
            clientSettingsReturned = false
            getSystemService(InputMethodManager::class.java)!!.showInputMethodPicker()
        }
    }

    /**
     * Refused while busy or while another settings job is active.
     */
    private fun changeClientSettings(openSettings: () -> Unit) {
        val busy = capturePermissionRequestInFlight || mainViewModel.uiState.value.isBusy
        if (busy || clientSettingsJob?.isActive == true) {
            return
        }
        clientSettingsJob = lifecycleScope.launch {
            // A null result from prepareClientSettings abandons the request. Otherwise the
            // returned job is joined before anything opens, so the settings screen appears only
            // after the view model has finished its preparation.
            val suspension = mainViewModel.prepareClientSettings() ?: return@launch
            suspension.join()
            try {
                openSettings()
            } catch (_: ActivityNotFoundException) {
                // The step flags are set inside openSettings before the launch, so a failed launch
                // must clear them here.
                showClientSettingsError()
            } catch (_: SecurityException) {
                showClientSettingsError()
            }
        }
    }

    private fun showClientSettingsError() {
        clientSettingsStep = null
        clientSettingsReturned = false
        Toast.makeText(
            this,
            "설정 화면을 열 수 없습니다. 휴대폰 설정에서 안내된 항목을 확인해 주세요.",
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * pendingDisclosure is copied from the gate after the request, so a dialog shows only if the
     * gate left a permission pending.
     */
    private fun requestDisclosure(permission: SensitivePermission, action: () -> Unit) {
        disclosureGate.request(permission, action)
        pendingDisclosure = disclosureGate.pendingPermission
    }

    private fun dismissDisclosure() {
        disclosureGate.dismiss()
        pendingDisclosure = null
    }

    private fun openPrivacyPolicy() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "개인정보처리방침을 열 웹 브라우저가 없습니다.", Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            Toast.makeText(this, "개인정보처리방침을 열 수 없습니다.", Toast.LENGTH_LONG).show()
        }
    }

    private fun consumeStandaloneClientBootstrap(launchIntent: Intent) {
        // Runs only in debuggable builds and only for the standalone start action.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0 ||
            launchIntent.action != ACTION_START_STANDALONE_CLIENT
        ) {
            return
        }
        // Clearing the action keeps a later delivery of the same intent from running the bootstrap
        // again.
        launchIntent.action = null
        val bootstrapFile = File(filesDir, STANDALONE_BOOTSTRAP_FILE)
        val request = try {
            val envelope = JSONObject(bootstrapFile.readText(Charsets.UTF_8))
            // A schema mismatch throws IllegalArgumentException, which the catch below handles
            // like a missing file or field.
            require(envelope.getString("schema") == "overview.mobile-debug/v1")
            val client = envelope.getJSONObject("overview_client")
            OverviewClientConnectionRequest(
                mainEndpoint = client.getString("main_endpoint"),
                inputEndpoint = client.getString("input_endpoint"),
                clientSessionId = client.getString("client_session_id"),
                generation = client.getInt("generation").toString(),
                connectionAuth = client.getString("connection_auth"),
                deviceName = client.getString("device_name"),
            )
        } catch (_: Exception) {
            Toast.makeText(this, "독립 실행 테스트 설정을 읽지 못했습니다.", Toast.LENGTH_LONG).show()
            return
        } finally {
            // The file is deleted whether parsing succeeded or failed, so each bootstrap file is
            // used at most once.
            bootstrapFile.delete()
        }
        // A blank display name gets a placeholder login first. The client screen then opens and
        // capture is requested directly, without going through withNetworkPermission.
        if (mainViewModel.uiState.value.displayName.isBlank()) {
            mainViewModel.login("Standalone tester")
        }
        mainViewModel.openOverviewClient()
        requestClientCapture(request)
    }

    private class MainViewModelFactory(
        private val container: AppContainer,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any class that MainViewModel cannot be assigned to fails with
            // IllegalArgumentException.
            require(modelClass.isAssignableFrom(MainViewModel::class.java))
            // Each creation asks the container for new feature instances while sharing its other
            // collaborators.
            return MainViewModel(
                container.runtimeCoordinator,
                container.createOverviewControlFeature(),
                container.createOverviewClientFeature(),
                container.createOverDeskFeature(),
                container.connectionConfigurator,
                container.clientConnectionConfigurator,
                container.accountSession,
                container.manualConnectionConfiguration,
            ) as T
        }
    }

    /**
     * The state keys must match between onSaveInstanceState and onCreate, or the restored flags
     * fall back to false and null.
     */
    private companion object {
        const val STATE_CAPTURE_PERMISSION_PENDING = "capturePermissionPending"
        const val STATE_HOUSE_CLIENT_CAPTURE = "houseClientCapture"
        const val STATE_CLIENT_SETTINGS_STEP = "clientSettingsStep"
        const val STATE_CLIENT_SETTINGS_RETURNED = "clientSettingsReturned"
        const val PRIVACY_POLICY_URL = "https://www.privacy-host.example/legal/privacy/"
        const val STANDALONE_BOOTSTRAP_FILE = "standalone-mobile-debug.json"
        const val ACTION_START_STANDALONE_CLIENT =
            "com.dalratec.overmobile.debug.START_STANDALONE_CLIENT"
    }
}
