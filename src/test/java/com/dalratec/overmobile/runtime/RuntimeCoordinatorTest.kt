/*
 * Tests RuntimeCoordinator over TestAuthorizer. Its authorize returns a fresh handle, a 600 s
 * lease and an overview client grant with inert routes, its renew hands back the same context, and
 * its release can be made to fail a chosen number of times. The coordinator tests cover one active
 * run at a time, a failed release retried by the next start, lease loss when renewal returns the
 * same revision, and a stop issued while a start is still authorizing. The last test drives
 * HouseProductGrantProvider through a swappable opening lambda and Session doubles whose
 * updateRuntimeLease can throw or block, and checks that a lease is free again after a grant fails
 * or is cancelled.
 */
package com.dalratec.overmobile.runtime

import com.dalratec.overmobile.release.house.HouseChannelAttached
import com.dalratec.overmobile.release.house.HouseDeskSignalingGateway
import com.dalratec.overmobile.release.house.HouseLease
import com.dalratec.overmobile.release.house.HouseOverviewClientSignalingGateway
import com.dalratec.overmobile.release.house.HouseOverviewClientSignalingSession
import com.dalratec.overmobile.release.house.HouseProductGrantProvider
import com.dalratec.overmobile.release.house.HouseRuntimeContext
import com.dalratec.overmobile.release.house.HouseRuntimeLeaseSnapshot
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The coordinator's rules, with a test authorizer standing behind the licence check, and the House
 * grant provider's rules over doubles of the overview signalling. In the sandbox, so the
 * coroutines' Android handler never loads android.os.Build outside it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RuntimeCoordinatorTest {
    private class TestAuthorizer(private val renewAfterSeconds: Int) : RuntimeAuthorizer {
        /**
         * Post-decremented in release: when it is set to 1, the next release throws and the one
         * after succeeds.
         */
        var failedReleases = 0
        /**
         * Handles whose release went through, in order.
         */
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
            // Throws while the count before decrementing is positive, and it counts down on every
            // call, going negative after that.
            if (failedReleases-- > 0) throw RuntimeAuthorizationException("House unavailable")
            released += handle
        }
    }

    @Test
    fun aSecondStartIsRefusedAndAFailedReleaseIsRetriedByTheNextStart() = runBlocking {
        val authorizer = TestAuthorizer(renewAfterSeconds = 600)
        val coordinator = RuntimeCoordinator(authorizer, now = Instant::now)
        val first = coordinator.start(ProductId.OVERVIEW_CLIENT)
        // A second start while the first run is active throws RuntimeAlreadyActiveException
        // instead of replacing the run.
        assertTrue(runCatching { coordinator.start(ProductId.OVERVIEW_CLIENT) }.exceptionOrNull() is RuntimeAlreadyActiveException)

        authorizer.failedReleases = 1
        // The stop's release throws once, so stop fails with the Korean message and the state
        // becomes Failed with the same text.
        val stopFailure = runCatching { coordinator.stop(StopReason.USER) }.exceptionOrNull()
        assertEquals("제품 실행을 종료하지 못했습니다.", stopFailure?.message)
        assertEquals(RuntimeState.Failed("제품 실행을 종료하지 못했습니다."), coordinator.state.value)

        // This start first releases the handle left over from the failed stop, so released holds
        // exactly first.handle, and then activates the new run.
        val second = coordinator.start(ProductId.OVERVIEW_CLIENT)
        assertEquals(listOf(first.handle), authorizer.released)
        assertEquals(RuntimeState.Active(second), coordinator.state.value)
    }

    @Test
    fun aRenewalWhoseRevisionDoesNotAdvanceLosesTheLease() = runBlocking {
        // With renewAfterSeconds 1, renewal comes about a second after start, and the replayed
        // context does not advance the revision.
        val coordinator = RuntimeCoordinator(TestAuthorizer(renewAfterSeconds = 1), now = Instant::now)
        val context = coordinator.start(ProductId.OVERVIEW_CLIENT)
        // Waits up to 10 s for the state to reach LeaseLost.
        val lost = withTimeout(10_000) { coordinator.state.first { it is RuntimeState.LeaseLost } }
        assertEquals(RuntimeState.LeaseLost(context, "제품 사용 권한이 만료되었거나 회수되었습니다."), lost)
    }

    @Test
    fun aStopQueuedWhileAStartAuthorizesLeavesTheNextStartFree() = runBlocking {
        val authorizer = TestAuthorizer(renewAfterSeconds = 600)
        val authorizing = CompletableDeferred<Unit>()
        // Delegates everything to authorizer, but authorize first waits on authorizing, so the
        // start stays inside authorization until the test completes it.
        val coordinator = RuntimeCoordinator(object : RuntimeAuthorizer by authorizer {
            override suspend fun authorize(product: ProductId) = authorizing.await().let { authorizer.authorize(product) }
        }, now = Instant::now)
        // UNDISPATCHED runs start on this thread until it suspends in authorize, so the stop below
        // is issued while the start is still in flight.
        val starting = async(start = CoroutineStart.UNDISPATCHED) { coordinator.start(ProductId.OVERVIEW_CLIENT) }
        val stopping = launch(start = CoroutineStart.UNDISPATCHED) { coordinator.stop(StopReason.USER) }
        authorizing.complete(Unit)
        starting.await()
        stopping.join()
        // Once both have finished, a new start is not refused and the state becomes Active.
        val next = coordinator.start(ProductId.OVERVIEW_CLIENT)
        assertEquals(RuntimeState.Active(next), coordinator.state.value)
    }

    /**
     * onUpdate runs whenever the provider pushes a lease into the session, which lets a test make
     * that push throw or block.
     */
    private class Session(private val onUpdate: () -> Unit = {}) : HouseOverviewClientSignalingSession {
        override val attached = HouseChannelAttached("channel", "client-session", "lease")
        override val routes = object : OverviewClientRouteSource {
            override fun subscribe(listener: (List<OverviewClientRoute>) -> Unit) = OverviewClientRouteSubscription {}
            override fun connectionFailed(route: OverviewClientRoute) = Unit
        }
        override fun updateRuntimeLease(lease: HouseLease) = onUpdate()
        override suspend fun close() = Unit
        override fun subscribe(listener: () -> Unit) = RuntimeInvalidationSource.NONE.subscribe(listener)
    }

    /**
     * The same lease id with a higher revision represents a renewal of that lease.
     */
    private fun houseContext(leaseId: String, revision: Int = 1) = HouseRuntimeContext(
        "authorization", "product-session",
        HouseLease(leaseId, Instant.now().plusSeconds(600), 60, "client", 1, revision, "active"),
        emptySet(), emptyMap(), false, "1.0.0",
    )

    @Test
    fun aFailedClientGrantLeavesItsLeaseFreeForTheNextGrant() = runBlocking {
        // Swapped between steps so that each create gets the session behaviour that step needs.
        var opening: suspend (HouseRuntimeContext) -> HouseOverviewClientSignalingSession = { Session() }
        val signaling = object : HouseOverviewClientSignalingGateway {
            override suspend fun open(context: HouseRuntimeContext) = opening(context)
        }
        val desk = object : HouseDeskSignalingGateway {
            override suspend fun open(context: HouseRuntimeContext, runtimeLease: HouseRuntimeLeaseSnapshot) = error("no desk")
        }
        // The desk gateway always throws, so only overview client grants are created here.
        val provider = HouseProductGrantProvider(signaling, signaling, "Phone", desk, Instant::now)
        // The lease renewed during open cannot be pushed to the new session, which has closed.
        opening = { provider.updateRuntimeContext(houseContext("a", revision = 2)); Session { error("closed") } }
        // Fails because pushing the renewed lease into the newly opened session throws.
        assertTrue(runCatching { provider.create(ProductId.OVERVIEW_CLIENT, houseContext("a")) }.isFailure)
        opening = { Session() }
        // Succeeds on lease a, which shows that the failed grant left no claim on it.
        provider.create(ProductId.OVERVIEW_CLIENT, houseContext("a"))

        // A grant is cancelled during open while a renewal of another lease holds the provider.
        val holding = CountDownLatch(1)
        val held = CountDownLatch(1)
        // Session b's update signals holding and then blocks until held is released, which keeps
        // the renewal inside the provider.
        opening = { Session { holding.countDown(); held.await() } }
        provider.create(ProductId.OVERVIEW_CLIENT, houseContext("b"))
        opening = { awaitCancellation() }
        // Starts undispatched, so the create for lease c is already suspended in open when the
        // renewal begins.
        val creating = launch(start = CoroutineStart.UNDISPATCHED) { provider.create(ProductId.OVERVIEW_CLIENT, houseContext("c")) }
        val renewing = launch(Dispatchers.IO) { provider.updateRuntimeContext(houseContext("b", revision = 2)) }
        // Waits until the renewal is blocked inside session b's update before cancelling the
        // create.
        holding.await()
        creating.cancel()
        // Lets the cancellation run while the renewal is still blocked.
        yield()
        // Releases the renewal, then waits for both coroutines to finish.
        held.countDown()
        creating.join()
        renewing.join()
        opening = { Session() }
        // Lease c is free again after its cancelled grant, so a new grant for it succeeds.
        assertTrue(provider.create(ProductId.OVERVIEW_CLIENT, houseContext("c")) is OverviewClientGrant)
    }
}
