/*
 * Bundles the app's shared dependencies: optional connection configurators, the account session,
 * the runtime coordinator, and factory functions that build each feature.
 */
package com.dalratec.overmobile

import com.dalratec.overmobile.client.OverviewClientFeature
import com.dalratec.overmobile.control.OverviewControlFeature
import com.dalratec.overmobile.desk.OverDeskFeature
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import kotlinx.coroutines.flow.StateFlow

/**
 * Features are passed as factory functions rather than instances, both configurators may be null,
 * and the last two fields default to no embedded network.
 */
internal data class AppContainer(
    val connectionConfigurator: ConnectionConfigurator?,
    val clientConnectionConfigurator: ClientConnectionConfigurator?,
    val accountSession: AppAccountSession,
    val manualConnectionConfiguration: Boolean,
    val runtimeCoordinator: RuntimeCoordinator,
    val createOverviewControlFeature: () -> OverviewControlFeature,
    val createOverviewClientFeature: () -> OverviewClientFeature,
    val createOverDeskFeature: () -> OverDeskFeature,
    val embeddedNetwork: Boolean = false,
    val networkLogin: StateFlow<String?>? = null,
)
