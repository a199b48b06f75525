/*
 * Bundles the actions the UI can raise into one immutable value of function-typed properties. Each
 * property defaults to a lambda that ignores its arguments and does nothing, so a caller supplies
 * only the handlers it needs and the rest stay inert. What each action does depends on the lambdas
 * passed in.
 */
package com.dalratec.overmobile.ui

import android.view.Surface
import com.dalratec.overmobile.control.ControlVideoSettings
import com.dalratec.overmobile.control.PcInputBackend
import com.dalratec.overmobile.control.RemoteInput
import com.dalratec.overmobile.control.VideoCodec
import com.dalratec.overmobile.desk.DeskInput

/**
 * As a data class, copy can swap one handler and keep the others. Equality compares the function
 * objects held, so two instances built with fresh lambdas are not equal.
 */
internal data class OvermobileActions(
    val onLogin: (String, String) -> Unit = { _, _ -> },
    val onOpenOverviewControl: () -> Unit = {},
    val onOpenOverviewClient: () -> Unit = {},
    val onOpenOverDesk: () -> Unit = {},
    val onConnectDesk: (String) -> Unit = {},
    val onAttachDeskSurface: (Surface?) -> Unit = {},
    val onDeskInput: (DeskInput) -> Unit = {},
    val onConnect: (String, String, String, String, String) -> Unit = { _, _, _, _, _ -> },
    val onSelectPc: (String, VideoCodec) -> Unit = { _, _ -> },
    val onAttachSurface: (Surface?) -> Unit = {},
    val onInput: (RemoteInput) -> Unit = {},
    val onControlVideo: (String, ControlVideoSettings) -> Unit = { _, _ -> },
    val onControlBackend: (String, PcInputBackend) -> Unit = { _, _ -> },
    val onControlPreview: (Int) -> Unit = {},
    val onStartClient: (OverviewClientConnectionRequest) -> Unit = {},
    val onStartHouseClient: () -> Unit = {},
    val onContinueClientSetup: (Boolean) -> Unit = {},
    val onOpenClientAppSettings: () -> Unit = {},
    val onRefreshClientSetup: () -> Unit = {},
    val onSelectKeyboard: () -> Unit = {},
    val onDisconnect: () -> Unit = {},
    val onLogout: () -> Unit = {},
    val onOpenPrivacyPolicy: () -> Unit = {},
)
