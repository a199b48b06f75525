package com.dalratec.overmobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable contents of the built-in Tailscale login dialog.
 */
object `ComposableSingletons$MainActivityKt` {
    /**
     * Row-scoped like the next lambda, so both can fill a button's content slot as its label.
     */
    internal val `lambda$65784018`: @Composable RowScope.() -> Unit = {
        Text("로그인 열기")
    }

    internal val `lambda$155844308`: @Composable RowScope.() -> Unit = {
        Text("취소")
    }

    /**
     * Unscoped content, unlike the two row-scoped labels above.
     */
    internal val `lambda$-1476496807`: @Composable () -> Unit = {
        Text("내장 Tailscale 로그인")
    }

    internal val `lambda$716016986`: @Composable () -> Unit = {
        Text("공용 연결의 마지막 단계에 사용할 동일한 Tailscale 네트워크에 로그인해 주세요. 외부 Tailscale 앱은 필요하지 않습니다. 로그인 후 앱으로 돌아와 다시 연결해 주세요.")
    }
}
