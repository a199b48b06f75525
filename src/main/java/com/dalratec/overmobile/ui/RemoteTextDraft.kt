/*
 * Holds a Compose-observable text draft, sends it as a RemoteInput.Text and reports the outcome
 * when that input's receipt completes. While a send is pending, further sends are ignored. The
 * draft is cleared only if the receipt succeeds and the text was not edited in the meantime.
 */
package com.dalratec.overmobile.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalratec.overmobile.control.RemoteInput

class RemoteTextDraft {
    var text by mutableStateOf("")
        private set
    var sending by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    fun edit(value: String) {
        if (value != text) {
            text = value
            message = null
        }
    }

    fun send(onInput: (RemoteInput) -> Unit) {
        if (sending || text.isEmpty()) return
        // The limit counts UTF-8 bytes, so 6000 Hangul syllables at three bytes each (18000 bytes)
        // are rejected.
        val byteCount = text.toByteArray(Charsets.UTF_8).size
        if (byteCount > 16384 || text.contains('\u0000')) {
            message = "글이 너무 길거나 지원하지 않는 문자가 있습니다."
            return
        }
        val input = RemoteInput.Text(text)
        sending = true
        message = null
        input.receipt.whenComplete { _, failure ->
            Handler(Looper.getMainLooper()).post {
                sending = false
                // If the user edited the draft while it was sending, the edit is kept and only the
                // outcome for the earlier text is reported.
                if (input.value != text) {
                    message = if (failure == null) {
                        "이전 문장을 PC에 입력했습니다."
                    } else {
                        "이전 문장의 입력을 확인하지 못했습니다. PC 화면을 확인하세요."
                    }
                    return@post
                }
                if (failure == null) {
                    text = ""
                    message = "PC에 입력했습니다."
                } else {
                    // Keep the draft so the user can check the PC screen before sending it again.
                    message = "입력 완료를 확인하지 못했습니다. PC 화면을 확인한 뒤 다시 보내세요."
                }
            }
        }
        // A failure while handing off the input completes its receipt exceptionally.
        runCatching { onInput(input) }.onFailure { input.receipt.completeExceptionally(it) }
    }
}
