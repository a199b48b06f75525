package com.dalratec.overmobile

import androidx.lifecycle.ViewModel
import com.dalratec.overmobile.control.OverviewControlState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel(
    private val accountSession: AppAccountSession,
    private val manualConnectionConfiguration: Boolean,
) : ViewModel() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val operationMutex = Mutex()
    private val mutableUiState = MutableStateFlow(MainUiState())
    private var accountRestoreJob: Job? = null

    fun login(identifier: String, password: String) {
        // With manual connection configuration the password is ignored and only the identifier is
        // used.
        if (manualConnectionConfiguration) {
            login(identifier)
            return
        }
        // Only the identifier is trimmed; the password is passed exactly as typed.
        val normalizedIdentifier = identifier.trim()
        if (normalizedIdentifier.isEmpty() || password.isEmpty()) {
            mutableUiState.update { it.copy(message = "아이디와 비밀번호를 입력하세요.") }
            return
        }
        // Cancel any pending account restore so it cannot overwrite the state this login sets.
        accountRestoreJob?.cancel()
        accountRestoreJob = null
        scope.launch {
            operationMutex.withLock {
                // Ignore the request while another operation is in progress.
                if (mutableUiState.value.isBusy) return@withLock
                mutableUiState.update { it.copy(isBusy = true, message = null) }
                try {
                    val account = accountSession.login(normalizedIdentifier, password)
                    mutableUiState.value = baseUiState().copy(
                        screen = MainScreen.APPS,
                        displayName = account.displayName,
                    )
                } catch (error: CancellationException) {
                    // Rethrow cancellation so the Throwable catch below does not swallow it and
                    // leave the coroutine running as if the login had failed.
                    throw error
                } catch (error: AppAccountException) {
                    mutableUiState.update { it.copy(isBusy = false, message = error.message ?: "House 로그인에 실패했습니다.") }
                } catch (error: Throwable) {
                    mutableUiState.update { it.copy(isBusy = false, message = "House 로그인에 실패했습니다.") }
                }
            }
        }
    }
    fun openOverviewControl() {
        // A blank display name is treated as not logged in.
        if (mutableUiState.value.displayName.isBlank()) {
            mutableUiState.update { it.copy(screen = MainScreen.LOGIN) }
            return
        }
        if (manualConnectionConfiguration) {
            mutableUiState.update {
                // A fresh OverviewControlState drops any control state left from an earlier
                // connection.
                it.copy(screen = MainScreen.CONNECTION, overviewControl = OverviewControlState(), message = null)
            }
            return
        }
        connectHouseControl()
    }
}
