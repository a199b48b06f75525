/*
 * Keeps one signed-in session for the House service and hands out access tokens, refreshing or
 * dropping the session as its expiry times and the server's error codes require. Each public
 * method except withAccessToken does its work under one mutex, and the private Locked helpers
 * expect that lock to be held. Those helpers share a cached session and a loaded flag, so the
 * store is read at most once per instance. New and refreshed sessions are saved to the store
 * before they are cached, and a failed save, a terminal error or a refresh with changed identity
 * clears both.
 */
package com.dalratec.overmobile.release.house

import com.dalratec.overmobile.runtime.HouseServerTime
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class HouseSessionManager(
    private val auth: HouseAuthGateway,
    private val store: HouseSessionStore,
    private val installation: HouseInstallation,
    private val now: () -> Instant = HouseServerTime::now,
    private val clockReady: () -> Boolean = HouseServerTime::isReady,
) {
    private val mutex = Mutex()
    /**
     * Null with loaded false means the store has not been read yet; null with loaded true means
     * signed out.
     */
    private var cachedSession: HouseNativeSession? = null
    private var loaded = false

    suspend fun login(identifier: String, password: HouseSecret): HouseNativeSession = mutex.withLock {
        val session = auth.login(identifier, password, installation)
        persistLocked(session)
        session
    }

    suspend fun accessToken(): HouseSecret = mutex.withLock {
        val session = loadLocked() ?: throw HouseSessionException()
        // Without a trusted clock the local expiry times cannot be checked, so always refresh.
        if (!clockReady()) {
            return@withLock refreshLocked(session).accessToken
        }
        // Using <= means a session whose hard limit is exactly now already counts as expired.
        if (
            session.absoluteExpiresAt <= now() ||
            session.refreshTokenExpiresAt <= now()
        ) {
            clearLocked()
            throw HouseSessionException()
        }
        // With a 30 s skew, a token expiring 20 s from now is refreshed early, while one expiring
        // in 45 s is returned as is.
        if (session.accessTokenExpiresAt.isAfter(now().plusSeconds(ACCESS_REFRESH_SKEW_SECONDS))) {
            return@withLock session.accessToken
        }
        refreshLocked(session).accessToken
    }

    /**
     * The block runs outside the mutex and is retried at most once; a second failure propagates
     * unchanged.
     */
    suspend fun <T> withAccessToken(block: suspend (HouseSecret) -> T): T {
        val firstToken = accessToken()
        return try {
            block(firstToken)
        } catch (error: HouseServiceException) {
            if (error.code != "access_token_expired") {
                if (error.code in SESSION_TERMINAL_CODES) {
                    // Errors with other codes are rethrown and leave the session in place.
                    mutex.withLock { clearLocked() }
                }
                throw error
            }
            // Reuse the stored token if it already differs from the rejected one; otherwise refresh.
            val refreshedToken = mutex.withLock {
                val session = loadLocked() ?: throw HouseSessionException()
                if (session.accessToken.reveal() != firstToken.reveal()) {
                    session.accessToken
                } else {
                    refreshLocked(session).accessToken
                }
            }
            block(refreshedToken)
        }
    }

    /**
     * Returns null where accessToken would throw, but without a ready clock it refreshes, which
     * can still throw.
     */
    suspend fun currentSession(): HouseNativeSession? = mutex.withLock {
        val session = loadLocked() ?: return@withLock null
        if (!clockReady()) {
            return@withLock refreshLocked(session)
        }
        if (
            !session.absoluteExpiresAt.isAfter(now()) ||
            !session.refreshTokenExpiresAt.isAfter(now())
        ) {
            clearLocked()
            return@withLock null
        }
        session
    }

    suspend fun logout() = mutex.withLock {
        clearLocked()
    }

    private fun loadLocked(): HouseNativeSession? {
        if (!loaded) {
            // A load that throws is treated as an unreadable entry: the store is cleared as far as
            // possible and the session is taken as absent.
            cachedSession = try {
                store.load()
            } catch (_: Exception) {
                runCatching { store.clear() }
                null
            }
            loaded = true
        }
        return cachedSession
    }

    private suspend fun refreshLocked(previous: HouseNativeSession): HouseNativeSession {
        val refreshed = try {
            auth.refresh(
                refreshToken = previous.refreshToken,
                clientInstanceId = installation.clientInstanceId,
            )
        } catch (error: HouseServiceException) {
            // Any other refresh error keeps the session, so a later call can try again.
            if (error.code in REFRESH_TERMINAL_CODES) {
                clearLocked()
            }
            throw error
        }
        // The refresh must keep the same session, installation, absolute expiry and member, and
        // must replace both tokens. Otherwise the result is rejected and the session is cleared.
        if (!hasStableIdentity(previous, refreshed) || !hasRotatedSecrets(previous, refreshed)) {
            clearLocked()
            throw HouseSessionException()
        }
        persistLocked(refreshed)
        return refreshed
    }

    private fun persistLocked(session: HouseNativeSession) {
        try {
            store.save(session)
        } catch (_: Exception) {
            clearLocked()
            throw HouseSessionException()
        }
        // The cache changes only after the save succeeds, so memory never holds a session the
        // store failed to take.
        cachedSession = session
        loaded = true
    }

    private fun clearLocked() {
        cachedSession = null
        loaded = true
        // Errors while clearing are ignored because the in-memory state is already reset.
        runCatching { store.clear() }
    }

    private fun hasStableIdentity(
        previous: HouseNativeSession,
        refreshed: HouseNativeSession,
    ): Boolean {
        return previous.sessionId == refreshed.sessionId &&
            previous.installationId == refreshed.installationId &&
            previous.absoluteExpiresAt == refreshed.absoluteExpiresAt &&
            previous.member == refreshed.member
    }

    private fun hasRotatedSecrets(
        previous: HouseNativeSession,
        refreshed: HouseNativeSession,
    ): Boolean {
        return previous.accessToken.reveal() != refreshed.accessToken.reveal() &&
            previous.refreshToken.reveal() != refreshed.refreshToken.reveal()
    }

    private companion object {
        const val ACCESS_REFRESH_SKEW_SECONDS = 30L
        val REFRESH_TERMINAL_CODES = setOf(
            "refresh_token_required",
            "refresh_token_invalid",
            "refresh_token_reused",
            "refresh_token_expired",
            "installation_mismatch",
            "session_invalid",
            "session_expired",
            "member_inactive",
        )
        val SESSION_TERMINAL_CODES = setOf(
            "session_invalid",
            "session_expired",
            "installation_invalid",
            "member_inactive",
        )
    }
}
