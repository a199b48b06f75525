package com.dalratec.overmobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so one shared instance serves every composition and keeps the same
 * identity, which lets composables receiving it skip recomposition.
 */
internal object `ComposableSingletons$OverviewJogControlsKt` {
  /**
   * A RowScope receiver matches row-based content slots. The plain lambdas below suit slots that
   * take no receiver.
   */
  internal val `lambda$_836166743`: @Composable RowScope.() -> Unit = { Text(text = "오른쪽") }

  internal val `lambda$1670242368`: @Composable RowScope.() -> Unit = { Text(text = "키보드") }

  internal val `lambda$_1161086911`: @Composable RowScope.() -> Unit = { Text(text = "특수 키") }

  internal val `lambda$535972998`: @Composable RowScope.() -> Unit = { Text(text = "더보기") }

  internal val `lambda$1591300382`: @Composable () -> Unit = { Text(text = "상세 설정") }

  internal val `lambda$_290148025`: @Composable () -> Unit = { Text(text = "도움말") }

  internal val `lambda$_1417524570`: @Composable () -> Unit = { Text(text = "입력 해제") }

  internal val `lambda$1750066181`: @Composable () -> Unit = { Text(text = "도구 숨기기") }

  internal val `lambda$1288972452`: @Composable RowScope.() -> Unit = { Text(text = "Ctrl+A") }
}
