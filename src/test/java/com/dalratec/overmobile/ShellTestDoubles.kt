/*
 * Test doubles for the shell's tests. Each double records the calls it receives in public counters
 * or lists, so a test can assert what the shell asked for without any network, licence or feature
 * work. TestAuthorizer grants or refuses depending on whether it was given a LaunchContext.
 * NoRoutes never reports a route. TestControlFeature logs the control actions it sees as plain
 * strings, while the client and desk doubles accept every call and do nothing. All features expose
 * a MutableStateFlow that a test can set directly.
 */
package com.dalratec.overmobile

import android.view.Surface
import com.dalratec.overmobile.client.CapturePermission
import com.dalratec.overmobile.client.OverviewClientFeature
import com.dalratec.overmobile.client.OverviewClientState
import com.dalratec.overmobile.control.ControlVideoSettings
import com.dalratec.overmobile.control.OverviewControlFeature
import com.dalratec.overmobile.control.OverviewControlState
import com.dalratec.overmobile.control.PcInputBackend
import com.dalratec.overmobile.control.RemoteInput
import com.dalratec.overmobile.control.VideoCodec
import com.dalratec.overmobile.desk.DeskInput
import com.dalratec.overmobile.desk.OverDeskFeature
import com.dalratec.overmobile.desk.OverDeskState
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.OverviewClientRoute
import com.dalratec.overmobile.runtime.OverviewClientRouteSource
import com.dalratec.overmobile.runtime.OverviewClientRouteSubscription
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.RuntimeAuthorizer
import com.dalratec.overmobile.runtime.RuntimeHandle
import com.dalratec.overmobile.runtime.StopReason
import kotlinx.coroutines.flow.MutableStateFlow

// Test doubles for the shell's tests: the account, the runtime's authorizer and the three features.

internal class TestAccountSession(private val signedIn: AppAccount? = null) : AppAccountSession {
    /**
     * Counters for login and logout calls, so a test can check that each account action reached
     * the session exactly as often as expected.
     */
    var logins = 0
    var logouts = 0
    /**
     * Holds the identifier of the most recent login; it stays null until login is called.
     */
    var lastIdentifier: String? = null
    override suspend fun current(): AppAccount? = signedIn
    /**
     * Accepts any identifier and password and always returns the same fixed account. It does not
     * change what current() returns, which stays the constructor's signedIn value.
     */
    override suspend fun login(identifier: String, password: String): AppAccount {
        logins++
        lastIdentifier = identifier
        return AppAccount("홍길동")
    }
    override suspend fun logout() {
        logouts++
    }
    /**
     * Fixed at true, so a shell reading this session always treats a password as required.
     */
    override val requiresPassword = true
}

/** Grants [context] for every product, or refuses the way House's entitlement check does. */
internal class TestAuthorizer(private val context: LaunchContext?) : RuntimeAuthorizer {
    /**
     * Records every product passed to authorize, in call order, including requests that are then
     * refused.
     */
    val products = mutableListOf<ProductId>()
    var releases = 0
    override suspend fun authorize(product: ProductId): LaunchContext {
        products += product
        // With no context, this throws the authorization exception with safeToDisplay = true, so
        // the shell's path for showing a refusal message can be exercised.
        return context ?: throw RuntimeAuthorizationException("이 제품을 사용할 권한이 없습니다.", safeToDisplay = true)
    }
    /**
     * Renewal always fails, whatever context is passed in.
     */
    override suspend fun renew(context: LaunchContext): LaunchContext = throw RuntimeAuthorizationException("renew")
    override suspend fun release(handle: RuntimeHandle, reason: StopReason) {
        releases++
    }
}

/**
 * Never calls the listener, so a feature started with it never receives a route; its subscription
 * and failure report do nothing.
 */
internal object NoRoutes : OverviewClientRouteSource {
    override fun subscribe(listener: (List<OverviewClientRoute>) -> Unit) = OverviewClientRouteSubscription {}
    override fun connectionFailed(route: OverviewClientRoute) = Unit
}

internal class TestControlFeature : OverviewControlFeature {
    /**
     * Holds "start", "stop <reason>", "returnToList" and "selectPc <id>" in call order; the other
     * methods are not recorded.
     */
    val calls = mutableListOf<String>()
    /**
     * Kept as a MutableStateFlow so a test can push an OverviewControlState and watch how the
     * shell reacts.
     */
    override val state = MutableStateFlow(OverviewControlState())
    override suspend fun start(context: LaunchContext) {
        calls += "start"
    }
    override suspend fun stop(reason: StopReason) {
        calls += "stop $reason"
    }
    override fun attachSurface(surface: Surface?) = Unit
    override fun configureVideo(pcId: String, settings: ControlVideoSettings) = Unit
    override fun selectInputBackend(pcId: String, backend: PcInputBackend) = Unit
    override fun configurePreview(fps: Int) = Unit
    override fun returnToList() {
        calls += "returnToList"
    }
    override fun selectPc(pcId: String, width: Int, height: Int, codec: VideoCodec) {
        calls += "selectPc $pcId"
    }
    override fun send(input: RemoteInput) = Unit
    override fun release() = Unit
}

/**
 * The client double accepts any context and capture permission and does nothing, leaving its state
 * at the default until a test sets it.
 */
internal class TestClientFeature : OverviewClientFeature {
    override val state = MutableStateFlow(OverviewClientState())
    override suspend fun start(context: LaunchContext, permission: CapturePermission) = Unit
    override suspend fun stop(reason: StopReason) = Unit
    override fun release() = Unit
}

internal class TestDeskFeature : OverDeskFeature {
    override val state = MutableStateFlow(OverDeskState())
    override suspend fun start(context: LaunchContext) = Unit
    override suspend fun stop(reason: StopReason) = Unit
    override fun connect(deskId: String) = Unit
    override fun attachSurface(surface: Surface?) = Unit
    override fun send(input: DeskInput) = Unit
    override fun release() = Unit
}
