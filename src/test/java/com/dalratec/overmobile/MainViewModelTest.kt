/*
 * Unit tests of MainViewModel's screen transitions, using test doubles for the account, the
 * control feature and the authorizer. Each test builds its model through viewModel(), which wires
 * a RuntimeCoordinator to the shared unconfined scope, so state can be read right after each call.
 * control.calls and the account and authorizer counters record, in order, what the model asked of
 * them. tearDown cancels the scope so no work outlives a test.
 */
package com.dalratec.overmobile

import android.app.Application
import com.dalratec.overmobile.runtime.LaunchContext
import com.dalratec.overmobile.runtime.OverviewControlGrant
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.RuntimeAuthorizer
import com.dalratec.overmobile.runtime.RuntimeCoordinator
import com.dalratec.overmobile.runtime.RuntimeHandle
import com.dalratec.overmobile.runtime.RuntimeInvalidationSource
import com.dalratec.overmobile.runtime.RuntimeLease
import com.dalratec.overmobile.runtime.RuntimeRole
import com.dalratec.overmobile.runtime.RuntimeState
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * MainViewModel's screen rules, driven on an unconfined scope so every launch runs at once. The
 * runtime's authorizer either refuses, as House does here, or hands out a hand-built control
 * context (the licence check itself is not passed, the test begins behind it).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainViewModelTest {
    /**
     * SupervisorJob keeps one failing child from cancelling the others, and Unconfined runs each
     * launch on the calling thread until its first suspension.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val account = TestAccountSession()
    private val control = TestControlFeature()

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun loginWithoutIdentifierOrPasswordStaysOnLogin() {
        // Both calls are invalid, one with a blank identifier and one with an empty password, and
        // neither reaches the account.
        val viewModel = viewModel(TestAuthorizer(null))
        viewModel.login("  ", "secret")
        viewModel.login("user", "")

        val state = viewModel.uiState.value
        assertEquals(MainScreen.LOGIN, state.screen)
        assertEquals("아이디와 비밀번호를 입력하세요.", state.errorMessage)
        assertEquals(0, account.logins)
    }

    @Test
    fun loginMovesToAppsWithTheAccountName() {
        val viewModel = viewModel(TestAuthorizer(null))
        // The padded identifier, checked against lastIdentifier below, shows the model trims it
        // before logging in.
        viewModel.login(" user ", "secret")

        val state = viewModel.uiState.value
        assertEquals(MainScreen.APPS, state.screen)
        assertEquals("홍길동", state.displayName)
        assertEquals("user", account.lastIdentifier)
        assertFalse(state.isBusy)
    }

    @Test
    fun refusedProductStartReturnsToAppsAndLeavesNothingActive() {
        val authorizer = TestAuthorizer(null)
        // Built here rather than inside viewModel() so the test can read runtime.state afterwards.
        val runtime = RuntimeCoordinator(authorizer, scope) { Instant.now() }
        val viewModel = viewModel(authorizer, runtime)
        viewModel.login("user", "secret")
        viewModel.openOverviewControl()

        val state = viewModel.uiState.value
        assertEquals(MainScreen.APPS, state.screen)
        assertEquals("이 제품을 사용할 권한이 없습니다.", state.errorMessage)
        assertFalse(state.isBusy)
        assertNull(state.pendingProduct)
        // A refused start still stops the control feature with reason ERROR, and start is never
        // called.
        assertEquals(listOf("stop ERROR"), control.calls)
        assertTrue(runtime.state.value is RuntimeState.Failed)
        // Nothing was left active, so the next tap asks House again.
        viewModel.openOverviewControl()
        // One request for each openOverviewControl call.
        assertEquals(2, authorizer.products.size)
    }

    @Test
    fun disconnectOnControlReturnsToPcListAndLogoutToLogin() {
        val authorizer = TestAuthorizer(controlContext())
        val viewModel = viewModel(authorizer)
        viewModel.login("user", "secret")
        viewModel.openOverviewControl()
        assertEquals(MainScreen.PC_LIST, viewModel.uiState.value.screen)
        // Only the PC id is checked afterwards, through control.calls; the two numbers are not
        // asserted.
        viewModel.selectPc("pc-1", 1080, 2400)
        assertEquals(MainScreen.CONTROL, viewModel.uiState.value.screen)

        viewModel.disconnectControl()
        assertEquals(MainScreen.PC_LIST, viewModel.uiState.value.screen)
        assertEquals(listOf("start", "selectPc pc-1", "returnToList"), control.calls)

        viewModel.logout()
        val state = viewModel.uiState.value
        assertEquals(MainScreen.LOGIN, state.screen)
        assertEquals("", state.displayName)
        assertEquals(listOf("start", "selectPc pc-1", "returnToList", "stop LOGOUT"), control.calls)
        // The one granted launch is released exactly once, by logout.
        assertEquals(1, authorizer.releases)
        assertEquals(1, account.logouts)
    }

    /**
     * runtime defaults to a fresh coordinator on the test scope that reads the system clock; a
     * test passes its own only when it must inspect it.
     */
    private fun viewModel(
        authorizer: RuntimeAuthorizer,
        runtime: RuntimeCoordinator = RuntimeCoordinator(authorizer, scope) { Instant.now() },
    ) = MainViewModel(
        runtime,
        control,
        TestClientFeature(),
        TestDeskFeature(),
        null,
        null,
        account,
        false,
        scope,
    )

    /**
     * A control context with NoRoutes and no invalidation source, and a lease ending an hour ahead
     * so it stays valid during the test.
     */
    private fun controlContext() = LaunchContext(
        RuntimeHandle(uuid(), uuid(), uuid()),
        RuntimeLease(Instant.now().plusSeconds(3_600), 3_000, RuntimeRole.MANAGER, 1, 1),
        ProductId.OVERVIEW_CONTROL,
        OverviewControlGrant(NoRoutes, RuntimeInvalidationSource.NONE),
    )

    /**
     * A fresh random id for each part of the handle, so no test depends on particular values.
     */
    private fun uuid() = UUID.randomUUID().toString()
}
