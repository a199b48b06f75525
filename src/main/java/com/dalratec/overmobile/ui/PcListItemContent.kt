package com.dalratec.overmobile.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalratec.overmobile.control.OverviewControlState
import com.dalratec.overmobile.control.OverviewPc
import com.dalratec.overmobile.control.VideoCodec

private class PcListItemContent(
    private val items: List<OverviewPc>,
    private val control: OverviewControlState,
    private val available: Boolean,
    private val wide: Boolean,
    private val dismissKeyboard: () -> Unit,
    private val onSelectPc: (String, VideoCodec) -> Unit,
    private val codecState: MutableState<VideoCodec>
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        val pc = items[index]
        val preview = control.previews[pc.id]
        // A card opens only when both the list and this PC are available.
        val canOpen = available && pc.available
        // 카드를 누르면 키보드를 닫고 현재 선택한 코덱으로 PC를 연다.
        val open = remember(dismissKeyboard, onSelectPc, pc, codecState) {
            {
                dismissKeyboard()
                // Read at click time, so the latest codec choice applies without re-creating the
                // lambda.
                onSelectPc(pc.id, codecState.value)
            }
        }

        // !available marks every card when the whole list is unavailable.
        PcCard(pc, preview, canOpen, wide, !available, open)
    }
}
