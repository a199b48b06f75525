package com.dalratec.overmobile

import androidx.lifecycle.ViewModel
import com.dalratec.overmobile.client.OverviewClientPhase
import com.dalratec.overmobile.client.OverviewClientState
import com.dalratec.overmobile.control.OverviewControlPhase
import com.dalratec.overmobile.control.OverviewControlState
import com.dalratec.overmobile.desk.OverDeskPhase
import com.dalratec.overmobile.desk.OverDeskState
import com.dalratec.overmobile.runtime.ProductId
import com.dalratec.overmobile.runtime.StopReason
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel : ViewModel() {

  companion object {
    private const val PC_CONNECTION_ENDED = "PC 연결이 종료되었습니다."
    private const val CLIENT_CONNECTION_ENDED = "Overview Client 연결이 종료되었습니다."
    private const val OVERDESK_CONNECTION_ENDED = "OverDesk 연결이 종료되었습니다."
  }

  private val manualConnectionConfiguration: Boolean
  private val operationMutex = Mutex()
  // Set while a failure-triggered stop is pending, so only one such stop runs at a time.
  private val handlingRuntimeFailure = AtomicBoolean(false)
  private val mutableUiState = MutableStateFlow(MainUiState())
  private val scope: CoroutineScope
  private var activeProduct: ProductId? = null

  private fun onFeatureStateChanged(control: OverviewControlState) {
    if (activeProduct != ProductId.OVERVIEW_CONTROL) return
    mutableUiState.update { currentForPhase ->
      val screenForPhase = when (control.phase) {
        OverviewControlPhase.IDLE,
        OverviewControlPhase.FAILED,
        -> currentForPhase.screen

        OverviewControlPhase.CONNECTING,
        OverviewControlPhase.RECONNECTING,
        OverviewControlPhase.CONNECTED,
        -> {
          // During connection phases, CONTROL is kept only if a PC is still selected. Otherwise
          // the screen falls back to PC_LIST.
          if (currentForPhase.screen == MainScreen.CONTROL &&
            control.selectedPcId != null
          ) {
            MainScreen.CONTROL
          } else {
            MainScreen.PC_LIST
          }
        }

        OverviewControlPhase.STREAMING -> MainScreen.CONTROL
      }
      // A new control error always wins. Without one, STREAMING clears the old error and every
      // other phase keeps it.
      val nextError = control.errorMessage
        ?: if (control.phase == OverviewControlPhase.STREAMING) null else currentForPhase.errorMessage
      // A setting error survives only while the same PC stays selected on the CONTROL screen. It
      // is dropped otherwise.
      val preservedControlSettingError = currentForPhase.controlSettingError
        ?.takeIf { it.pcId == control.selectedPcId && screenForPhase == MainScreen.CONTROL }
      currentForPhase.copy(
        screen = screenForPhase,
        control = control,
        errorMessage = nextError,
        controlSettingError = preservedControlSettingError,
      )
    }
    // FAILED schedules one asynchronous stop. While that stop is pending, the flag makes repeated
    // FAILED updates do nothing.
    if (
      control.phase == OverviewControlPhase.FAILED &&
      activeProduct == ProductId.OVERVIEW_CONTROL &&
      handlingRuntimeFailure.compareAndSet(false, true)
    ) {
      scope.launch {
        operationMutex.withLock {
          // The active product can change while this waits for the mutex. The flag must be cleared
          // here too, or later failures would never be handled.
          if (activeProduct != ProductId.OVERVIEW_CONTROL) {
            handlingRuntimeFailure.set(false)
            return@launch
          }
          // The message comes from the state that triggered the stop, not from the UI state at the
          // time the lock is taken.
          val message = control.errorMessage ?: PC_CONNECTION_ENDED
          stopSessionLocked(StopReason.ERROR)
          mutableUiState.update {
            it.copy(
              screen = if (manualConnectionConfiguration) MainScreen.CONNECTION else MainScreen.APPS,
              control = OverviewControlState(),
              connecting = false,
              errorMessage = message,
            )
          }
          handlingRuntimeFailure.set(false)
        }
      }
    }
  }

  private fun onClientStateChanged(client: OverviewClientState) {
    if (activeProduct != ProductId.OVERVIEW_CLIENT) return
    mutableUiState.update { currentForPhase ->
      val screenForPhase = when (client.phase) {
        OverviewClientPhase.IDLE,
        OverviewClientPhase.STARTING,
        OverviewClientPhase.FAILED,
        OverviewClientPhase.STOPPED,
        -> currentForPhase.screen
        OverviewClientPhase.ACTIVE -> MainScreen.CLIENT_ACTIVE
      }
      val nextError = if (client.phase == OverviewClientPhase.FAILED) {
        client.statusMessage ?: currentForPhase.errorMessage
      } else {
        currentForPhase.errorMessage
      }
      currentForPhase.copy(
        screen = screenForPhase,
        client = client,
        errorMessage = nextError,
      )
    }
    if (
      (
        client.phase == OverviewClientPhase.FAILED ||
          client.phase == OverviewClientPhase.STOPPED
        ) &&
      activeProduct == ProductId.OVERVIEW_CLIENT &&
      handlingRuntimeFailure.compareAndSet(false, true)
    ) {
      scope.launch {
        operationMutex.withLock {
          try {
            if (activeProduct != ProductId.OVERVIEW_CLIENT) {
              return@launch
            }
            // STOPPED counts as a user stop. It shows no error and returns to APPS, while FAILED
            // goes to CLIENT_CONNECTION with a message.
            val stoppedByUser = client.phase == OverviewClientPhase.STOPPED
            // This parses as null for a user stop, else statusMessage, else the default text.
            val message = if (stoppedByUser) null else client.statusMessage ?: CLIENT_CONNECTION_ENDED
            stopSessionLocked(if (stoppedByUser) StopReason.USER else StopReason.ERROR)
            mutableUiState.update {
              it.copy(
                screen = if (stoppedByUser) MainScreen.APPS else MainScreen.CLIENT_CONNECTION,
                client = OverviewClientState(),
                connecting = false,
                errorMessage = message,
              )
            }
          } finally {
            // The finally block clears the flag on the early return and when the stop throws.
            handlingRuntimeFailure.set(false)
          }
        }
      }
    }
  }

  private fun onDeskStateChanged(desk: OverDeskState) {
    if (activeProduct != ProductId.OVERDESK_CONTROLLER) return
    // A FAILED desk state is not published here. The stop coroutine decides whether to keep it or
    // reset it.
    if (desk.phase != OverDeskPhase.FAILED) {
      mutableUiState.update { it.copy(desk = desk, errorMessage = desk.errorMessage) }
    }
    if (
      desk.phase == OverDeskPhase.FAILED &&
      handlingRuntimeFailure.compareAndSet(false, true)
    ) {
      scope.launch {
        operationMutex.withLock {
          try {
            if (activeProduct != ProductId.OVERDESK_CONTROLLER) {
              return@launch
            }
            stopSessionLocked(StopReason.ERROR)
            mutableUiState.update {
              // The desk screen is kept only when a retry is allowed, the desk id is not blank and
              // the user is still on DESK.
              val keepForegroundSession = desk.retryAllowed &&
                desk.deskId.isNotBlank() &&
                it.screen == MainScreen.DESK
              it.copy(
                screen = if (keepForegroundSession) MainScreen.DESK else MainScreen.APPS,
                desk = if (keepForegroundSession) desk else OverDeskState(),
                deskPairingConfirmationDeskId = null,
                connecting = false,
                errorMessage = desk.errorMessage ?: OVERDESK_CONNECTION_ENDED,
              )
            }
          } finally {
            handlingRuntimeFailure.set(false)
          }
        }
      }
    }
  }
}
