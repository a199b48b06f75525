package com.dalratec.overmobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.dalratec.overmobile.R

// Shared composable content used by the remote session chrome.
object `ComposableSingletons$RemoteSessionChromeKt` {
    // Label of the "input settings" text button.
    internal val `lambda$1892675755`: @Composable RowScope.() -> Unit = {
        Text("\uc785\ub825 \uc124\uc815")
    }

    // Full screen icon.
    internal val `lambda$1264547441`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_ov_expand),
            contentDescription = "\uc804\uccb4 \ud654\uba74"
        )
    }

    // Keyboard icon.
    internal val `lambda$1126310158`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_ov_keyboard),
            contentDescription = "\ud0a4\ubcf4\ub4dc"
        )
    }

    // Control guide icon.
    internal val `lambda$_317118861`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_ov_help),
            contentDescription = "\uc870\uc791 \uc548\ub0b4"
        )
    }

    // Collapse controls icon.
    internal val `lambda$_423792150`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_ov_close),
            contentDescription = "\uc870\uc791 \ub3c4\uad6c \uc811\uae30"
        )
    }

    // Label of the "release input" outlined button.
    internal val `lambda$_1352062718`: @Composable RowScope.() -> Unit = {
        Text("\uc785\ub825 \ud574\uc81c")
    }
}
