/*
 * Provides Korean UI text and one icon as composable lambdas rather than functions, so each value
 * can be passed straight into a slot parameter. The RowScope receivers match content slots that
 * lay out their children in a row, while the others suit plain composable slots.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import com.dalratec.overmobile.R

internal val overDeskGuideText: @Composable () -> Unit = { Text("OverDesk 조작 안내") }

/**
 * The scroll modifier keeps this long multi-paragraph text readable in a height-limited container,
 * and rememberScrollState keeps the position across recompositions.
 */
internal val touchInstructionText: @Composable () -> Unit = {
    Text(
        "직접 터치: 누른 위치에서 클릭하고, 누른 채 움직여 드래그합니다.\n\n" +
            "터치패드: 손가락으로 포인터 이동 · 탭하여 클릭 · 길게 눌러 우클릭 · 두 손가락으로 휠\n\n" +
            "특수 키에서 Esc·Tab·방향키 등을 사용할 수 있습니다. 물리 마우스·키보드는 원격 화면을 누른 뒤 사용하세요.",
        modifier = Modifier.verticalScroll(rememberScrollState()),
    )
}

internal val confirmButtonText: @Composable RowScope.() -> Unit = { Text("확인") }

internal val deskIdLabel: @Composable () -> Unit = { Text("PC의 10자리 Desk ID") }

internal val toolsLabel: @Composable RowScope.() -> Unit = { Text("조작 도구 표시") }

/**
 * The content description gives screen readers a label, since the icon shows no visible text.
 */
internal val fullscreenExitIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_ov_expand),
        contentDescription = "전체 화면 종료",
    )
}
