/*
 * Builds the release app's object graph and hands it to AppContainer. One OkHttp client and one
 * House transport sit beneath a single session manager, which the signaling, desk, runtime and
 * shared-network APIs all consult. The signaling clients feed a product grant provider, and that
 * provider feeds the runtime authorizer behind RuntimeCoordinator. One shared flow carries the
 * login that the shared-network driver asks for to the container's networkLogin.
 */
package com.dalratec.overmobile.release

import android.app.Application

import com.dalratec.overmobile.AppContainer
import com.dalratec.overmobile.HasAppContainer
import com.dalratec.overmobile.client.OverviewClientFeatureImpl
import com.dalratec.overmobile.control.OverviewControlFeatureImpl
import com.dalratec.overmobile.desk.OverDeskFeatureImpl
import com.dalratec.overmobile.release.house.AndroidHouseInstallationProvider
import com.dalratec.overmobile.release.house.AndroidSharedNetworkDriver
import com.dalratec.overmobile.release.house.AndroidSharedNetworkIdentity
import com.dalratec.overmobile.release.house.HouseAppAccountSession
import com.dalratec.overmobile.release.house.HouseAuthApi
import com.dalratec.overmobile.release.house.HouseContractParser
import com.dalratec.overmobile.release.house.HouseDeskSignalingApi
import com.dalratec.overmobile.release.house.HouseDeskSignalingClient
import com.dalratec.overmobile.release.house.HouseNetworkRuntimeGrantProvider
import com.dalratec.overmobile.release.house.HouseOverviewClientSignalingClient
import com.dalratec.overmobile.release.house.HouseProductGrantProvider
import com.dalratec.overmobile.release.house.HouseRuntimeApi
import com.dalratec.overmobile.release.house.HouseRuntimeAuthorizer
import com.dalratec.overmobile.release.house.HouseSessionException
import com.dalratec.overmobile.release.house.HouseSessionManager
import com.dalratec.overmobile.release.house.HouseSharedNetworkApi
import com.dalratec.overmobile.release.house.HouseSignalingApi
import com.dalratec.overmobile.release.house.OkHttpHouseSignalingConnector
import com.dalratec.overmobile.release.house.OkHttpHouseTransport
import com.dalratec.overmobile.release.house.createAndroidHouseDeskIdentityStore
import com.dalratec.overmobile.release.house.createAndroidHouseRuntimeRecoveryStore
import com.dalratec.overmobile.release.house.createAndroidHouseSessionStore
import com.dalratec.overmobile.runtime.RuntimeCoordinator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.OkHttpClient

/**
 * Exposes the container through HasAppContainer, with the Application itself as the Android
 * context for every store and driver.
 */
internal class ReleaseOvermobileApplication : Application(), HasAppContainer {
    /**
     * Kotlin's default lazy is synchronized, so the graph is built once, on the first read, and
     * concurrent first reads get the same instance; no Android store is created before that read.
     */
    override val appContainer: AppContainer by lazy {
        // The transport and all three signaling connectors share this one client, and so its
        // connection pool and threads.
        val okHttpClient = OkHttpClient()
        // Auth, the signaling API, the client controller and the runtime API share this parser;
        // only the manager controller gets its own.
        val contractParser = HouseContractParser()
        // The installation is read once here; its deviceName goes to the product grant provider.
        val installation = AndroidHouseInstallationProvider(this).current()
        // The JVM system property overmobile.house.origin points the app at another House (one on
        // this machine); the release origin is the default.
        val transport = OkHttpHouseTransport(
            origin = System.getProperty("overmobile.house.origin", "https://api.example"),
            client = okHttpClient
        )
        // The only session manager in the graph, so signing in or out is seen by every API that
        // takes it and by the account session.
        val authClient = HouseSessionManager(
            auth = HouseAuthApi(transport, contractParser),
            store = createAndroidHouseSessionStore(this),
            installation = installation
        )
        // One signaling API serves as the gateway for both overview controllers and the desk
        // client.
        val signalingApi = HouseSignalingApi(transport, authClient, contractParser)
        // Differs from clientController only in its parser's "manager" role; a SupervisorJob scope
        // keeps one failed reader coroutine from cancelling the others in it.
        val managerController = HouseOverviewClientSignalingClient(
            ticketGateway = signalingApi,
            connector = OkHttpHouseSignalingConnector(okHttpClient),
            parser = HouseContractParser(overviewRole = "manager"),
            readerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        )
        val clientController = HouseOverviewClientSignalingClient(
            ticketGateway = signalingApi,
            connector = OkHttpHouseSignalingConnector(okHttpClient),
            parser = contractParser,
            readerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        )
        // Its current is passed as a function reference, so the desk API reads the identity on
        // each call rather than once here.
        val deskIdentityStore = createAndroidHouseDeskIdentityStore(this)
        val deskSignalingClient = HouseDeskSignalingClient(
            ticketGateway = signalingApi,
            api = HouseDeskSignalingApi(
                transport = transport,
                sessions = authClient,
                identity = deskIdentityStore::current
            ),
            connector = OkHttpHouseSignalingConnector(okHttpClient),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        )
        // Starts as null; every driver built below writes a requested login into this same flow,
        // which AppContainer exposes as networkLogin.
        val deviceSharedNetworkLogin = MutableStateFlow<String?>(null)
        // gatewayFor builds a fresh shared-network API for each product. driverFactory reads the
        // current session each time it runs and throws HouseSessionException when there is none,
        // so no driver exists while signed out; the driver's identity is tied to that session's
        // installationId.
        val runtimeAuthorizer = HouseRuntimeAuthorizer(
            gateway = HouseRuntimeApi(
                transport = transport,
                sessionManager = authClient,
                parser = contractParser,
                appVersion = "1.0.12",
                recoveryStore = createAndroidHouseRuntimeRecoveryStore(this)
            ),
            grantProvider = HouseNetworkRuntimeGrantProvider(
                delegate = HouseProductGrantProvider(
                    controlSignaling = managerController,
                    signaling = clientController,
                    deviceName = installation.deviceName,
                    deskSignaling = deskSignalingClient
                ),
                gatewayFor = { product ->
                    HouseSharedNetworkApi(transport, authClient, product)
                },
                driverFactory = {
                    val session = authClient.currentSession() ?: throw HouseSessionException()
                    AndroidSharedNetworkDriver(
                        context = this,
                        identityStore = AndroidSharedNetworkIdentity(this, session.installationId),
                        loginRequired = { login -> deviceSharedNetworkLogin.value = login }
                    )
                }
            )
        )
        // The feature factories are lambdas, so each feature is only built when the container
        // invokes one; the first two positional arguments are left null.
        AppContainer(
            null,
            null,
            accountSession = HouseAppAccountSession(authClient),
            manualConnectionConfiguration = false,
            runtimeCoordinator = RuntimeCoordinator(runtimeAuthorizer),
            createOverviewControlFeature = { OverviewControlFeatureImpl() },
            createOverviewClientFeature = { OverviewClientFeatureImpl(this) },
            createOverDeskFeature = { OverDeskFeatureImpl(this) },
            embeddedNetwork = true,
            networkLogin = deviceSharedNetworkLogin
        )
    }
}
