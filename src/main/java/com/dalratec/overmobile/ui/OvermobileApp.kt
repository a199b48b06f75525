/*
 * Top-level composable that picks one screen from state.screen and wires each screen's callbacks
 * to the matching OvermobileActions handler. It keeps two pieces of local state: the overview
 * preferences, shared by the PC list and control screens, and a map of remote text drafts keyed by
 * PC. The theme is forced dark on the control screen and on a connected desk session, and
 * otherwise follows the system. System back calls onDisconnect on every screen except login and
 * apps.
 */
package com.dalratec.overmobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalratec.overmobile.MainScreen
import com.dalratec.overmobile.MainUiState
import com.dalratec.overmobile.desk.OverDeskPhase

@Composable
internal fun OvermobileApp(
    state: MainUiState,
    actions: OvermobileActions,
    clientSetup: ClientInputSetupState = ClientInputSetupState(),
) {
    // The same preferences object goes to PcListScreen as settings and to ControlScreen as
    // preferences.
    val preferences = rememberOverviewPreferences()
    // The remember key is only a boolean, so the map survives moving between PC_LIST and CONTROL.
    // Any other screen flips the key to false and drops the map, so entering either screen again
    // starts with no drafts.
    val textDrafts = remember(
        state.screen == MainScreen.PC_LIST || state.screen == MainScreen.CONTROL,
    ) {
        mutableMapOf<String, RemoteTextDraft>()
    }
    // Example: DESK in phase CONNECTED is dark even under a light system theme. DESK in any other
    // phase, like every other screen except CONTROL, follows isSystemInDarkTheme().
    val darkTheme = state.screen == MainScreen.CONTROL ||
        (state.screen == MainScreen.DESK && state.desk.phase == OverDeskPhase.CONNECTED) ||
        isSystemInDarkTheme()
    OvermobileTheme(darkTheme = darkTheme) {
        // The handler is disabled on LOGIN and APPS, so back there goes to whatever handler comes
        // next. On every other screen back disconnects instead.
        BackHandler(
            enabled = state.screen != MainScreen.LOGIN && state.screen != MainScreen.APPS,
            onBack = actions.onDisconnect,
        )
        when (state.screen) {
            MainScreen.LOGIN -> LoginScreen(
                errorMessage = state.errorMessage,
                isBusy = state.isBusy,
                requiresPassword = state.loginRequiresPassword,
                onOpenPrivacyPolicy = actions.onOpenPrivacyPolicy,
                onLogin = actions.onLogin,
            )

            // pendingProduct is passed only while isBusy is true, so the screen stops showing a
            // pending product as soon as the busy flag clears, even if state still holds one.
            MainScreen.APPS -> ProductScreen(
                displayName = state.displayName,
                manualConnectionConfiguration = state.manualConnectionConfiguration,
                isBusy = state.isBusy,
                errorMessage = state.errorMessage,
                onOpenOverviewControl = actions.onOpenOverviewControl,
                onOpenOverviewClient = actions.onOpenOverviewClient,
                onOpenOverDesk = actions.onOpenOverDesk,
                onLogout = actions.onLogout,
                onOpenPrivacyPolicy = actions.onOpenPrivacyPolicy,
                pendingProduct = if (state.isBusy) state.pendingProduct else null,
            )

            MainScreen.CONNECTION -> ConnectionScreen(
                isBusy = state.isBusy,
                errorMessage = state.errorMessage,
                onConnect = actions.onConnect,
                onBack = actions.onDisconnect,
            )

            MainScreen.PC_LIST -> PcListScreen(
                state = state.control,
                errorMessage = state.errorMessage,
                onSelectPc = actions.onSelectPc,
                onDisconnect = actions.onDisconnect,
                settings = preferences,
                onControlPreview = actions.onControlPreview,
            )

            MainScreen.CONTROL -> ControlScreen(
                control = state.control,
                onAttachSurface = actions.onAttachSurface,
                onInput = actions.onInput,
                onDisconnect = actions.onDisconnect,
                preferences = preferences,
                onVideoSettings = actions.onControlVideo,
                onInputBackend = actions.onControlBackend,
                settingError = state.controlSettingError,
                textDraft = textDrafts.getOrPut(state.control.selectedPcId.orEmpty()) {
                    // A draft is created the first time a PC is shown and reused after that. A
                    // null selectedPcId maps to the empty-string key, so every state without a
                    // selection shares one draft.
                    RemoteTextDraft()
                },
            )

            MainScreen.CLIENT_CONNECTION -> {
                // This flag picks between the manual screen, which starts through onStartClient,
                // and the house screen, which starts through onStartHouseClient. Both get the same
                // setup state and the same setup callbacks.
                if (state.manualConnectionConfiguration) {
                    ClientConnectionScreen(
                        isBusy = state.isBusy,
                        errorMessage = state.errorMessage,
                        onStart = actions.onStartClient,
                        setup = clientSetup,
                        onContinueSetup = actions.onContinueClientSetup,
                        onOpenPrivacyPolicy = actions.onOpenPrivacyPolicy,
                        onOpenAppSettings = actions.onOpenClientAppSettings,
                        onRefreshSetup = actions.onRefreshClientSetup,
                        onSelectKeyboard = actions.onSelectKeyboard,
                        onBack = actions.onDisconnect,
                    )
                } else {
                    HouseClientConnectionScreen(
                        isBusy = state.isBusy,
                        errorMessage = state.errorMessage,
                        onStart = actions.onStartHouseClient,
                        setup = clientSetup,
                        onContinueSetup = actions.onContinueClientSetup,
                        onOpenPrivacyPolicy = actions.onOpenPrivacyPolicy,
                        onOpenAppSettings = actions.onOpenClientAppSettings,
                        onRefreshSetup = actions.onRefreshClientSetup,
                        onSelectKeyboard = actions.onSelectKeyboard,
                        onBack = actions.onDisconnect,
                    )
                }
            }

            MainScreen.CLIENT_ACTIVE -> ClientActiveScreen(
                client = state.client,
                setup = clientSetup,
                onContinueSetup = actions.onContinueClientSetup,
                onOpenPrivacyPolicy = actions.onOpenPrivacyPolicy,
                onOpenAppSettings = actions.onOpenClientAppSettings,
                onRefreshSetup = actions.onRefreshClientSetup,
                onDisconnect = actions.onDisconnect,
                onSelectKeyboard = actions.onSelectKeyboard,
            )

            // A top-level error message takes precedence, and the desk's own errorMessage shows
            // only when state.errorMessage is null. isBusy is passed on as starting.
            MainScreen.DESK -> OverDeskScreen(
                desk = state.desk.copy(
                    errorMessage = state.errorMessage ?: state.desk.errorMessage,
                ),
                onConnect = actions.onConnectDesk,
                onAttachSurface = actions.onAttachDeskSurface,
                onInput = actions.onDeskInput,
                onDisconnect = actions.onDisconnect,
                starting = state.isBusy,
            )
        }
    }
}
