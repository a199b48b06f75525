/*
 * Holds one immutable snapshot of the main UI: the screen, the control, client and desk substates,
 * the busy flag and the pending errors.
 */
package com.dalratec.overmobile

import com.dalratec.overmobile.client.OverviewClientState
import com.dalratec.overmobile.control.OverviewControlState
import com.dalratec.overmobile.desk.OverDeskState
import com.dalratec.overmobile.runtime.ProductId

/**
 * The defaults describe a fresh start: the LOGIN screen, not busy, no pending product, no errors,
 * and manual connection configuration switched on.
 */
internal data class MainUiState(
    val screen: MainScreen = MainScreen.LOGIN,
    val displayName: String = "",
    val control: OverviewControlState = OverviewControlState(),
    val client: OverviewClientState = OverviewClientState(),
    val desk: OverDeskState = OverDeskState(),
    val isBusy: Boolean = false,
    val pendingProduct: ProductId? = null,
    val errorMessage: String? = null,
    val controlSettingError: ControlSettingError? = null,
    val loginRequiresPassword: Boolean = false,
    val manualConnectionConfiguration: Boolean = true,
)
