/*
 * Supplies two Korean button captions as RowScope composable lambdas, ready to pass directly into
 * row-based content slots.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val zoomResetText: @Composable RowScope.() -> Unit = { Text("확대 해제 · 화면 맞춤") }

internal val closeButtonText: @Composable RowScope.() -> Unit = { Text("닫기") }
