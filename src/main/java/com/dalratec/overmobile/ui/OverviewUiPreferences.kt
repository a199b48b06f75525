/*
 * Gives composables one OverviewPreferences that wraps the private "overview-ui" shared
 * preferences store.
 */
package com.dalratec.overmobile.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** 앱 컨텍스트의 "overview-ui" 설정 저장소를 기억해 돌려준다. */
@Composable
fun rememberOverviewPreferences(): OverviewPreferences {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so recompositions reuse one instance.
    return remember(context) {
        OverviewPreferences(context.getSharedPreferences("overview-ui", Context.MODE_PRIVATE))
    }
}
