package com.dalratec.overmobile.runtime

import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The coordinator's rules, with a test authorizer standing behind the licence check. In the
 * sandbox, so the coroutines' Android handler never loads android.os.Build outside it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RuntimeCoordinatorTest {
    private class TestAuthorizer(private val renewAfterSeconds: Int) : RuntimeAuthorizer {
        var failedReleases = 0
        val released = mutableListOf<RuntimeHandle>()

        override suspend fun authorize(product: ProductId) = LaunchContext(
            RuntimeHandle(UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString()),
            RuntimeLease(Instant.now().plusSeconds(600), renewAfterSeconds, RuntimeRole.CLIENT, 1, 1),
            product,
            OverviewClientGrant("Phone", object : OverviewClientRouteSource {
                override fun subscribe(listener: (List<OverviewClientRoute>) -> Unit) = OverviewClientRouteSubscription {}
                override fun connectionFailed(route: OverviewClientRoute) = Unit
            }, RuntimeInvalidationSource.NONE),
        )

        // House answers with the same revision: a replayed lease.
        override suspend fun renew(context: LaunchContext) = context

        override suspend fun release(handle: RuntimeHandle, reason: StopReason) {
            if (failedReleases-- > 0) throw RuntimeAuthorizationException("House unavailable")
            released += handle
        }
    }

    @Test
    fun aSecondStartIsRefusedAndAFailedReleaseIsRetriedByTheNextStart() = runBlocking {
        val authorizer = TestAuthorizer(renewAfterSeconds = 600)
        val coordinator = RuntimeCoordinator(authorizer, now = Instant::now)
        val first = coordinator.start(ProductId.OVERVIEW_CLIENT)
        assertTrue(runCatching { coordinator.start(ProductId.OVERVIEW_CLIENT) }.exceptionOrNull() is RuntimeAlreadyActiveException)

        authorizer.failedReleases = 1
        val stopFailure = runCatching { coordinator.stop(StopReason.USER) }.exceptionOrNull()
        assertEquals("제품 실행을 종료하지 못했습니다.", stopFailure?.message)
        assertEquals(RuntimeState.Failed("제품 실행을 종료하지 못했습니다."), coordinator.state.value)

        val second = coordinator.start(ProductId.OVERVIEW_CLIENT)
        assertEquals(listOf(first.handle), authorizer.released)
        assertEquals(RuntimeState.Active(second), coordinator.state.value)
    }

    @Test
    fun aRenewalWhoseRevisionDoesNotAdvanceLosesTheLease() = runBlocking {
        val coordinator = RuntimeCoordinator(TestAuthorizer(renewAfterSeconds = 1), now = Instant::now)
        val context = coordinator.start(ProductId.OVERVIEW_CLIENT)
        val lost = withTimeout(10_000) { coordinator.state.first { it is RuntimeState.LeaseLost } }
        assertEquals(RuntimeState.LeaseLost(context, "제품 사용 권한이 만료되었거나 회수되었습니다."), lost)
    }
}
