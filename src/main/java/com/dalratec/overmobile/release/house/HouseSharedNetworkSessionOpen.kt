package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.RuntimeAuthorizationException
import com.dalratec.overmobile.runtime.RuntimeEndpointValiditySource
import com.dalratec.overmobile.runtime.SharedNetworkChannel
import com.dalratec.overmobile.runtime.SharedNetworkPath
import com.dalratec.overmobile.runtime.SharedNetworkStage
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.function.BooleanSupplier

private class HouseSharedNetworkSessionOpen(
    private val session: HouseSharedNetworkSession,
    private val reference: String,
    private val stage: SharedNetworkStage,
    private val localChannels: List<SharedNetworkChannel>,
    private val routeValidity: RuntimeEndpointValiditySource,
    private val expectedPeer: String,
    private val active: BooleanSupplier,
) {
    suspend fun open(): SharedNetworkPath {
        try {
            return session.acquire(reference, stage, localChannels, routeValidity, expectedPeer, active)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: RuntimeAuthorizationException) {
            throw failure
        } catch (failure: HouseServiceException) {
            // 429 and any 5xx are treated as temporary: a 503 becomes IOException, while a 403
            // becomes a rebuild request.
            if (failure.statusCode == 429 || failure.statusCode >= 500) {
                throw IOException("Shared connection temporarily unavailable.")
            }
            // Any other service status is reported as a refused permission with rebuild = true.
            throw RuntimeAuthorizationException(
                "공용 연결 권한이 거절되었습니다. 다시 연결해 주세요.",
                rebuild = true,
            )
        } catch (failure: Exception) {
        }
        // Any other exception is discarded and replaced by this generic IOException.
        throw IOException("Shared connection unavailable.")
    }
}
